/*
 * Journey tests for signing in and out. They cover restoring a saved login through the welcome
 * screen, server messages on login, the SMS password reset, the main tab bar, and clearing the
 * token on an unauthorized reply. freshProcess is also called mid-test to mimic a restart, while
 * SharedPreferences survive it.
 */
package com.quaranix.android.school.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.data.BasicDataSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadows.ShadowLooper;

import api.SchoolApiServer;

public class LoginJobsTest extends AppTest {

	@Test
	public void savedLoginReopensMainTabsUntilLogout() throws Exception {
		login(GUARDIAN, PASSWORD);
		// Basic is reset but the USERINFO preferences written by the login remain, so the welcome
		// screen can only find the session there.
		freshProcess();
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(MainFragmentTabActivity.class.getName(), next(welcome).getComponent().getClassName());
		assertEquals("张伟", Basic.model.getRealname());

		MainFragmentTabActivity main = Robolectric.setupActivity(MainFragmentTabActivity.class);
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		waitFor(() -> main.findViewById(R.id.mLoginOutRelativeLayout) != null);
		main.findViewById(R.id.mLoginOutRelativeLayout).performClick();
		// Logging out finishes the main screen at once and turns AUTOLOGIN off, so the next cold
		// start goes to the login screen.
		assertTrue(main.isFinishing());
		assertFalse(main.getSharedPreferences("USERINFO", 0).getBoolean("AUTOLOGIN", true));
		assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
		freshProcess();
		welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(LoginActivity.class.getName(), next(welcome).getComponent().getClassName());
	}

	/** Taps login and waits, with the main looper held, until the login reply is in. */
	static void answered(LoginActivity login) throws InterruptedException {
		ShadowLog.clear();
		login.findViewById(R.id.mLoginButton).performClick();
		// The login reply's JSON carries a value field. Seeing it in the log means the reply has
		// arrived while its main-thread handling is still queued, so the test can alter the server
		// before the app acts on it.
		while (ShadowLog.getLogs().stream().noneMatch(item -> item.msg.contains("\"value\""))) {
			Thread.sleep(10);
		}
	}

