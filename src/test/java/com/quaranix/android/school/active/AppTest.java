/*
 * Base for the Robolectric journey tests. @Before starts SchoolApiServer and resets Basic's
 * statics, and the helpers type, tap, pull and log in as a user would. Results reach the main
 * looper from worker threads, and Robolectric runs that looper only when told to, so every wait
 * goes through waitFor.
 */
package com.quaranix.android.school.active;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaranix.android.school.data.Basic;
import com.quaranix.android.school.model.UserModel;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import api.SchoolApiServer;

/** Runs the app on Robolectric against the API stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Login names used across the tests, all sharing PASSWORD.
	 */
	static final String TEACHER = "13800000001", TEACHER2 = "13800000002", GUARDIAN = "13800000003",
			PASSWORD = "123456";

	@Before
	public void freshProcess() throws Exception {
		SchoolApiServer.start();
		// A test that goes offline may stop before switching back, so each test starts online.
		SchoolApiServer.offline = false;
		// Basic's statics as a new process has them
		Basic.model = new UserModel();
		Basic.AUTOLOGIN = false;
		Basic.isConnection = true;
		Basic.msg = "";
		Basic.ConversationName = "";
		Basic.ConversationID = "";
	}

	/** Lets worker threads answer and the main looper's clock run with them, until done. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 25 ms, about five seconds in all. Each round also advances the
		// looper clock by 25 ms, so delayed posts come due.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		// Rechecks after the loop, so success on the last round still passes.
		assertTrue("timed out", done.getAsBoolean());
	}

	static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.setText(text);
		edit.requestFocus();
		shadowOf(activity).setCurrentFocus(edit);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits until the error bar shows this text. */
	static void error(Activity activity, String msg) throws InterruptedException {
		waitFor(() -> text(activity.getWindow().getDecorView(), R.id.mErrorMsgTextView).equals(msg));
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Drags the content of a pull-to-refresh layout by dy pixels, as a finger would. */
	static void pull(View layout, int dy) {
		long t = android.os.SystemClock.uptimeMillis();
		// Starts at y 300 and moves in ten equal steps. The layout halves each step, so a dy of
		// 600 shifts the content 300 pixels.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		for (int step = 1; step <= 10; step++) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 300 + dy * step / 10, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 300 + dy, 0));
	}

	/** Logs in and opens the main screen at this tab. */
	static MainFragmentTabActivity tab(String mobile, int index) throws Exception {
		login(mobile, PASSWORD);
		// The login screen has finished, so the main screen opens on the session it left in Basic.
		MainFragmentTabActivity main = Robolectric.setupActivity(MainFragmentTabActivity.class);
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		// Runs the tab switch's fragment transaction so that the tab's views exist on return.
		shadowOf(main.getMainLooper()).idle();
		return main;
	}

	/** Logs in through the login screen and returns it once it has opened the main screen. */
	static LoginActivity login(String mobile, String password) throws InterruptedException {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.mLoginNameEditText, mobile);
		type(login, R.id.mLoginPwdEditText, password);
		login.findViewById(R.id.mLoginButton).performClick();
		// The login screen finishing itself is taken as success.
		waitFor(login::isFinishing);
		return login;
	}
}
