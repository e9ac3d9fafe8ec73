/*
 * Robolectric tests cover the discover, school and class flows against SchoolApiServer. They check
 * the school lists grouped by initial letter with search filtering, following and unfollowing a
 * school with paged news, class members opening a chat through the RongIM stubs, and how push
 * events rewire the IM listener and reach the Getui receiver. The tests use shown() to read a list
 * as header letters and names in order. Login and server state persist through static fields, so
 * the order of steps within each test matters.
 */
package com.quaranix.android.school.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.igexin.sdk.PushConsts;
import com.igexin.sdk.PushManager;
import com.quaranix.android.school.data.Basic;

import io.rong.imkit.RongIM;
import io.rong.notification.PushNotificationMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import api.SchoolApiServer;

public class SchoolJobsTest extends AppTest {

	/** The letters whose header shows, then the school names, as the list shows them. */
	static List<String> shown(Activity screen) {
		List<String> shown = new ArrayList<>();
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.mLinearLayout);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Header rows count only when visible, so a hidden header is skipped while every
			// non-header row adds its school name. Three schools with different initials give six
			// entries.
			if (row.getId() == R.id.mTopNameTextView && row.getVisibility() == View.VISIBLE) {
				shown.add(((android.widget.TextView) row).getText().toString());
			} else if (row.getId() != R.id.mTopNameTextView) {
				shown.add(text(row, R.id.mSchoolNameTextView));
			}
		}
		return shown;
	}

	@Test
	public void discoverTabOpensFollowedAndAllSchools() throws Exception {
		MainFragmentTabActivity main = tab(GUARDIAN, 1);
		main.findViewById(R.id.mSearchLinearLayout).performClick();
		assertEquals(MyNumberActivity.class.getName(), next(main).getComponent().getClassName());
		main.findViewById(R.id.mSearchButton).performClick();
		assertEquals(RecommendActivity.class.getName(), next(main).getComponent().getClassName());
	}

	@Test
	public void allSchoolsAreGroupedByInitialAndFiltered() throws Exception {
		login(GUARDIAN, PASSWORD);
		RecommendActivity all = Robolectric.setupActivity(RecommendActivity.class);
		waitFor(() -> shown(all).size() == 6);
		assertEquals(List.of("B", "北京第一小学", "G", "Green Valley School", "Y", "阳光中学"), shown(all));
		// Typing "Green" filters the list in place, leaving one header and one school.
		type(all, R.id.mSearchEditText, "Green");
		assertEquals(List.of("G", "Green Valley School"), shown(all));
		ViewGroup list = (ViewGroup) all.findViewById(R.id.mLinearLayout);
		// Every remaining non-header row is clicked; after the filter that is only one school, so
		// the next Intent carries its id s2.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getId() != R.id.mTopNameTextView) {
				list.getChildAt(i).findViewById(R.id.mNumRelativeLayout).performClick();
			}
		}
		assertEquals("s2", next(all).getStringExtra("id"));
	}

	@Test
	public void schoolPageFollowsShowsNewsAndUnfollows() throws Exception {
		login(GUARDIAN, PASSWORD);
		// The page is opened while offline, so the first load fails with the network message.
		// Clicking the add button once back online brings the school's details in.
		SchoolApiServer.offline = true;
		AttentionActivity page = open(AttentionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AttentionActivity.class).putExtra("id", "s2"));
		View screen = page.getWindow().getDecorView();
		error(page, "网络连接异常,请稍后再试");
		SchoolApiServer.offline = false;
		page.findViewById(R.id.mAddButton).performClick();
		waitFor(() -> text(screen, R.id.mNameTextView).equals("Green Valley School"));
		assertEquals("20001", text(screen, R.id.mNumberTextView));
		assertEquals("An international school with small classes.", text(screen, R.id.mRemarkTextView));
		// Before following, the button reads "关 注"; after following it reads "进 入" and an
		// "action.refresh" broadcast has been sent.
		assertEquals("关 注", text(screen, R.id.mAddButton));
		ImageView picture = (ImageView) page.findViewById(R.id.mPhotoImageView);
		waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() == -1);

		page.findViewById(R.id.mAddButton).performClick();
		error(page, "关注成功");
		assertEquals("进 入", text(screen, R.id.mAddButton));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "action.refresh".equals(i.getAction())));

		// Once the school is followed, the same button opens its news list.
		page.findViewById(R.id.mAddButton).performClick();
		NewsActivity news = open(NewsActivity.class, next(page));
		assertEquals("Green Valley School", text(news.getWindow().getDecorView(), R.id.mNameTextView));
		ViewGroup items = (ViewGroup) news.findViewById(R.id.mNewsLinearLayout);
		waitFor(() -> items.getChildCount() == 2);
		assertEquals("Campus news 5", text(items.getChildAt(0), R.id.mTitleName));
		assertEquals("2015-06-05 08:30:00", text(items.getChildAt(0), R.id.mTimeTextView));
		((ScrollView) news.findViewById(R.id.mRefreshScrollView)).scrollTo(0, 100000);
		pull(news.findViewById(R.id.mRefreshRelativeLayout), -600);
		waitFor(() -> items.getChildCount() == 3);
		((ScrollView) news.findViewById(R.id.mRefreshScrollView)).scrollTo(0, 0);
		pull(news.findViewById(R.id.mRefreshRelativeLayout), 600);
		waitFor(() -> items.getChildCount() == 2);
		((ScrollView) news.findViewById(R.id.mRefreshScrollView)).scrollTo(0, 100000);
		pull(news.findViewById(R.id.mRefreshRelativeLayout), -600);
		waitFor(() -> items.getChildCount() == 3);
		// The second row is "Campus news 4", so the news runs newest first, and its row opens the
		// article in WebViewActivity.
		items.getChildAt(1).findViewById(R.id.mChildRelativeLayout).performClick();
		Intent article = next(news);
		assertEquals(WebViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("Campus news 4", article.getStringExtra("title"));
		assertTrue(article.getStringExtra("url").endsWith("/files/news4.html"));

		// Unfollowing goes through the more menu, then the cancel entry, then the confirm layout.
		// It ends with a toast and the page finishing.
		page.findViewById(R.id.mMoreTextView).performClick();
		page.findViewById(R.id.mCencalAddTextView).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.mLoginRelativeLayout).getVisibility());
		page.findViewById(R.id.mSureTextView).performClick();
		error(page, "已取消关注");
		waitFor(page::isFinishing);
	}

	@Test
	public void followedSchoolsReloadWhenFollowingChanges() throws Exception {
		login(GUARDIAN, PASSWORD);
		MyNumberActivity mine = Robolectric.setupActivity(MyNumberActivity.class);
		waitFor(() -> shown(mine).equals(List.of("B", "北京第一小学")));
		mine.findViewById(R.id.mNumRelativeLayout).performClick();
		assertEquals(RecommendActivity.class.getName(), next(mine).getComponent().getClassName());

		// The school page is opened on top, and the list on the still-open followed-schools screen
		// must pick up the new follow without any action on it.
		AttentionActivity page = open(AttentionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AttentionActivity.class).putExtra("id", "s3"));
		waitFor(() -> text(page.getWindow().getDecorView(), R.id.mAddButton).equals("关 注"));
		page.findViewById(R.id.mAddButton).performClick();
		waitFor(() -> shown(mine).equals(List.of("B", "北京第一小学", "Y", "阳光中学")));
		type(mine, R.id.mSearchEditText, "阳光");
		assertEquals(List.of("Y", "阳光中学"), shown(mine));
		page.findViewById(R.id.mMoreTextView).performClick();
		page.findViewById(R.id.mCencalAddTextView).performClick();
		page.findViewById(R.id.mSureTextView).performClick();
		// After the unfollow, clearing the filter must show only the first school again.
		type(mine, R.id.mSearchEditText, "");
		waitFor(() -> shown(mine).equals(List.of("B", "北京第一小学")));
	}

	@Test
	public void classTabOpensMembersAndChatsWithThem() throws Exception {
		MainFragmentTabActivity main = tab(GUARDIAN, 2);
		ViewGroup classes = (ViewGroup) main.findViewById(R.id.mNewsLinearLayout);
		waitFor(() -> classes.getChildCount() == 2);
		assertEquals("一年级一班", text(classes.getChildAt(0), R.id.mClassNameTextView));
		assertEquals("北京第一小学", text(classes.getChildAt(0), R.id.mSchoolNameTextView));
		// Pull-to-refresh shows the loading overlay until the reload ends. The list must still
		// have two rows afterwards, so nothing is appended twice.
		pull(main.findViewById(R.id.mRefreshRelativeLayout), 600);
		assertEquals(View.VISIBLE, main.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		waitFor(() -> main.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility() == View.GONE);
		assertEquals(2, classes.getChildCount());

		classes.getChildAt(0).performClick();
		SchoolMembersActivity members = open(SchoolMembersActivity.class, next(main));
		assertEquals("一年级一班", text(members.getWindow().getDecorView(), R.id.mTitleNameTextView));
		ViewGroup rows = (ViewGroup) members.findViewById(R.id.mNewsLinearLayout);
		waitFor(() -> rows.getChildCount() == 3);
		// The expected role icons follow the row order, one resource per member.
		int[] roles = { R.drawable.member_label2, R.drawable.teacher, R.drawable.member_label1 };
		for (int i = 0; i < 3; i++) {
			ImageView role = (ImageView) rows.getChildAt(i).findViewById(R.id.mRoleImageView);
			assertEquals(roles[i], shadowOf(role.getDrawable()).getCreatedFromResId());
		}
		assertEquals("李芳", text(rows.getChildAt(1), R.id.mSchoolNameTextView));
		// The RongIM user info provider must resolve u1 both before and after the row click.
		assertEquals("u1", RongIM.userInfoProvider.getUserInfo("u1").getUserId());
		rows.getChildAt(1).performClick();
		assertEquals("u1", RongIM.userInfoProvider.getUserInfo("u1").getUserId());
		Intent chat = next(members);
		assertEquals(Uri.parse("rong://com.quaranix.android.school.active/conversation/private?targetId=u2&title="),
				chat.getData());
		Intent resolved = new Intent(chat).setComponent(chat.resolveActivity(members.getPackageManager()));
		assertEquals(ConversationActivity.class.getName(), resolved.getComponent().getClassName());
		ConversationActivity conversation = open(ConversationActivity.class, resolved);
		assertEquals("与李芳聊天中", text(conversation.getWindow().getDecorView(), R.id.mTitleTextView));

		// After freshProcess(), with only Basic.ConversationID set, the conversation screen must
		// still show the member's name in its title.
		freshProcess();
		Basic.ConversationID = "u2";
		conversation = open(ConversationActivity.class, resolved);
		assertEquals("与李芳聊天中", text(conversation.getWindow().getDecorView(), R.id.mTitleTextView));
	}

	@Test
	public void conversationListOpensThroughItsRongIntent() {
		Intent list = new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.quaranix.android.school.active/conversationlist"));
		Context app = RuntimeEnvironment.getApplication();
		// The conversation-list URI must resolve to ConversationListActivity through the manifest
		// before the activity is opened with an explicit class name.
		assertEquals(ConversationListActivity.class.getName(), list.resolveActivity(app.getPackageManager()).getClassName());
		open(ConversationListActivity.class, list.setClassName(app, ConversationListActivity.class.getName()));
	}

	@Test
	public void imEventsReachTheAppsListeners() throws Exception {
		ShadowLog.clear();
		tab(GUARDIAN, 0);
		// Opening the main tab logs in, connects the IM client, installs MyReceiveMessageListener
		// and logs the success message under the tag "mlog".
		waitFor(() -> RongIM.receiveMessageListener instanceof MyReceiveMessageListener);
		assertTrue(ShadowLog.getLogsForTag("mlog").stream().anyMatch(l -> l.msg.equals("连接成功")));
		Basic.isConnection = true;
		ShadowLog.clear();
		RongIM.receiveMessageListener = null;
		// With isConnection true and the listener cleared, a push sets ConversationID to the
		// sender, clears isConnection, and the listener is later installed again.
		RongIM.receivePushMessageListener.onReceivePushMessage(new PushNotificationMessage("u1", "你好"));
		assertEquals("u1", Basic.ConversationID);
		assertFalse(Basic.isConnection);
		waitFor(() -> RongIM.receiveMessageListener instanceof MyReceiveMessageListener);
		RongIM.receiveMessageListener = null;
		// A second push, arriving while isConnection is already false, updates ConversationID but
		// leaves the listener null even after the main looper idles.
		RongIM.receivePushMessageListener.onReceivePushMessage(new PushNotificationMessage("u2", "在吗"));
		shadowOf(RuntimeEnvironment.getApplication().getMainLooper()).idle();
		assertEquals("u2", Basic.ConversationID);
		assertEquals(null, RongIM.receiveMessageListener);
	}

	@Test
	public void pushMessagesNotifyAndClientIdIsRegistered() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Bundle message = new Bundle();
		// A message broadcast with the payload "update" must post a notification whose content
		// Intent opens UpdataActivity. It must also record feedback for this task and message id
		// with PushManager.
		message.putInt("action", PushConsts.GET_MSG_DATA);
		message.putString("taskid", "task1");
		message.putString("messageid", "msg1");
		message.putByteArray("payload", "update".getBytes());
		app.sendBroadcast(new Intent("com.igexin.sdk.action.com.quaranix.android.school.active").putExtras(message));
		shadowOf(app.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("版本更新", notification.tickerText);
		assertEquals(UpdataActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(PushManager.getInstance().feedback.contains("task1/msg1/90001"));

		// The client id broadcast is sent after login, and the server must then list "cid-123"
		// under the logged-in guardian's record u3.
		login(GUARDIAN, PASSWORD);
		Bundle client = new Bundle();
		client.putInt("action", PushConsts.GET_CLIENTID);
		client.putString("clientid", "cid-123");
		app.sendBroadcast(new Intent("com.igexin.sdk.action.com.quaranix.android.school.active").putExtras(client));
		waitFor(() -> SchoolApiServer.users.get("u3").clients.contains("cid-123"));
	}
}