	@Test
	public void loginShowsServerMsgOrSavesSessionAndConnectsIm() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.mLoginNameEditText, GUARDIAN);
		type(login, R.id.mLoginPwdEditText, "wrong1");
		login.findViewById(R.id.mLoginButton).performClick();
		error(login, "用户名或密码错误");
		assertEquals("", Basic.model.getAuthentication());
		// the user-info request after the login is refused, then finds no network
		type(login, R.id.mLoginPwdEditText, PASSWORD);
		answered(login);
		// Copies the users so that the account can be put back after the refusal is checked.
		java.util.Map<String, SchoolApiServer.User> users = new java.util.LinkedHashMap<>(SchoolApiServer.users);
		SchoolApiServer.users.remove("u3");
		error(login, "登录已失效，请重新登录");
		// Each failure path must also hide the loading panel.
		assertEquals(View.GONE, login.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		// Restoring the map in place keeps the server working on the same map object.
		SchoolApiServer.users.clear();
		SchoolApiServer.users.putAll(users);
		answered(login);
		SchoolApiServer.offline = true;
		error(login, "网络连接异常,请稍后再试");
		assertEquals(View.GONE, login.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
		SchoolApiServer.offline = false;

		login = login(GUARDIAN, PASSWORD);
		assertEquals(MainFragmentTabActivity.class.getName(), next(login).getComponent().getClassName());
		SharedPreferences prefs = login.getSharedPreferences("USERINFO", 0);
		// The saved Authentication must match the in-memory session, and the password must not be
		// stored at all.
		assertTrue(prefs.getBoolean("AUTOLOGIN", false));
		assertEquals(Basic.model.getAuthentication(), prefs.getString("Authentication", ""));
		assertEquals("张伟", prefs.getString("REALNAME", ""));
		// The token is expected to begin with the account's id, u3 here. Opening the main screen
		// later saves that id as tagid asynchronously, hence the polling below.
		assertTrue(prefs.getString("TOKEN", "").startsWith("u3:"));
		assertFalse(prefs.getBoolean("ISTEACHER", true));
		assertFalse(prefs.contains("USERPWD"));

		Robolectric.setupActivity(MainFragmentTabActivity.class);
		waitFor(() -> prefs.getString("tagid", "").equals("u3"));
	}

	@Test
	public void forgotPasswordResetsItWithTheSmsCode() throws Exception {
		String mobile = "13800000004";
		RemberPwdActivity reset = Robolectric.setupActivity(RemberPwdActivity.class);
		shadowOf(reset).setCurrentFocus(null);
		// Submitting with nothing filled in reports the SMS code first. Asking for a code with a
		// seven-digit number then reports the number.
		reset.findViewById(R.id.mLoginButton).performClick();
		error(reset, "请输入正确的短信验证码");
		((TextView) reset.findViewById(R.id.mOldPwdEditText)).setText("1380000");
		reset.findViewById(R.id.mSendCodeTextView).performClick();
		error(reset, "请输入正确的手机号");

		type(reset, R.id.mOldPwdEditText, mobile);
		reset.findViewById(R.id.mSendCodeTextView).performClick();
		error(reset, "验证码已发送");
		// One second of looper time ticks the countdown once, and the label it shows then is
		// checked.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("60秒后,重新发送", text(reset.getWindow().getDecorView(), R.id.mSendCodeTextView));

		// The code issued for this number is read straight from the server's map.
		type(reset, R.id.mNewPwdEditText, SchoolApiServer.smsCodes.get(mobile));
		type(reset, R.id.mConfirmNewPwdPwdEditText, "654321");
		reset.findViewById(R.id.mLoginButton).performClick();
		error(reset, "密码设置成功");

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.mLoginNameEditText, mobile);
		type(login, R.id.mLoginPwdEditText, PASSWORD);
		login.findViewById(R.id.mLoginButton).performClick();
		// The old password no longer works, and the new one does.
		error(login, "用户名或密码错误");
		login(mobile, "654321");
		// Changes the password back through the data layer, using the session from the new login.
		BasicDataSource.ModfiyPwd("654321", PASSWORD);
	}

	@Test
	public void mainTabsHighlightTheirTabAndBackDisconnects() throws Exception {
		login(TEACHER, PASSWORD);
		MainFragmentTabActivity main = Robolectric.setupActivity(MainFragmentTabActivity.class);
		FragmentTabHost host = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		Class<?>[] fragments = { IndexActivity.class, SearchActivity.class, ClassActivity.class, MyActivity.class };
		int[] selected = { R.drawable.main_under_icon1_s, R.drawable.main_under_icon2_s,
				R.drawable.main_under_icon3_s, R.drawable.main_under_icon4_s };
		// Robolectric's TabHost shadow adds each tab's indicator to the TabHost; the framework adds it to
		// the TabWidget, where the screen looks for it.
		for (String label : new String[] { "首页", "发现", "班级", "我" }) {
			View indicator = ((ShadowTabSpec) Shadow.extract(shadowOf(host).getSpecByTag(label))).getIndicatorAsView();
			host.removeView(indicator);
			host.getTabWidget().addView(indicator);
		}
		for (int i = 0; i < 4; i++) {
			host.setCurrentTab(i);
			shadowOf(main.getMainLooper()).idle();
			// Each tab must host its own fragment class, found by the current tab's tag.
			assertEquals(fragments[i], main.getSupportFragmentManager()
					.findFragmentByTag(host.getCurrentTabTag()).getClass());
			for (int j = 0; j < 4; j++) {
				TextView label = (TextView) host.getTabWidget().getChildAt(j).findViewById(R.id.mTextView);
				// The selected label has one colour and every other label another.
				assertEquals(i == j ? 0xffffA000 : 0xffA6AAAD, label.getCurrentTextColor());
			}
			ImageView icon = (ImageView) host.getTabWidget().getChildAt(i).findViewById(R.id.mImageView);
			// The selected tab's icon must come from its _s drawable.
			assertEquals(selected[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		ShadowLog.clear();
		main.onBackPressed();
		shadowOf(main.getMainLooper()).idle();
		// Back keeps isConnection true, goes to the home screen, and logs a disconnect on the mlog
		// tag.
		assertTrue(Basic.isConnection);
		assertTrue(next(main).hasCategory(Intent.CATEGORY_HOME));
		assertTrue(ShadowLog.getLogsForTag("mlog").stream().anyMatch(l -> l.msg.equals("断开连接")));

		freshProcess();
		MainFragmentTabActivity noLogin = Robolectric.setupActivity(MainFragmentTabActivity.class);
		// Without a session the main screen finishes itself and opens the login screen.
		assertTrue(noLogin.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(noLogin).getComponent().getClassName());
	}

	@Test
	public void unauthorizedAnswerClearsTheImToken() {
		// An authentication the server refuses makes getUserInfo answer Unauthorized true and
		// empty the model's token.
		Basic.model.setAuthentication("not-a-token");
		Basic.model.setToken("u3:abc");
		assertTrue(BasicDataSource.getUserInfo().contains("\"Unauthorized\":\"true\""));
		assertEquals("", Basic.model.getToken());
	}
}
