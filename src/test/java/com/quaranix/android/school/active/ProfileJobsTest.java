/*
 * Robolectric tests drive the profile tab and the screens reached from it against the in-process
 * SchoolApiServer: personal info, password change, children and remarks, identifications, cache
 * clearing, and the about, update, help and feedback pages. Each test logs in or opens a tab
 * through the AppTest helpers, clicks views, then checks view text, the next started Intent, or
 * server-side state read back through BasicDataSource. SchoolApiServer.offline,
 * SchoolApiServer.latestVersionCode and Basic.updateUrl are static and shared by every test, so
 * any test that changes one sets it back before it ends.
 */
package com.quaranix.android.school.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.webkit.WebView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import api.SchoolApiServer;

public class ProfileJobsTest extends AppTest {

	/**
	 * Opens the main activity at tab index 3 for the given account and waits until the name view
	 * exists. It returns the decor view so callers can look up any view in the window, dialogs
	 * excluded.
	 */
	static View profileTab(String mobile) throws Exception {
		MainFragmentTabActivity main = tab(mobile, 3);
		waitFor(() -> main.findViewById(R.id.mNameTextView) != null);
		return main.getWindow().getDecorView();
	}

	@Test
	public void profileTabShowsNameWithRolePhoneAndAvatar() throws Exception {
		View tab = profileTab(GUARDIAN);
		waitFor(() -> text(tab, R.id.mNameTextView).equals("张伟(家长)"));
		assertEquals("13800000003", text(tab, R.id.mPhoneTextView));
		ImageView avatar = (ImageView) tab.findViewById(R.id.mPhotoImageView);
		// Robolectric reports -1 from getCreatedFromResId when a drawable was not built from a
		// resource id, so this holds only once a loaded image has replaced any placeholder
		// resource.
		waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1);

