/*
 * Journey tests for notices. They cover the home tab's role-dependent buttons, paging and
 * filtering the inbox, a teacher sending a notice with a photo, recovery from a failed upload, the
 * outbox, and an admin announcement. sendAsTeacher2 seeds notices by calling BasicDataSource under
 * a second teacher's token and then restores the current session, so long lists need no tapping.
 * Lists are checked through the row views the screens add, and paging of ten rows is driven with
 * AppTest.pull on the pull-to-refresh layout.
 */
package com.quaranix.android.school.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.quaranix.android.lib.AndroidCommonHelper;
import com.quaranix.android.model.ListItemModel;
import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import api.SchoolApiServer;

public class NoticeJobsTest extends AppTest {
	/**
	 * Photo address attached to seeded notices; joined four times, it gives one notice with four
	 * photos.
	 */
	static final String PHOTO = "http://api.schoolapp.example:8000/files/news.png";

	/** Sends notices to class 一年级一班 as teacher 李芳, through the app's data layer. */
	static void sendAsTeacher2(int count, String kind, String content, String photos) throws Exception {
		// Takes the token from the login reply's data.value and puts it into the model only for
		// the sends.
		String token = new JSONObject(BasicDataSource.UserLogin(TEACHER2, PASSWORD)).getJSONObject("data").getString("value");
		String saved = Basic.model.getAuthentication();
		Basic.model.setAuthentication(token);
		for (int i = 0; i < count; i++) {
			// Sends to school s1 and class c1, with the index appended to each remark. For
			// example, 21 sends give remarks ending 0 to 20, and lists show the one ending 20
			// first.
			assertTrue(BasicDataSource.AddSendMessage(kind, "s1", "c1", "", content + i, photos).contains("YES"));
		}
		// Puts back the caller's session so the test continues as whoever was signed in.
		Basic.model.setAuthentication(saved);
	}

	static ViewGroup rows(Activity screen, int id) {
		return (ViewGroup) screen.findViewById(id);
	}

