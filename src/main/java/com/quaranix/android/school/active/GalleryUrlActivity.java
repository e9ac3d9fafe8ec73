/*
 * Full-screen swipe gallery. It splits the "photo" extra on commas, and the ViewPager adapter
 * creates an ImageView per page that ImageLoader fills. The pager then opens at the "position"
 * extra, and the back button finishes.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.quaranix.android.lib.ImageLoader;

/**
 * 查看图片：extras 的 "photo"（逗号分隔的地址）与 "position"，左右滑动逐张查看
 */
public class GalleryUrlActivity extends Activity {
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_url);
		mImageLoader = new ImageLoader(this);
		Bundle bundle = getIntent().getExtras();
		// "a,b,c" gives 3 pages; a trailing comma adds no page because split drops trailing empty
		// strings. An empty extra gives one page showing the default image.
		final String[] photos = bundle.getString("photo").split(",");
		ViewPager mViewPager = (ViewPager) findViewById(R.id.main_viewpager);
		mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The page key returned by instantiateItem is the view itself.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(GalleryUrlActivity.this);
				// Each page gets a new ImageView, so the loader's view-to-URL map never gets a URL
				// from another page.
				mImageLoader.DisplayImage(photos[position], imageView, false);
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Bundle.getInt returns 0 when "position" is missing, so the first photo opens.
		mViewPager.setCurrentItem(bundle.getInt("position"));
		findViewById(R.id.mBackImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
