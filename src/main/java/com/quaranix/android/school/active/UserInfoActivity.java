/*
 * Profile screen showing avatar, name, gender and phone. Loading and avatar upload each run
 * BasicDataSource on a worker thread. The thread field acts as a busy guard: neither starts while
 * it is set, and MyHandler clears it when the result arrives. An avatar comes from the camera,
 * into a timestamped file, or from a gallery pick copied into upload_cache. That path goes through
 * SendNoticeActivity.getimage and uploadPhoto, and the upload's completion reloads the profile.
 * Name and gender edits open ModfiyUserInfoActivity for a result that also triggers a reload.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.lib.ImageLoader;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.school.data.BasicDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 个人信息：头像、姓名、性别、手机号
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * These request codes tell onActivityResult which picker returned.
	 */
	private static final int PHOTO_REQUEST_CAMERA = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private ImageView mPhotoImageView;
	private TextView mNameTextView, mSexTextView, mPhoneTextView;
	private PromptMessage mPromptMessage;
	private ImageLoader mImageLoader;
	/**
	 * Non-null while a load or upload runs; this is the only thing that stops overlapping
	 * requests.
	 */
	private Thread thread;
	/**
	 * The no-argument Handler binds to the looper of the thread building the activity, which is
	 * the main thread, so handleMessage can touch views.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Start empty and are filled by MyHandler. modfiy passes them on so the editor starts with the
	 * current values.
	 */
	private String name = "", sex = "", phone = "";
	// 拍照保存的文件
	private String cameraPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		mImageLoader = new ImageLoader(this);
		mPhotoImageView = (ImageView) findViewById(R.id.mPhotoImageView);
		mNameTextView = (TextView) findViewById(R.id.mNameTextView);
		mSexTextView = (TextView) findViewById(R.id.mSexTextView);
		mPhoneTextView = (TextView) findViewById(R.id.mPhoneTextView);
		findViewById(R.id.mBackImageView).setOnClickListener(this);
		findViewById(R.id.mPhotoRelativeLayout).setOnClickListener(this);
		findViewById(R.id.mNameRelativeLayout).setOnClickListener(this);
		findViewById(R.id.mSexRelativeLayout).setOnClickListener(this);
		loadDataSource();
	}

	/**
	 * 读取用户信息
	 */
	private void loadDataSource() {
		// Ignored while another request runs. A name-edit result that arrives during an upload
		// starts no second load, but the upload's completion reloads anyway.
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// A new Message has what 0, which sends it to the profile-parsing case.
					Message message = new Message();
					message.obj = BasicDataSource.getUserInfo();
					mHandler.sendMessage(message);
				}
			});
			thread.start();
		}
	}

	/**
	 * 上传头像
	 */
	private void uploadPhoto(final String path) {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_05));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BasicDataSource.getWebServicePUT_File(new FileInputStream(path));
					} catch (Exception e) {
						Log.i("mlog", "uploadPhoto异常：" + e.getMessage());
					}
					// Sent even when the upload throws, so the panel closes and the profile
					// reloads either way.
					mHandler.sendEmptyMessage(1);
				}
			});
			thread.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mBackImageView:
			finish();
			break;
		case R.id.mPhotoRelativeLayout:
			showPhotoDialog();
			break;
		case R.id.mNameRelativeLayout:
			// The state string tells ModfiyUserInfoActivity which field to edit: "0" from the name
			// row, "1" from the gender row.
			modfiy("0", "修改姓名");
			break;
		case R.id.mSexRelativeLayout:
			modfiy("1", "修改性别");
			break;
		}
	}

	private void modfiy(String state, String title) {
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putString("phone", phone);
		bundle.putString("sex", sex);
		bundle.putString("title", title);
		bundle.putString("state", state);
		// Request code 0 is not checked in onActivityResult, which keys the reload on the result
		// code alone.
		startActivityForResult(new Intent(this, ModfiyUserInfoActivity.class)
				.putExtras(bundle), 0);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 拍照或相册选择
	 */
	private void showPhotoDialog() {
		// A throwaway LinearLayout parent with attach false lets the layout's root parameters be
		// applied without attaching the view.
		View view = getLayoutInflater().inflate(R.layout.photo_or_album,
				new LinearLayout(this), false);
		final Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		// The dialog sits at the bottom edge with its own animation style, like a bottom sheet.
		window.setGravity(Gravity.BOTTOM);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		view.findViewById(R.id.mPhotoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: root + "upload_cache/" + 17 time digits + ".jpg".
				cameraPath = AndroidCommonHelper.getRootFilePath() + "upload_cache/"
						+ AndroidCommonHelper.getDataTime() + ".jpg";
				// The folder must exist before the camera app writes the file.
				new File(cameraPath).getParentFile().mkdirs();
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes to cameraPath and the returned Intent may be
				// null, so the camera branch checks only RESULT_OK.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
				startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
				dialog.cancel();
			}
		});
		view.findViewById(R.id.mAlbumButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
				dialog.cancel();
			}
		});
		view.findViewById(R.id.mCalcelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 修改姓名或性别成功
		if (resultCode == 6) {
			// Checked before requestCode, so it applies to whichever request returned it. The
			// reload is skipped if a load or upload is still running.
			loadDataSource();
		} else if (requestCode == PHOTO_REQUEST_CAMERA && resultCode == RESULT_OK) {
			// The camera file's path goes to SendNoticeActivity.getimage, then to the upload.
			SendNoticeActivity.getimage(cameraPath);
			uploadPhoto(cameraPath);
		} else if (requestCode == PHOTO_REQUEST_GALLERY && data != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			// Queries the picked Uri's DATA column to get a file system path for it.
			Cursor cursor = getContentResolver().query(data.getData(), proj, null, null, null);
			cursor.moveToFirst();
			File file = new File(cursor.getString(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
			cursor.close();
			// The time digits and the original name are joined with no separator, as in
			// "…/upload_cache/" + 17 digits + "IMG_1.jpg".
			String topath = AndroidCommonHelper.getRootFilePath() + "upload_cache/"
					+ AndroidCommonHelper.getDataTime() + file.getName();
			// Later steps get only the copy's path under the cache folder.
			SendNoticeActivity.copyfile(file, new File(topath), true);
			SendNoticeActivity.getimage(topath);
			uploadPhoto(topath);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// A worker that is still running will still post to mHandler after this.
		thread = null;
		super.onDestroy();
	}

	/**
	 * Static and holding only a WeakReference, so queued messages do not keep the activity
	 * strongly reachable.
	 */
	static class MyHandler extends Handler {
		WeakReference<UserInfoActivity> mActivity;

		public MyHandler(UserInfoActivity activity) {
			mActivity = new WeakReference<UserInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UserInfoActivity activity = mActivity.get();
			// The guard is cleared first so the next load can start, including the one case 1
			// starts below.
			activity.thread = null;
			activity.mPromptMessage.CloseLoadingRelativeLayout();
			switch (msg.what) {
			case 0:
				try {
					// obj is the raw getUserInfo result, and its "data" field is itself a JSON
					// string that is parsed a second time.
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					if (jsonObject.getString("State").equals("YES")) {
						JSONObject data = new JSONObject(jsonObject.getString("data"));
						activity.name = data.getString("name");
						activity.sex = data.getString("gender");
						activity.phone = data.getString("mobile");
						activity.mNameTextView.setText(activity.name);
						// "female" shows 女 and "male" shows 男; any other value shows an empty
						// label.
						activity.mSexTextView.setText(activity.sex.equals("female") ? "女"
								: activity.sex.equals("male") ? "男" : "");
						activity.mPhoneTextView.setText(activity.phone);
						activity.mImageLoader.DisplayImage(data.getString("avatar"),
								activity.mPhotoImageView, false);
					} else {
						activity.mPromptMessage.ErrorPrompt(jsonObject.getString("Msg"));
					}
				} catch (Exception e) {
					// Any missing key or malformed JSON ends here with a generic message.
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			case 1:// 头像上传完成
				// Reloading after an upload shows the new avatar URL.
				activity.loadDataSource();
				break;
			}
			super.handleMessage(msg);
		}
	}
}