	@Test
	public void homeTabShowsCountAndTheRoleButtons() throws Exception {
		login(TEACHER, PASSWORD);
		MainFragmentTabActivity main = Robolectric.setupActivity(MainFragmentTabActivity.class);
		View home = main.getWindow().getDecorView();
		// This teacher account shows both the notice button and the admin notice button.
		assertEquals(View.VISIBLE, home.findViewById(R.id.mAddNoticeImageView).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.mAdminAddNoticeImageView).getVisibility());
		int[] rows = { R.id.mSeflLinearLayout, R.id.mOutboxLinearLayout, R.id.mAddNoticeImageView,
				R.id.mAdminAddNoticeImageView, R.id.mMessageListLinearLayout };
		Class<?>[] screens = { InboxActivity.class, SendSuccessMessageActivity.class, SendNoticeActivity.class,
				AdminSendNoticeActivity.class, ConversationListActivity.class };
		// Each tap must start the matching screen, taking rows and screens in the same order.
		for (int i = 0; i < rows.length; i++) {
			home.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
		}

		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		shadowOf(main.getMainLooper()).idle();
		// Logs out via the fourth tab before signing in as the guardian.
		home.findViewById(R.id.mLoginOutRelativeLayout).performClick();
		login(GUARDIAN, PASSWORD);
		MainFragmentTabActivity guardian = Robolectric.setupActivity(MainFragmentTabActivity.class);
		View tab = guardian.getWindow().getDecorView();
		assertEquals(View.GONE, tab.findViewById(R.id.mAddNoticeImageView).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.mAdminAddNoticeImageView).getVisibility());
		// For the guardian the count badge is visible and shows the model's count text.
		assertEquals(Basic.model.getCount(), text(tab, R.id.mCountTextView));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.mCountTextView).getVisibility());

		freshProcess();
		// A fourth account is expected to show no count, the plain add button, and no admin
		// button.
		login("13800000004", PASSWORD);
		View none = Robolectric.setupActivity(MainFragmentTabActivity.class).getWindow().getDecorView();
		assertEquals(View.GONE, none.findViewById(R.id.mCountTextView).getVisibility());
		assertEquals(View.VISIBLE, none.findViewById(R.id.mAddNoticeImageView).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.mAdminAddNoticeImageView).getVisibility());
	}

	@Test
	public void inboxPagesFiltersAndOpensNoticesMarkingThemRead() throws Exception {
		sendAsTeacher2(20, "assignment", "作业", "");
		login(GUARDIAN, PASSWORD);
		// Inbox size plus one must not be a multiple of 10, so that the last page is not exactly
		// full. For example, 19 rows plus the photo notice make 20, so one more assignment gives
		// 21 and a last page of 1.
		if ((BasicDataSource.getInbox(1, 100, "").size() + 1) % 10 == 0) {
			sendAsTeacher2(1, "assignment", "作业", ""); // so that the last page is short
		}
		sendAsTeacher2(1, "notice", "带图片的通知", PHOTO + "," + PHOTO + "," + PHOTO + "," + PHOTO);
		int total = BasicDataSource.getInbox(1, 100, "").size();
		// Read before the screen opens, to check later that the third load appends exactly that
		// page.
		String third = BasicDataSource.getInbox(3, 10, "").get(0).getRemark();
		InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
		ViewGroup list = rows(inbox, R.id.mMessageLinearLayout);
		waitFor(() -> list.getChildCount() == 10);
		View first = list.getChildAt(0);
		assertEquals("普通通知", text(first, R.id.mNofiTextView));
		assertEquals("带图片的通知0", text(first, R.id.mRemarkTextView));
		// Unread notices show the unread marker.
		assertEquals(View.VISIBLE, first.findViewById(R.id.mIsReadImageView).getVisibility());

		ScrollView scroll = (ScrollView) inbox.findViewById(R.id.mRefreshScrollView);
		View refresh = inbox.findViewById(R.id.mRefreshRelativeLayout);
		// while page 2 loads, a second pull up and a filter change are dropped
		scroll.scrollTo(0, 100000);
		pull(refresh, -600);
		// Nothing here idles the main looper, so the first load is still pending when the second
		// pull and the tap arrive.
		pull(refresh, -600);
		rows(inbox, R.id.mNoticeTypeLinearLayout).getChildAt(4).performClick();
		waitFor(() -> list.getChildCount() == 20);
		assertEquals("所有通知", text(inbox.getWindow().getDecorView(), R.id.mSearchTitleTextView));
		scroll.scrollTo(0, 100000);
		pull(refresh, -600);
		waitFor(() -> list.getChildCount() > 20);
		// Row 20 is the first row of page 3, the remark read before opening.
		assertEquals(third, text(list.getChildAt(20), R.id.mRemarkTextView));
		// Keeps loading page by page until every notice from the data layer is shown.
		while (list.getChildCount() < total) {
			int shown = list.getChildCount();
			scroll.scrollTo(0, 100000);
			pull(refresh, -600);
			waitFor(() -> list.getChildCount() > shown);
		}
		// the last page is short: once its pull has settled, pulling up loads nothing more
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		scroll.scrollTo(0, 100000);
		pull(refresh, -600);
		// The loading panel stays hidden, showing that no request started.
		assertEquals(View.GONE, inbox.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		scroll.scrollTo(0, 0);
		// A pull down at the top reloads from page 1, leaving ten rows.
		pull(inbox.findViewById(R.id.mRefreshRelativeLayout), 600);
		waitFor(() -> list.getChildCount() == 10);

		inbox.findViewById(R.id.mSearchQueryLinearLayout).performClick();
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.mSearchQueryRelativeLayout).getVisibility());
		// With the panel open, child 4 selects the remark filter: the title changes and the panel
		// hides.
		rows(inbox, R.id.mNoticeTypeLinearLayout).getChildAt(4).performClick();
		assertEquals("评语", text(inbox.getWindow().getDecorView(), R.id.mSearchTitleTextView));
		assertEquals(View.INVISIBLE, inbox.findViewById(R.id.mSearchQueryRelativeLayout).getVisibility());
		// The expected count comes from the data layer with the remark filter.
		int remarks = BasicDataSource.getInbox(1, 100, "remark").size();
		waitFor(() -> list.getChildCount() == remarks);
		for (int i = 0; i < remarks; i++) {
			assertEquals("评语", text(list.getChildAt(i), R.id.mNofiTextView));
		}
		// fewer than a page: pulling up loads nothing more
		scroll.scrollTo(0, 100000);
		pull(inbox.findViewById(R.id.mRefreshRelativeLayout), -600);
		// Waits for the panel to hide rather than for rows, since no new rows are expected.
		waitFor(() -> inbox.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility() == View.GONE);
		assertEquals(remarks, list.getChildCount());

		rows(inbox, R.id.mNoticeTypeLinearLayout).getChildAt(0).performClick();
		waitFor(() -> list.getChildCount() == 10);
		scroll.scrollTo(0, 100000);
		pull(inbox.findViewById(R.id.mRefreshRelativeLayout), -600);
		waitFor(() -> list.getChildCount() == 20);
		// Tapping a row hides its unread marker at once, before the server has recorded the read.
		list.getChildAt(0).performClick();
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.mIsReadImageView).getVisibility());
		Intent detail = next(inbox);
		String id = detail.getStringExtra("id");
		MessageInfoActivity info = open(MessageInfoActivity.class, detail);
		View screen = info.getWindow().getDecorView();
		assertEquals("通知类型：普通通知", text(screen, R.id.mNofiTextView));
		assertEquals("带图片的通知0", text(screen, R.id.mRemarkTextView));
		assertEquals("李芳", text(screen, R.id.mTextView_01));
		assertEquals("一年级一班", text(screen, R.id.mTextView_02));
		// The server's unread flag for that id turns false once the detail screen reports the
		// read.
		waitFor(() -> unread(id).equals("false"));
		ViewGroup photos = rows(info, R.id.mAddLinearLayout);
		// Four photos make two rows, and mImageView_01 in row 1 opens item 3, so each row holds
		// three photos.
		waitFor(() -> photos.getChildCount() == 2);
		photos.getChildAt(1).findViewById(R.id.mImageView_01).performClick();
		GalleryUrlActivity gallery = open(GalleryUrlActivity.class, next(info));
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.main_viewpager);
		// The gallery receives all four URLs and opens at the tapped one.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void teacherSendsNoticeThatReachesTheGuardianUnread() throws Exception {
		login(TEACHER, PASSWORD);
		Gallery.register();
		SendNoticeActivity send = Robolectric.setupActivity(SendNoticeActivity.class);
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "请选择接收班级");

		send.findViewById(R.id.mNoticeTypeTextView).performClick();
		// The latest dialog is the type picker. Its criticism button makes the notice a remark and
		// shows the student row.
		ShadowDialog.getLatestDialog().findViewById(R.id.mCriticismButton).performClick();
		assertEquals("评语", text(send.getWindow().getDecorView(), R.id.mNoticeTypeTextView));
		assertEquals(View.VISIBLE, send.findViewById(R.id.mStudentLinearLayout).getVisibility());

		send.findViewById(R.id.mClassNameTextView).performClick();
		Intent request = next(send);
		SearchClassActivity classes = open(SearchClassActivity.class, request);
		ViewGroup classRows = rows(classes, R.id.mNewsLinearLayout);
		waitFor(() -> classRows.getChildCount() == 2);
		assertEquals("一年级一班", text(classRows.getChildAt(0), R.id.mClassNameTextView));
		classRows.getChildAt(0).performClick();
		// Robolectric does not carry results between activities, so the picker's result is handed
		// to the sender by hand.
		shadowOf(send).receiveResult(request, shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
		assertEquals("一年级一班", text(send.getWindow().getDecorView(), R.id.mClassNameTextView));
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "请选择接收学生");

		send.findViewById(R.id.mStudentTextView).performClick();
		request = next(send);
		SearchStudentActivity students = open(SearchStudentActivity.class, request);
		ViewGroup studentRows = rows(students, R.id.mNewsLinearLayout);
		waitFor(() -> studentRows.getChildCount() == 2);
		studentRows.getChildAt(0).performClick();
		studentRows.getChildAt(1).performClick();
		// Tapping the second student twice leaves it unselected, so only the first stays chosen.
		studentRows.getChildAt(1).performClick();
		// Kept to detect when the pull-down refresh has rebuilt the list.
		View bound = studentRows.getChildAt(0);
		pull(students.findViewById(R.id.mRefreshRelativeLayout), 600);
		waitFor(() -> studentRows.getChildCount() == 2 && studentRows.getChildAt(0) != bound);
		// The selection survives the rebuild: the first row still shows its tick and the second
		// does not.
		assertEquals(View.VISIBLE, studentRows.getChildAt(0).findViewById(R.id.mChooseImageView).getVisibility());
		assertEquals(View.GONE, studentRows.getChildAt(1).findViewById(R.id.mChooseImageView).getVisibility());
		students.findViewById(R.id.mSaveTextView).performClick();
		shadowOf(send).receiveResult(request, shadowOf(students).getResultCode(), shadowOf(students).getResultIntent());
		assertEquals("张小明", text(send.getWindow().getDecorView(), R.id.mStudentTextView));
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "请输入通知内容");

		// The quotes check that the remark is sent and shown back unchanged.
		type(send, R.id.mReamrkEditText, "张小明今天帮助了\"同学\"。");
		ViewGroup photos = rows(send, R.id.mAddLinearLayout);
		photos.getChildAt(0).findViewById(R.id.mImageView_01).performClick();
		request = next(send);
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// A 1600 by 1600 picture must be shown scaled to no more than 800 pixels wide.
		shadowOf(send).receiveResult(request, Activity.RESULT_OK, Gallery.pick(0xffff0000, 1600, 1600));
		assertEquals(View.VISIBLE, photos.getChildAt(0).findViewById(R.id.mDelImageView_02).getVisibility());
		ImageView picked = (ImageView) photos.getChildAt(0).findViewById(R.id.mImageView_02);
		assertTrue(((BitmapDrawable) picked.getDrawable()).getBitmap().getWidth() <= 800);
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "发送成功");
		waitFor(send::isFinishing);
		assertEquals(SendSuccessMessageActivity.class.getName(), next(send).getComponent().getClassName());

		// After a restart, the guardian's newest inbox row must be this remark, addressed to the
		// chosen student, unread, and carrying an uploaded photo path.
		freshProcess();
		login(GUARDIAN, PASSWORD);
		InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
		ViewGroup list = rows(inbox, R.id.mMessageLinearLayout);
		waitFor(() -> list.getChildCount() > 0);
		assertEquals("张小明今天帮助了\"同学\"。", text(list.getChildAt(0), R.id.mRemarkTextView));
		assertEquals("接受对象：张小明", text(list.getChildAt(0), R.id.mRecipientTextView));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.mIsReadImageView).getVisibility());
		List<ListItemModel> inboxModels = BasicDataSource.getInbox(1, 1, "");
		// The photo field holds an upload path on the server, not the local file.
		assertTrue(inboxModels.get(0).getPhotos().contains("/files/upload"));
	}

	@Test
	public void failedPhotoUploadIsReportedAndTheNoticeStillGoes() throws Exception {
		login(TEACHER, PASSWORD);
		Gallery.register();
		SendNoticeActivity send = Robolectric.setupActivity(SendNoticeActivity.class);
		send.findViewById(R.id.mClassNameTextView).performClick();
		// Feeds the class picker's result directly, with the code 2 that the screen takes for a
		// chosen class.
		Intent chosen = new Intent().putExtra("schoolId", "s1").putExtra("classId", "c2").putExtra("className", "二年级三班");
		shadowOf(send).receiveResult(next(send), 2, chosen);
		type(send, R.id.mReamrkEditText, "明天春游。");
		rows(send, R.id.mAddLinearLayout).getChildAt(0).findViewById(R.id.mImageView_01).performClick();
		shadowOf(send).receiveResult(next(send), Activity.RESULT_OK, Gallery.pick(0xff00ff00));
		// Truncates every cached upload file to zero bytes so that the photo upload fails.
		for (File cached : new File(AndroidCommonHelper.getRootFilePath(), "upload_cache").listFiles()) {
			new FileOutputStream(cached).close();
		}
		send.findViewById(R.id.mSendTextView).performClick();
		// The failure is reported, the upload is retried, and the notice still goes, without
		// photos.
		error(send, "图片上传失败,正在重新上传");
		error(send, "发送成功");
		ListItemModel sent = BasicDataSource.getOutbox(1, 1).get(0);
		assertEquals("明天春游。", sent.getRemark());
		assertEquals("", sent.getPhotos());

		// the next send has no failed upload; its refusal closes the loading panel, and sending
		// again carries each photo once
		SendNoticeActivity again = Robolectric.setupActivity(SendNoticeActivity.class);
		again.findViewById(R.id.mClassNameTextView).performClick();
		// This teacher may not send to class c3, so the server refuses the send.
		shadowOf(again).receiveResult(next(again), 2, new Intent(chosen).putExtra("classId", "c3"));
		type(again, R.id.mReamrkEditText, "明天春游。");
		for (int color : new int[] { 0xff0000ff, 0xffffff00 }) {
			rows(again, R.id.mAddLinearLayout).getChildAt(0).findViewById(R.id.mImageView_01).performClick();
			shadowOf(again).receiveResult(next(again), Activity.RESULT_OK, Gallery.pick(color));
		}
		again.findViewById(R.id.mSendTextView).performClick();
		View screen = again.getWindow().getDecorView();
		waitFor(() -> !text(screen, R.id.mErrorMsgTextView).isEmpty());
		// Reads the first message shown rather than waiting for a given one, so any other error
		// fails here.
		assertEquals("没有权限向该班级发送通知", text(screen, R.id.mErrorMsgTextView));
		assertEquals(View.GONE, again.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		again.findViewById(R.id.mClassNameTextView).performClick();
		shadowOf(again).receiveResult(next(again), 2, chosen);
		// While offline, the upload fails first and then the send reports the network error.
		SchoolApiServer.offline = true;
		again.findViewById(R.id.mSendTextView).performClick();
		error(again, "图片上传失败,正在重新上传");
		error(again, "网络连接异常,请稍后再试");
		assertEquals(View.GONE, again.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		SchoolApiServer.offline = false;
		again.findViewById(R.id.mSendTextView).performClick();
		error(again, "发送成功");
		// The final send carries exactly the two picked photos, with no repeats from the failed
		// attempts.
		assertEquals(2, BasicDataSource.getOutbox(1, 1).get(0).getPhotos().split(",").length);
	}

	@Test
	public void outboxPagesTheTeachersNoticesAndOpensThem() throws Exception {
		// 21 notices fill pages 1 and 2 and start page 3.
		sendAsTeacher2(21, "assignment", "作业", "");
		login(TEACHER2, PASSWORD);
		String third = BasicDataSource.getOutbox(3, 10).get(0).getRemark();
		SendSuccessMessageActivity outbox = Robolectric.setupActivity(SendSuccessMessageActivity.class);
		ViewGroup list = rows(outbox, R.id.mMessageLinearLayout);
		waitFor(() -> list.getChildCount() == 10);
		assertEquals("作业20", text(list.getChildAt(0), R.id.mRemarkTextView));
		assertEquals("接收班级：一年级一班", text(list.getChildAt(0), R.id.mRecipientTextView));
		ScrollView scroll = (ScrollView) outbox.findViewById(R.id.mRefreshScrollView);
		View refresh = outbox.findViewById(R.id.mRefreshRelativeLayout);
		// while page 2 loads, a second pull up and a refresh are dropped
		for (int dy : new int[] { -600, -600, 600 }) {
			// Pull up from the bottom, pull down from the top.
			scroll.scrollTo(0, dy < 0 ? 100000 : 0);
			pull(refresh, dy);
		}
		waitFor(() -> list.getChildCount() == 20);
		// The dropped refresh leaves the newest notice first.
		assertEquals("作业20", text(list.getChildAt(0), R.id.mRemarkTextView));
		scroll.scrollTo(0, 100000);
		pull(refresh, -600);
		waitFor(() -> list.getChildCount() > 20);
		// Page 3 starts with the remark read before opening.
		assertEquals(third, text(list.getChildAt(20), R.id.mRemarkTextView));

		list.getChildAt(0).performClick();
		MessageInfoActivity info = open(MessageInfoActivity.class, next(outbox));
		View screen = info.getWindow().getDecorView();
		assertEquals("通知类型：作业", text(screen, R.id.mNofiTextView));
		assertEquals("李芳", text(screen, R.id.mTextView_01));
		assertEquals("作业20", text(screen, R.id.mRemarkTextView));
	}

	@Test
	public void adminSendsAnnouncementToChosenTeachers() throws Exception {
		login(TEACHER, PASSWORD);
		AdminSendNoticeActivity send = Robolectric.setupActivity(AdminSendNoticeActivity.class);
		// Drains the activities started during setup, so the later null check sees only what the
		// tap starts.
		while (next(send) != null) {
		}
		// Choosing teachers before a school is refused without opening a picker.
		send.findViewById(R.id.mStudentTextView).performClick();
		error(send, "请选择接收学校");
		assertEquals(null, next(send));
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "请选择接收学校");

		send.findViewById(R.id.mClassNameTextView).performClick();
		Intent request = next(send);
		SearchSchoolActivity schools = open(SearchSchoolActivity.class, request);
		ViewGroup schoolRows = rows(schools, R.id.mNewsLinearLayout);
		waitFor(() -> schoolRows.getChildCount() == 1);
		schoolRows.getChildAt(0).performClick();
		shadowOf(send).receiveResult(request, shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
		assertEquals("北京第一小学", text(send.getWindow().getDecorView(), R.id.mClassNameTextView));
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "请选择接收教师");

		send.findViewById(R.id.mStudentTextView).performClick();
		request = next(send);
		SearchTeacherActivity teachers = open(SearchTeacherActivity.class, request);
		ViewGroup teacherRows = rows(teachers, R.id.mNewsLinearLayout);
		waitFor(() -> teacherRows.getChildCount() == 2);
		// The all toggle selects both rows and changes its label. The second tap clears them, so
		// saving is refused.
		teachers.findViewById(R.id.mAllTextView).performClick();
		assertEquals(teachers.getString(R.string.user_42), text(teachers.getWindow().getDecorView(), R.id.mAllTextView));
		for (int i = 0; i < 2; i++) {
			assertEquals(View.VISIBLE, teacherRows.getChildAt(i).findViewById(R.id.mChooseImageView).getVisibility());
		}
		teachers.findViewById(R.id.mAllTextView).performClick();
		teachers.findViewById(R.id.mSaveTextView).performClick();
		error(teachers, "请选择接收教师");
		teacherRows.getChildAt(1).performClick();
		assertEquals("李芳", text(teacherRows.getChildAt(1), R.id.mClassNameTextView));
		View bound = teacherRows.getChildAt(1);
		// A pull-down refresh rebuilds the rows, and the second teacher must stay chosen.
		pull(teachers.findViewById(R.id.mRefreshRelativeLayout), 600);
		waitFor(() -> teacherRows.getChildCount() == 2 && teacherRows.getChildAt(1) != bound);
		assertEquals(View.VISIBLE, teacherRows.getChildAt(1).findViewById(R.id.mChooseImageView).getVisibility());
		teachers.findViewById(R.id.mSaveTextView).performClick();
		shadowOf(send).receiveResult(request, shadowOf(teachers).getResultCode(), shadowOf(teachers).getResultIntent());
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "请输入通知内容");
		type(send, R.id.mReamrkEditText, "周五下午\"全体教师\"开会。");
		// Choosing the school again clears the chosen teachers, so the send asks for them again.
		send.findViewById(R.id.mClassNameTextView).performClick();
		shadowOf(send).receiveResult(next(send), shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "请选择接收教师");
		send.findViewById(R.id.mStudentTextView).performClick();
		shadowOf(send).receiveResult(next(send), shadowOf(teachers).getResultCode(), shadowOf(teachers).getResultIntent());
		SchoolApiServer.offline = true;
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "网络连接异常,请稍后再试");
		SchoolApiServer.offline = false;
		String token = Basic.model.getAuthentication();
		// An expired authentication is answered as unauthorized, which the screen reports before
		// hiding its loading panel.
		Basic.model.setAuthentication("expired");
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "登录已失效，请重新登录");
		assertEquals(View.GONE, send.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		Basic.model.setAuthentication(token);
		send.findViewById(R.id.mSendTextView).performClick();
		error(send, "发送成功");

		freshProcess();
		login(TEACHER2, PASSWORD);
		InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
		ViewGroup list = rows(inbox, R.id.mMessageLinearLayout);
		waitFor(() -> list.getChildCount() > 0);
		assertEquals("周五下午\"全体教师\"开会。", text(list.getChildAt(0), R.id.mRemarkTextView));
		list.getChildAt(0).performClick();
		View detail = open(MessageInfoActivity.class, next(inbox)).getWindow().getDecorView();
		// Announcements arrive with the public type label.
		assertEquals("通知类型：公共", text(detail, R.id.mNofiTextView));
		freshProcess();
		login(TEACHER, PASSWORD);
		// The sending admin was not chosen as a recipient, so the announcement must not appear in
		// its own inbox.
		for (ListItemModel model : BasicDataSource.getInbox(1, 100, "announcement")) {
			assertFalse(model.getRemark().equals("周五下午\"全体教师\"开会。"));
		}
	}

	/**
	 * Looks up a notice's unread flag in the first 100 inbox rows. It returns an empty string when
	 * the notice is absent or the request throws, so waitFor can keep polling.
	 */
	static String unread(String id) {
		try {
			for (ListItemModel model : BasicDataSource.getInbox(1, 100, "")) {
				if (model.getId().equals(id)) {
					return model.getUnread();
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
}
