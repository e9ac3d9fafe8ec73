/*
 * Checks for and installs an app update. isUpdate fetches JSON from Basic.updateUrl on a worker
 * thread and waits with join, keeping the "data" object in version or the server's message in
 * Basic.msg, then compares version codes. After it returns true, showNoticeDialog can lead to
 * showDownloadDialog. That starts downloadApk on a new thread, which writes the file and reports
 * through the main-looper handler. The handler updates the progress bar and, when finished, calls
 * installApk. downloadApk and installApk both read version, so isUpdate must have succeeded first.
 */
package com.quaranix.android.school.active;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.school.data.Basic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * 软件更新：向 Basic.updateUrl 查询最新版本，下载后交给安装程序
 */
public class UpdateManager {
	/**
	 * These are message codes sent from the download thread to mHandler.
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private Context mContext;
	// 最新版本信息
	private JSONObject version;
	private String mSavePath;
	/**
	 * A percentage from 0 to 100, written by the download thread and read by the handler.
	 */
	private int progress;
	/**
	 * Set by the cancel button on the main thread and checked by the download loop before each
	 * read.
	 */
	private boolean cancelUpdate = false;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;

	/**
	 * The main looper lets the progress bar, dialog and install intent be touched from
	 * download-thread messages.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 是否有新版本：调用方在主线程，这里等待查询线程结束
	 */
	public boolean isUpdate() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(Basic.updateUrl).openStream();
					// The \A delimiter makes Scanner return the whole stream as one token.
					JSONObject jsonObject = new JSONObject(new Scanner(is, "UTF-8")
							.useDelimiter("\\A").next());
					is.close();
					// A State of "YES" stores the data object; otherwise the server's Msg text is
					// kept in Basic.msg for the caller.
					if (jsonObject.getString("State").equals("YES")) {
						version = jsonObject.getJSONObject("data");
					} else {
						Basic.msg = jsonObject.getString("Msg");
					}
				} catch (Exception e) {
					Log.i("mlog", "isUpdate异常：" + e.getMessage());
				}
			}
		});
		// Cleared before the thread starts, so an empty Basic.msg after join means no server
		// message arrived.
		Basic.msg = "";
		thread.start();
		try {
			// join blocks the caller until the query ends. It also makes the thread's writes to
			// version and Basic.msg visible here.
			thread.join();
			if (version == null) {
				if (Basic.msg.equals("")) {
					// Reached after a network or parse exception, which leaves Basic.msg empty, so
					// a generic message is used.
					Basic.msg = mContext.getString(R.string.user_21);
				}
				return false;
			}
			int versionCode = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
			// A server versionCode of 12 against an installed 11 returns true; equal codes return
			// false.
			return version.getInt("versionCode") > versionCode;
		} catch (Exception e) {
			Log.i("mlog", "isUpdate异常：" + e.getMessage());
			return false;
		}
	}

	/**
	 * 提示有新版本
	 */
	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_update_title)
				.setMessage(R.string.soft_update_info)
				.setPositiveButton(R.string.soft_update_updatebtn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showDownloadDialog();
							}
						})
				.setNegativeButton(R.string.soft_update_later,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * 下载对话框
	 */
	private void showDownloadDialog() {
		// The view is inflated with no parent because the dialog supplies the container.
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
				.setTitle(R.string.soft_updating)
				.setView(v)
				.setNegativeButton(R.string.soft_update_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Cancelling stops the loop after the current chunk and skips
								// DOWNLOAD_FINISH, so nothing is installed.
								cancelUpdate = true;
							}
						}).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadApk();
			}
		}).start();
	}

	private void downloadApk() {
		try {
			mSavePath = AndroidCommonHelper.getRootFilePath();
			HttpURLConnection conn = (HttpURLConnection) new URL(version.getString("url"))
					.openConnection();
			// A 2,048,000-byte file at count 1,024,000 gives progress (1024000 / 2048000) × 100 =
			// 50.
			int length = conn.getContentLength();
			InputStream is = conn.getInputStream();
			new File(mSavePath).mkdirs();
			FileOutputStream fos = new FileOutputStream(new File(mSavePath, version.getString("name")));
			int count = 0;
			byte[] buf = new byte[1024];
			int numread;
			// cancelUpdate is tested first, so no further read happens once it is set.
			while (!cancelUpdate && (numread = is.read(buf)) > 0) {
				count += numread;
				progress = (int) (((float) count / length) * 100);
				// One progress message is sent for each chunk of up to 1 KB read.
				mHandler.sendEmptyMessage(DOWNLOAD);
				fos.write(buf, 0, numread);
			}
			fos.close();
			is.close();
			if (!cancelUpdate) {
				mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			Log.i("mlog", "downloadApk异常：" + e.getMessage());
		}
	}

	/**
	 * 安装下载的文件
	 */
	private void installApk() {
		try {
			// Rebuilds the exact path downloadApk wrote: mSavePath plus the "name" from version.
			File apkfile = new File(mSavePath, version.getString("name"));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK is needed when mContext is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The package-archive MIME type on the file Uri makes the system installer handle the
			// intent.
			intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.i("mlog", "installApk异常：" + e.getMessage());
		}
	}
}