		// The same screen is checked again for a teacher account after freshProcess(), so the role
		// suffix in parentheses is covered for both roles.
		freshProcess();
		View teacher = profileTab(TEACHER);
		waitFor(() -> text(teacher, R.id.mNameTextView).equals("王建国(老师)"));
	}

	@Test
	public void personalInfoEditsNameGenderAndAvatarOnTheServer() throws Exception {
		login("13800000004", PASSWORD);
		Gallery.register();
		UserInfoActivity info = Robolectric.setupActivity(UserInfoActivity.class);
		View screen = info.getWindow().getDecorView();
		waitFor(() -> text(screen, R.id.mNameTextView).equals("Emma Smith"));
		assertEquals("女", text(screen, R.id.mSexTextView));
		assertEquals("13800000004", text(screen, R.id.mPhoneTextView));

		info.findViewById(R.id.mNameRelativeLayout).performClick();
		Intent edit = next(info);
		// The name row starts the shared editor activity with the extra "state" set to "0".
		assertEquals("0", edit.getStringExtra("state"));
		ModfiyUserInfoActivity name = open(ModfiyUserInfoActivity.class, edit);
		// An empty name is rejected on the device with string my017, before any request is sent.
		type(name, R.id.mNameEditText, "");
		name.findViewById(R.id.mSaveTextView).performClick();
		error(name, name.getString(R.string.my017));
		type(name, R.id.mNameEditText, "Emma Lee");
		// While offline the save fails with the network message, and the loading overlay must be
		// gone afterwards or the screen would stay blocked.
		SchoolApiServer.offline = true;
		name.findViewById(R.id.mSaveTextView).performClick();
		error(name, "网络连接异常,请稍后再试");
		assertEquals(View.GONE, name.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		SchoolApiServer.offline = false;
		name.findViewById(R.id.mSaveTextView).performClick();
		waitFor(name::isFinishing);
		// Robolectric does not pass results between activities by itself, so the finished editor's
		// result code is handed to the info screen by hand, and that makes it reload the name.
		shadowOf(info).receiveResult(edit, shadowOf(name).getResultCode(), null);
		waitFor(() -> text(screen, R.id.mNameTextView).equals("Emma Lee"));

		info.findViewById(R.id.mSexRelativeLayout).performClick();
		edit = next(info);
		ModfiyUserInfoActivity sex = open(ModfiyUserInfoActivity.class, edit);
		sex.findViewById(R.id.mBoyRelativeLayout).performClick();
		assertEquals(View.VISIBLE, sex.findViewById(R.id.mMaleImageView).getVisibility());
		sex.findViewById(R.id.mSaveTextView).performClick();
		waitFor(sex::isFinishing);
		shadowOf(info).receiveResult(edit, shadowOf(sex).getResultCode(), null);
		waitFor(() -> text(screen, R.id.mSexTextView).equals("男"));

		info.findViewById(R.id.mPhotoRelativeLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.mAlbumButton).performClick();
		Intent picker = next(info);
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The picker Intent is answered with RESULT_OK and an image from Gallery.pick, which
		// starts the avatar upload.
		shadowOf(info).receiveResult(picker, Activity.RESULT_OK, Gallery.pick(0xff1e88e5));
		// The upload counts as done once the server's user info holds an avatar under
		// /files/upload. That URL is then fetched and must return at least one byte.
		waitFor(() -> BasicDataSource.getUserInfo().contains("/files/upload"));
		String avatar = new JSONObject(BasicDataSource.getUserInfo()).getJSONObject("data").getString("avatar");
		assertTrue(new java.net.URL(avatar).openStream().readAllBytes().length > 0);
	}

	@Test
	public void changePasswordChecksLocallyThenOnTheServer() throws Exception {
		login(TEACHER2, PASSWORD);
		ModfiyPwdActivity pwd = Robolectric.setupActivity(ModfiyPwdActivity.class);
		// Each row holds old, new and confirm values plus the name of the string resource
		// expected. The four rows are missing old, missing new, missing confirm, and a mismatch
		// ("654321" against "654320", giving user_19).
		String[][] cases = { { "", "a", "a", "user_16" }, { PASSWORD, "", "a", "user_17" },
				{ PASSWORD, "654321", "", "user_18" }, { PASSWORD, "654321", "654320", "user_19" } };
		for (String[] c : cases) {
			type(pwd, R.id.mOldPwdEditText, c[0]);
			type(pwd, R.id.mNewPwdEditText, c[1]);
			type(pwd, R.id.mConfirmNewPwdPwdEditText, c[2]);
			pwd.findViewById(R.id.mSaveTextView).performClick();
			// getIdentifier turns the resource name from the table into an id at runtime, so the
			// table can hold plain names.
			error(pwd, pwd.getString(pwd.getResources().getIdentifier(c[3], "string", pwd.getPackageName())));
		}
		// The new-password field still holds "654321" from the last case, and confirm is set to
		// match it, so only the wrong old password is left for the server to reject.
		type(pwd, R.id.mOldPwdEditText, "wrong1");
		type(pwd, R.id.mConfirmNewPwdPwdEditText, "654321");
		pwd.findViewById(R.id.mSaveTextView).performClick();
		error(pwd, "原密码错误");
		assertEquals(View.GONE, pwd.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		SchoolApiServer.offline = true;
		pwd.findViewById(R.id.mSaveTextView).performClick();
		error(pwd, "网络连接异常,请稍后再试");
		assertEquals(View.GONE, pwd.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		SchoolApiServer.offline = false;
		type(pwd, R.id.mOldPwdEditText, PASSWORD);
		pwd.findViewById(R.id.mSaveTextView).performClick();
		View screen = pwd.getWindow().getDecorView();
		waitFor(() -> text(screen, R.id.mPromptMessageTextView).equals("密码修改成功"));
		// The change is proven on the server by logging in with the new password and finding "YES"
		// in the reply.
		assertTrue(BasicDataSource.UserLogin(TEACHER2, "654321").contains("\"YES\""));
		// No log line may contain the new password in plain text.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("654321"));
		}
		// The password is set back so later tests that log in as TEACHER2 with PASSWORD still
		// work.
		BasicDataSource.ModfiyPwd("654321", PASSWORD);
	}

	@Test
	public void childrenOpenTheirInfoAndTheTeachersRemarks() throws Exception {
		login(GUARDIAN, PASSWORD);
		MyChildActivity children = Robolectric.setupActivity(MyChildActivity.class);
		ViewGroup rows = (ViewGroup) children.findViewById(R.id.mMessageLinearLayout);
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("张小明", text(rows.getChildAt(0), R.id.mNofiTextView));
		assertEquals("一年级一班", text(rows.getChildAt(0), R.id.mRecipientTextView));
		rows.getChildAt(0).performClick();
		ChildInfoActivity child = open(ChildInfoActivity.class, next(children));
		View info = child.getWindow().getDecorView();
		waitFor(() -> text(info, R.id.mNameTextView).equals("张小明"));
		assertEquals("男", text(info, R.id.mSexTextView));
		assertEquals("北京第一小学", text(info, R.id.mSchoolNameTextView));
		assertEquals("一年级一班", text(info, R.id.mClassNameTextView));
		child.findViewById(R.id.mSearchRemarkRelativeLayout).performClick();
		RemarkActivity remarks = open(RemarkActivity.class, next(child));
		ViewGroup list = (ViewGroup) remarks.findViewById(R.id.mMessageLinearLayout);
		waitFor(() -> list.getChildCount() > 0);
		// The seeded remark is expected in the last row, so any remarks listed above it do not
		// affect these checks.
		View seeded = list.getChildAt(list.getChildCount() - 1);
		assertEquals("王建国老师", text(seeded, R.id.mNofiTextView));
		assertEquals("2015-06-02 09:00:00", text(seeded, R.id.mCreatedtTextView));
		assertEquals("张小明本周表现很好。", text(seeded, R.id.mRemarkTextView));
	}

	@Test
	public void identificationsAreConfirmedOrDeniedByRow() throws Exception {
		login(TEACHER, PASSWORD);
		IdentificationsActivity ids = Robolectric.setupActivity(IdentificationsActivity.class);
		ViewGroup rows = (ViewGroup) ids.findViewById(R.id.mMessageLinearLayout);
		waitFor(() -> rows.getChildCount() == 3);
		assertEquals("身份关系：父亲", text(rows.getChildAt(0), R.id.mGXTextView));
		assertEquals("身份关系：老师", text(rows.getChildAt(2), R.id.mGXTextView));
		// Each pass acts on the top row with one of the dialog's two buttons. It expects one row
		// fewer afterwards and the server's pending list to no longer hold that name, so three
		// passes empty the three seeded rows.
		for (int button : new int[] { R.id.mNoticeButton, R.id.mCriticismButton, R.id.mNoticeButton }) {
			int left = rows.getChildCount() - 1;
			String name = text(rows.getChildAt(0), R.id.mRecipientTextView);
			rows.getChildAt(0).performClick();
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			error(ids, "身份确认成功");
			waitFor(() -> rows.getChildCount() == left);
			for (ListItemModel pending : BasicDataSource.identifications()) {
				assertNotEquals(name, pending.getName());
			}
		}
		// With nothing left, the reload reports no more data and leaves the list empty.
		error(ids, "没有查询到更多的数据");
		assertEquals(0, rows.getChildCount());
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		// A file is placed in the cache root first. No wait follows the settings click, so the
		// folder must already be empty when the click returns.
		File cached = new File(AndroidCommonHelper.getRootFilePath(), "a.jpg");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		profileTab(GUARDIAN).findViewById(R.id.mSettingRelativeLayout).performClick();
		assertEquals(0, new File(AndroidCommonHelper.getRootFilePath()).list().length);
	}

	/**
	 * Returns the most recent AlertDialog as Robolectric tracks it; each call can return a
	 * different dialog.
	 */
	static AlertDialog updateDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aboutChecksForUpdateAndDownloadsIt() throws Exception {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		assertEquals("示例手机客户端软件V1.0", text(about.getWindow().getDecorView(), R.id.mVersionTextView));
		about.findViewById(R.id.mVersionRelativeLayout).performClick();
		// The main looper is idled so any dialog the version check posted is showing before it is
		// read.
		shadowOf(about.getMainLooper()).idle();
		AlertDialog notice = updateDialog();
		assertEquals(about.getString(R.string.soft_update_info), shadowOf(notice).getMessage().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(about.getMainLooper()).idle();
		AlertDialog download = updateDialog();
		// Confirming the update replaces the notice with a separate download dialog.
		assertNotEquals(notice, download);
		waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = next(about);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install Intent must point at the downloaded package file, which the test expects to
		// be 64 * 1024 = 65536 bytes, with the progress bar at 100.
		assertEquals(64 * 1024, new File(install.getData().getPath()).length());
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.update_progress)).getProgress());

		// With the server's latest version code set to 1 the check finds no newer version. The
		// finally block puts it back to 2, the value the earlier checks relied on.
		SchoolApiServer.latestVersionCode = 1;
		try {
			about.findViewById(R.id.mVersionRelativeLayout).performClick();
			shadowOf(about.getMainLooper()).idle();
			error(about, about.getString(R.string.soft_update_no));
		} finally {
			SchoolApiServer.latestVersionCode = 2;
		}
		// The update URL is pointed at a host the test expects to fail, which must show user_21.
		// The original URL is restored in finally.
		String updateUrl = Basic.updateUrl;
		Basic.updateUrl = "http://api.campus.example:8009/versions/android";
		try {
			about.findViewById(R.id.mVersionRelativeLayout).performClick();
			shadowOf(about.getMainLooper()).idle();
			error(about, about.getString(R.string.user_21));
		} finally {
			Basic.updateUrl = updateUrl;
		}
	}

	@Test
	public void aboutOpensHelpTermsAndFeedback() throws Exception {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.mUserHelperRelativeLayout).performClick();
		WebViewActivity help = open(WebViewActivity.class, next(about));
		assertEquals("用户帮助", text(help.getWindow().getDecorView(), R.id.mTitleTextView));
		assertEquals("http://app.example/help",
				shadowOf((WebView) help.findViewById(R.id.mWebView)).getLastLoadedUrl());
		help.findViewById(R.id.mBackImageView).performClick();
		assertTrue(help.isFinishing());
		about.findViewById(R.id.mUseRelativeLayout).performClick();
		Intent terms = next(about);
		assertEquals("使用条款", terms.getStringExtra("title"));
		// The terms row is checked only through the Intent it starts; the page itself is not
		// opened.
		assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());

		about.findViewById(R.id.mFeedBackRelativeLayout).performClick();
		FeedBackActivity feedback = open(FeedBackActivity.class, next(about));
		feedback.findViewById(R.id.mSubmitButton).performClick();
		error(feedback, "还没有输入反馈意见哦!");
		type(feedback, R.id.mReamrkEditText, "很好用");
		feedback.findViewById(R.id.mSubmitButton).performClick();
		View screen = feedback.getWindow().getDecorView();
		// Right after a successful submit the prompt shows with the loading overlay and its image
		// visible.
		assertEquals("提交成功", text(screen, R.id.mPromptMessageTextView));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.mPromptMessageImageView).getVisibility());
		// Advancing the main looper by three seconds must hide the prompt again.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.GONE, screen.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
	}

	@Test
	public void updateScreenShowsVersionAndChecksOnOpen() throws Exception {
		UpdataActivity update = Robolectric.setupActivity(UpdataActivity.class);
		// The update screen runs its version check on open, so after idling the update dialog is
		// present without any click.
		shadowOf(update.getMainLooper()).idle();
		assertEquals("V1.0.1", text(update.getWindow().getDecorView(), R.id.mVersionTextView));
		assertEquals(update.getString(R.string.soft_update_info), shadowOf(updateDialog()).getMessage().toString());
	}
}
