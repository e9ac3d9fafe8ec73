/*
 * Loads network images into ImageViews through two caches. DisplayImage records which URL each
 * view should show, answers from a static memory cache shared by every instance, or sets the
 * default drawable and starts a PhotoLoader thread. The thread's getBitmap checks a file cache
 * named by the URL's hash, and otherwise downloads into that file and decodes it. The result goes
 * into the memory cache and is posted to the main thread, where it is set only if the view still
 * wants that URL.
 */
package com.quaranix.android.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.example.mmm_android_lib_v1.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 网络图片加载：先显示默认图，再由线程下载，缓存到内存与文件，下载完成后在主线程显示
 */
public class ImageLoader {
	/**
	 * This map is static, so every ImageLoader shares its entries; only PhotoLoader adds to it.
	 */
	private static Map<String, Bitmap> memoryCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	// 每个控件当前要显示的地址
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, ImageView imageView, boolean flag) {
		// The URL is recorded before the cache check, so a slower download started for an earlier
		// URL finds a mismatch and does not overwrite this one.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.default_list_item);
		// Empty and "null" URLs keep the default drawable and start no download.
		if (url == null || url.equals("") || url.equals("null")) {
			return;
		}
		new Thread(new PhotoLoader(url, imageView)).start();
	}

	private File getCacheFile(String url) {
		// The file name is url.hashCode() in decimal, so it can be negative, for example
		// "-1234567".
		return new File(AndroidCommonHelper.getRootFilePath(),
				String.valueOf(url.hashCode()));
	}

	private Bitmap getBitmap(String url) {
		File file = getCacheFile(url);
		// decodeFile gives null when the file is missing or cannot be decoded, and that falls
		// through to a fresh download.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap != null) {
			return bitmap;
		}
		try {
			file.getParentFile().mkdirs();
			InputStream is = new URL(url).openStream();
			FileOutputStream os = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			is.close();
			os.close();
			// Decoding from the written file means the returned bitmap matches what the file cache
			// holds.
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			Log.i("mlog", "图片加载异常：" + e.getMessage());
			// A null result makes PhotoLoader stop, so the default image stays.
			return null;
		}
	}

	class PhotoLoader implements Runnable {
		private String url;
		private ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			// The check and setImageBitmap must run on the main looper because they touch the
			// view.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// 控件已改为显示其他图片时不再设置
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
