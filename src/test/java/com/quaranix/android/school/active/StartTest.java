package com.quaranix.android.school.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithoutSavedLoginOpensLoginScreen() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertNotNull(login.findViewById(R.id.mLoginNameEditText));
		assertNotNull(login.findViewById(R.id.mLoginPwdEditText));
		assertEquals(View.VISIBLE, login.findViewById(R.id.mLoginButton).getVisibility());
		login.findViewById(R.id.mRemberPwdTextView).performClick();
		assertEquals(RemberPwdActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void everyResourceHasItsIdFromR() throws Exception {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		String pub = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
		Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x(\\w+)\"").matcher(pub);
		int count = 0;
		while (m.find()) {
			int id = (int) Long.parseLong(m.group(3), 16);
			assertEquals(m.group(1), resources.getResourceTypeName(id));
			assertEquals(m.group(2), resources.getResourceEntryName(id));
			count++;
		}
		assertEquals(true, count > 0);
	}

	@Test
	public void loginChecksShowTheirMessageWithoutRequest() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		String[][] cases = { { "", "123456", "user_08" }, { "13800000001", "", "user_09" },
				{ "1380000", "123456", "user_10" } };
		for (String[] c : cases) {
			((EditText) login.findViewById(R.id.mLoginNameEditText)).setText(c[0]);
			((EditText) login.findViewById(R.id.mLoginPwdEditText)).setText(c[1]);
			login.findViewById(R.id.mLoginButton).performClick();
			int string = login.getResources().getIdentifier(c[2], "string", login.getPackageName());
			assertEquals(login.getString(string),
					((TextView) login.findViewById(R.id.mErrorMsgTextView)).getText().toString());
			assertEquals(View.VISIBLE, login.findViewById(R.id.mPromptMessageRelativeLayout).getVisibility());
			assertEquals(View.GONE, login.findViewById(R.id.mPromptMessageLoadingRelativeLayout).getVisibility());
			assertEquals(null, login.thread);
		}
	}
}
