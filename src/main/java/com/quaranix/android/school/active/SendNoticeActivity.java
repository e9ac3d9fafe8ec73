/*
 * Lets a user write a notice for a class, optionally address one student, attach up to three
 * gallery photos, and send it all to a server. Picked images are copied into a cache folder,
 * downsampled and JPEG-compressed in place, then kept in list behind a fixed add-photo placeholder
 * at position 0. Pressing send checks the form and starts UploadImage, whose background thread
 * uploads each photo and posts message 2. MyHandler then calls UploadOrAddNotice, which starts
 * AddSendMessage, and that reply comes back as message 0. The thread field lets one background job
 * run at a time, and MyHandler clears it before dispatching so the second job can start.
 */
package com.quaranix.android.school.active;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.lib.PromptMessage;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.BasicDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class SendNoticeActivity extends Activity implements OnClickListener {
	private Context context;
	/**
	 * Type code sent with the notice. It is replaced by the tag of the button picked in the type
	 * dialog, and the value "remark" makes a student choice mandatory.
	 */
	private String noticeType = "notice";
	/**
	 * schoolId and classId come from the class picker's result (result code 2). An empty classId
	 * blocks both sending and opening the student picker.
	 */
	private String schoolId = "";
	private String classId = "";
	private String className = "";
	/**
	 * student is the selection returned by the student picker and is sent as it is; strName is
	 * only its display text. Both are reset when a new class or a non-remark type is chosen.
	 */
	private String student = "";
	private String remark = "";
	private String strName = "";
	/**
	 * Emptied at the start of each upload round (UploadImage). It is a
	 * comma-terminated list of list positions whose upload failed or did not return State "YES", e.g.
	 * "1,3,". Photos start at position 1 because position 0 is the add placeholder.
	 */
	private static String index = "";
	public PromptMessage mPromptMessage;
	private TextView mNoticeTypeTextView, mClassNameTextView, mSendTextView,
			mStudentTextView;
	private EditText mReamrkEditText;
	private LinearLayout mStudentLinearLayout, mAddLinearLayout;
	/**
	 * Holds the activity weakly, so a message that arrives after the activity has been collected
	 * is dropped instead of touching it.
	 */
	private MyHandler mHandler = new MyHandler(this);
	/**
	 * Non-null while an upload or send job is running. UploadImage and AddSendMessage do nothing
	 * while it is set, so a second tap cannot start a second job.
	 */
	private Thread thread;
	/**
	 * Position 0 is the add placeholder with id "1". Each picked photo is appended with id "0",
	 * its compressed Bitmap and the path of its cache file.
	 */
	private ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
	private ImageView mBackImageView;
	/**
	 * Comma-terminated server URLs of the uploaded photos, e.g. "u1,u2,". It is emptied at the start
	 * of each upload round, appended to on the upload thread and read by AddSendMessage.
	 */
	private String photos = "";
	/**
	 * Request code for the gallery pick. The class and student pickers both use request code 1 and
	 * are told apart by their result codes, 2 and 3.
	 */
	private static final int PHOTO_REQUEST_GALLERY = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_notice);
		initView();
		// The placeholder must be in the list before AddImage runs, so the first row shows the add
		// button.
		ListItemModel _model = new ListItemModel();
		_model.setId("1");
		list.add(_model);
		AddImage();
	}

	private void initView() {
		context = this;
		mAddLinearLayout = (LinearLayout) findViewById(R.id.mAddLinearLayout);
		mPromptMessage = new PromptMessage(findViewById(R.id.mPromprMessage));
		mNoticeTypeTextView = (TextView) findViewById(R.id.mNoticeTypeTextView);
		mNoticeTypeTextView.setOnClickListener(this);
		mClassNameTextView = (TextView) findViewById(R.id.mClassNameTextView);
		mClassNameTextView.setOnClickListener(this);
		mSendTextView = (TextView) findViewById(R.id.mSendTextView);
		mSendTextView.setOnClickListener(this);
		mReamrkEditText = (EditText) findViewById(R.id.mReamrkEditText);
		mStudentLinearLayout = (LinearLayout) findViewById(R.id.mStudentLinearLayout);
		mStudentTextView = (TextView) findViewById(R.id.mStudentTextView);
		mStudentTextView.setOnClickListener(this);
		mBackImageView = (ImageView) findViewById(R.id.mBackImageView);
		mBackImageView.setOnClickListener(this);
	}

	/**
	 * Rebuilds the photo area from list. Each inflated build_photo_item row has four slots, and
	 * the body fills them by advancing i itself, so the loop's own i++ steps past the fourth slot.
	 * For example, the placeholder plus three photos (size 4) builds one row, and slots past the
	 * end of the list keep their layout defaults.
	 */
	private void AddImage() {
		mAddLinearLayout.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.build_photo_item,
					new LinearLayout(context), false);
			if (i < list.size()) {
				ListItemModel model = list.get(i);
				final int position = i;
				ImageView imageView_01 = (ImageView) view
						.findViewById(R.id.mImageView_01);
				ImageView deleteView_01 = (ImageView) view
						.findViewById(R.id.mDelImageView_01);
				// A photo entry shows its bitmap and a visible delete button. The delete captures
				// position, removes that entry and rebuilds everything, so later entries get new
				// positions.
				if (model.getId().equals("0")) {
					imageView_01.setImageBitmap(model.getBitmap());
					deleteView_01.setVisibility(View.VISIBLE);
					deleteView_01.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							list.remove(position);
							AddImage();
						}
					});
				} else {
					// Any other id, which here is the placeholder, shows the add image and opens
					// the gallery.
					imageView_01.setImageResource(R.drawable.add_image);
					imageView_01.setOnClickListener(new AddPhotoClickListener());
				}
				i++;
			}
			if (i < list.size()) {
				ListItemModel model = list.get(i);
				final int position = i;
				ImageView imageView_02 = (ImageView) view
						.findViewById(R.id.mImageView_02);
				ImageView deleteView_02 = (ImageView) view
						.findViewById(R.id.mDelImageView_02);
				if (model.getId().equals("0")) {
					imageView_02.setImageBitmap(model.getBitmap());
					deleteView_02.setVisibility(View.VISIBLE);
					deleteView_02.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							list.remove(position);
							AddImage();
						}
					});
				} else {
					imageView_02.setImageResource(R.drawable.add_image);
					imageView_02.setOnClickListener(new AddPhotoClickListener());
				}
				i++;
			}
			if (i < list.size()) {
				ListItemModel model = list.get(i);
				final int position = i;
				ImageView imageView_03 = (ImageView) view
						.findViewById(R.id.mImageView_03);
				ImageView deleteView_03 = (ImageView) view
						.findViewById(R.id.mDelImageView_03);
				if (model.getId().equals("0")) {
					imageView_03.setImageBitmap(model.getBitmap());
					deleteView_03.setVisibility(View.VISIBLE);
					deleteView_03.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							list.remove(position);
							AddImage();
						}
					});
				} else {
					imageView_03.setImageResource(R.drawable.add_image);
					imageView_03.setOnClickListener(new AddPhotoClickListener());
				}
				i++;
			}
			if (i < list.size()) {
				ListItemModel model = list.get(i);
				final int position = i;
				ImageView imageView_04 = (ImageView) view
						.findViewById(R.id.mImageView_04);
				ImageView deleteView_04 = (ImageView) view
						.findViewById(R.id.mDelImageView_04);
				if (model.getId().equals("0")) {
					imageView_04.setImageBitmap(model.getBitmap());
					deleteView_04.setVisibility(View.VISIBLE);
					deleteView_04.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							list.remove(position);
							AddImage();
						}
					});
				} else {
					imageView_04.setImageResource(R.drawable.add_image);
					imageView_04.setOnClickListener(new AddPhotoClickListener());
				}
			}
			mAddLinearLayout.addView(view);
		}
	}

	/**
	 * 建立将图片拷贝至缓存文件目录
	 * 
	 * @param fromFile
	 */
	public static void copyfile(File fromFile, File toFile, Boolean rewrite) {
		// Returns without copying when the source is missing, is not a regular file or cannot be
		// read.
		if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
			return;
		}
		// Creates the upload_cache folder the first time it is needed.
		if (!toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		// With rewrite true an existing target is deleted first; onActivityResult always passes
		// true.
		if (toFile.exists() && rewrite) {
			toFile.delete();
		}

		try {
			FileInputStream fosfrom = new FileInputStream(fromFile);
			FileOutputStream fosto = new FileOutputStream(toFile);

			byte bt[] = new byte[1024];
			int c;
			// Copies in 1 KB chunks until read signals end of file.
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c); // 将内容写到新文件当中
			}
			fosfrom.close();
			fosto.close();

		} catch (Exception ex) {
			Log.i("mlog", "异常信息：" + ex.getMessage());
		}
	}

	/**
	 * Decodes srcPath at a reduced size that roughly fits 480x800, then passes it to
	 * compressImage, which also rewrites the file at srcPath.
	 */
	static Bitmap getimage(String srcPath) {
		Log.i("mlog", "srcPath:" + srcPath);
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		// Cleared before the real decode below. The sizes read next come from the bounds-only pass
		// above.
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Worked example: 3000x2000 gives be = (int)(3000/480) = 6, and 1080x1920 gives
		// (int)(1920/800) = 2. A square image scales by its width. An undecodable file reports -1
		// for both sizes and keeps be = 1.
		if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return compressImage(bitmap, srcPath);// 压缩好比例大小后再进行质量压缩
	}

	// 压缩方法
	private static Bitmap compressImage(Bitmap image, String srcPath) {

		// Encodes the bitmap as JPEG and keeps lowering the quality until the data is at most 100
		// KB by integer kilobytes. options is lowered only after each encode, so the loop's first
		// pass re-encodes at 100 and the qualities tried are 100, 100, 90, 80 and so on.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		// Integer division: 103,423 bytes gives 100 and ends the loop, while 103,424 bytes gives
		// 101 and compresses again.
		while (baos.toByteArray().length / 1024 > 100) { // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
			baos.reset();// 重置baos即清空baos
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
			options -= 10;// 每次都减少10
		}
		Log.i("mlog", " baos.toByteArray().length:" + baos.toByteArray().length);
		// The compressed bytes are decoded back, so the preview shows what will be uploaded.
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

		// Overwrites srcPath with the compressed JPEG. Here srcPath is the cache copy, so
		// UploadImage later sends these bytes.
		try {
			FileOutputStream out = new FileOutputStream(srcPath);
			out.write(baos.toByteArray());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Uploads every photo entry on a background thread, skipping the placeholder, and always ends
	 * by posting message 2, even when list holds no photos. A thrown exception or a State other
	 * than "YES" adds the position to index, and a success appends the returned data.url to
	 * photos. The result in the message is only the last reply, or "" when nothing was uploaded.
	 */
	private void UploadImage() {
		if (thread == null) {
			index = "";
			photos = "";
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_05));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = "";
					for (int i = 0; i < list.size(); i++) {
						try {
							ListItemModel model = list.get(i);
							if (model.getId().equals("0")) {
								Log.i("mlog", "model.getUrl():"
										+ model.getUrl());
								File file = new File(model.getUrl());
								if (file != null) {
									FileInputStream path = new FileInputStream(
											file);
									Log.i("mlog", "path: " + path);
									// Sends the stream of the cache file and parses the JSON
									// reply; its State and data.url fields decide the outcome.
									result = BasicDataSource
											.getWebServiceNoticeFile(path);
									path.close();
									JSONObject jsonObject = new JSONObject(
											result);
									if (jsonObject != null) {
										if (!jsonObject.getString("State")
												.equals("YES")) {
											index += i + ",";
										} else {
											JSONObject object = new JSONObject(
													jsonObject.getString("data"));
											if (object != null) {
												photos += object
														.getString("url") + ",";
											}
										}
									}
								}
							}
						} catch (Exception ex) {
							Log.i("mlog", "UploadImage异常:" + ex.getMessage());
							index += i + ",";
						}
					}
					// The handler runs on the main thread, so UploadOrAddNotice and the UI work it
					// triggers run there.
					Message message = new Message();
					message.what = 2;
					message.obj = result;
					mHandler.sendMessage(message);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A fresh intent and bundle are made on each click; only the picker branches use them.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.mNoticeTypeTextView:
			showDialogNoticeType();
			break;
		case R.id.mClassNameTextView:
			bundle.putString("id", classId);
			intent.putExtras(bundle);
			intent.setClass(this, SearchClassActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		// The checks run in this order and stop at the first failure: a class must be chosen, a
		// student too when the type is remark, and the text must not be empty. Only then does the
		// upload-then-send chain start.
		case R.id.mSendTextView:
			if (classId.equals("")) {
				mPromptMessage.ErrorPrompt("请选择接收班级");
				break;
			}
			if (noticeType.equals("remark") && student.equals("")) {
				mPromptMessage.ErrorPrompt("请选择接收学生");
				break;
			}
			// remark is captured here and read later by the thread AddSendMessage starts.
			remark = mReamrkEditText.getText().toString();
			if (remark.equals("")) {
				mPromptMessage.ErrorPrompt("请输入通知内容");
				break;
			}
			UploadImage();
			break;
		case R.id.mStudentTextView:
			if (classId.equals("")) {
				mPromptMessage.ErrorPrompt("请选择接收班级");
				break;
			}
			// The picker receives the current school, class and existing student selection.
			bundle.putString("schoolId", schoolId);
			bundle.putString("classId", classId);
			bundle.putString("student", student);
			intent.putExtras(bundle);
			intent.setClass(this, SearchStudentActivity.class);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.mBackImageView:
			finish();
			break;
		}
	}

	/**
	 * Sends the type, ids, text and photos string on a background thread and posts the reply as
	 * message 0. It runs only when thread is null, which MyHandler ensures by clearing it before
	 * calling UploadOrAddNotice.
	 */
	private void AddSendMessage() {
		if (thread == null) {
			mPromptMessage.LoadingPrompt(false, getString(R.string.loading_01));
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					String result = BasicDataSource.AddSendMessage(noticeType,
							schoolId, classId, student, remark, photos);
					Message message = new Message();
					message.what = 0;
					message.obj = result;
					mHandler.sendMessage(message);
				}
			});
			if (!thread.isAlive()) {
				thread.start();
			}
		}
	}

	// 调用添加上传方法
	private void UploadOrAddNotice() {
		// An empty index means every photo upload succeeded, or there were none, so sending starts
		// at once. Otherwise an error prompt is shown and sending starts 1000 ms later with
		// photos, which holds only the URLs of the successful uploads; for example, index "2,"
		// with two photos leaves one URL.
		if (index.equals("")) {
			AddSendMessage();
		} else {
			mPromptMessage.ErrorPrompt("图片上传失败,正在重新上传");
			Log.i("mlog", "index:" + index);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					AddSendMessage();
				}
			}, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the gate but does not stop a running job. MyHandler drops that job's later
		// message only if the weak reference has been cleared.
		thread = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 当选择的图片不为空的话，在获取到图片的途径
		if (requestCode == PHOTO_REQUEST_GALLERY && data != null
				&& !"".equals(data)) {
			try {
				Uri uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri, proj, null,
						null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				cursor.close();
				File file = new File(path);
				String topath = AndroidCommonHelper.getRootFilePath()
						+ "upload_cache/"
						+ AndroidCommonHelper.getDataTime() + file.getName();
				Log.i("mlog", "topath:" + topath);
				copyfile(file, new File(topath), true);
				Log.i("mlog", "path:" + path);
				ListItemModel model = new ListItemModel();
				model.setId("0");
				model.setBitmap(getimage(topath));
				model.setUrl(topath);
				list.add(model);
				Log.i("mlog", "size:" + list.size());
				AddImage();
			} catch (Exception e) {
				Log.i("mlog", e.getMessage());
			}
		}
		// Picker results are dispatched by result code, whatever the request code was.
		switch (resultCode) {
		// 2 comes from the class picker. A new class clears any student chosen before, since that
		// student belonged to the old class.
		case 2:
			if (data != null) {
				mStudentTextView.setText("");
				student = "";
				strName = "";
				mStudentTextView.setHint("请选择接收学生");
				Bundle b = data.getExtras();
				schoolId = b.getString("schoolId");
				classId = b.getString("classId");
				className = b.getString("className");
				mClassNameTextView.setText(className);
				Log.i("mlog", "schoolId:" + schoolId + "==classId:" + classId);
			}
			break;
		// 3 comes from the student picker and carries the selection and its display name.
		case 3:
			if (data != null) {
				Bundle b = data.getExtras();
				student = b.getString("student");
				strName = b.getString("strName");
				Log.i("mlog", "student:" + student + "==strName:" + strName);
				mStudentTextView.setText(strName);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a full-width dialog with three type buttons and a cancel button. Each type button
	 * copies its tag into noticeType and its label into mNoticeTypeTextView, then calls
	 * ShowOrHiddStident before closing the dialog.
	 */
	private void showDialogNoticeType() {

		View view = this.getLayoutInflater().inflate(
				R.layout.send_notice_dialog, new LinearLayout(context), false);
		final Dialog dialog = new Dialog(context,
				R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = AndroidCommonHelper.getScreenWidthPixels(this);
		wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(wl);
		// Touching outside dismisses the dialog without changing the type.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		final Button mNoticeButton = (Button) view
				.findViewById(R.id.mNoticeButton);
		mNoticeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeType = mNoticeButton.getTag().toString();
				mNoticeTypeTextView.setText(mNoticeButton.getText().toString());
				ShowOrHiddStident();
				dialog.cancel();
			}
		});

		final Button mAssignmentButton = (Button) view
				.findViewById(R.id.mAssignmentButton);
		mAssignmentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeType = mAssignmentButton.getTag().toString();
				mNoticeTypeTextView.setText(mAssignmentButton.getText()
						.toString());
				ShowOrHiddStident();
				dialog.cancel();
			}
		});

		final Button mCriticismButton = (Button) view
				.findViewById(R.id.mCriticismButton);
		mCriticismButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				noticeType = mCriticismButton.getTag().toString();
				mNoticeTypeTextView.setText(mCriticismButton.getText()
						.toString());
				ShowOrHiddStident();
				dialog.cancel();
			}
		});

		Button mCancelButton = (Button) view.findViewById(R.id.mCalcelButton);
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * The list always holds the placeholder, so size 3 means two photos and a third may still be
	 * picked. At size 4 the gallery is refused.
	 */
	class AddPhotoClickListener implements OnClickListener {
		public void onClick(View v) {
			if (list.size() <= 3) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
			} else {
				mPromptMessage.ErrorPrompt("最多选择可以选择三张图片");
			}
		}
	}

	/**
	 * Only the remark type shows the student row. Any other type also clears the student
	 * selection, so no student chosen earlier is sent with it.
	 */
	private void ShowOrHiddStident() {
		if (noticeType.equals("remark")) {
			mStudentLinearLayout.setVisibility(View.VISIBLE);
		} else {
			mStudentLinearLayout.setVisibility(View.GONE);
			mStudentTextView.setText("");
			mStudentTextView.setHint("请选择接收学生");
			student = "";
			strName = "";
		}
	}

	/**
	 * Runs on the main thread and receives the results of both background jobs: message 2 after
	 * the uploads and message 0 after the send.
	 */
	static class MyHandler extends Handler {
		WeakReference<SendNoticeActivity> mActivity;

		public MyHandler(SendNoticeActivity activity) {
			mActivity = new WeakReference<SendNoticeActivity>(activity);
		}

		public void handleMessage(Message msg) {
			String result = msg.obj.toString();
			final SendNoticeActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Cleared before dispatch, so AddSendMessage, reached through case 2, passes its
			// thread == null check.
			activity.thread = null;
			switch (msg.what) {
			// The send reply's Msg is shown either way. On State "YES" the activity finishes after
			// 1000 ms and opens SendSuccessMessageActivity, and a reply that cannot be parsed
			// shows the user_21 string.
			case 0:
				activity.mPromptMessage.CloseLoadingRelativeLayout();
				try {
					JSONObject jsonObject = new JSONObject(result);
					activity.mPromptMessage.ErrorPrompt(jsonObject
							.getString("Msg"));
					if (jsonObject.getString("State").equals("YES")) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								activity.finish();
								Intent intent = new Intent();
								intent.setClass(activity,
										SendSuccessMessageActivity.class);
								activity.startActivity(intent);
								activity.overridePendingTransition(
										R.anim.push_left_in,
										R.anim.push_left_out);
							}
						}, 1000);
					}
				} catch (Exception e) {
					activity.mPromptMessage.ErrorPrompt(activity.getString(R.string.user_21));
				}
				break;
			case 2:
				activity.UploadOrAddNotice();
				break;
			}
			super.handleMessage(msg);
		}
	}
}
