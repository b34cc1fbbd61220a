/*
 * Drives LoginActivity against the server that ServerTestSupport starts before each test. The
 * first test saves an account through Preferences. It expects the fields to be filled from that
 * account, while the raw preference never holds the plain password. The other tests type
 * credentials through enter() and click login. They then poll with ServerTestSupport.waitFor for
 * the asynchronous answer: a toast, the check-code row, or a started HomeActivity with the static
 * LoginActivity.mBarInfo filled.
 */
package com.lanbelia.taojianghu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.lanbelia.taojianghu.preference.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() {
		ServerTestSupport.start();
	}

	@Test
	public void loginFillsTheSavedAccountAndRefusesEmptyFields() {
		Preferences preferences = Preferences.getInstance(RuntimeEnvironment.getApplication());
		preferences.saveUsername("zhangsan");
		preferences.savePassword("123456");
		// Reads the default shared preferences directly, so the check holds whatever form
		// Preferences stores the password in: the stored string must not contain the plain text.
		String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("password", "");
		assertFalse(stored, stored.contains("123456"));
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		EditText name = activity.findViewById(R.id.login_username);
		EditText password = activity.findViewById(R.id.login_password);
		assertEquals("zhangsan", name.getText().toString());
		assertEquals("123456", password.getText().toString());

		// A lone space counts as an empty account, so the field is trimmed before it is checked;
		// the click must stop at the first missing field.
		name.setText(" ");
		activity.findViewById(R.id.login).performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		name.setText("zhangsan");
		password.setText("");
		activity.findViewById(R.id.login).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// Neither refused click may start another activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void loginWithAWrongPasswordShowsTheMessageAndAfterThreeAsksForTheCheckCode() {
		LoginActivity activity = enter("zhangsan", "654321");
		View checkCode = activity.findViewById(R.id.check_code_container);
		// Each pass expects the check-code row still hidden before its click, so the row stays
		// hidden after the first and second wrong passwords.
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, checkCode.getVisibility());
			// Resetting the toast count lets the wait tell this click's answer apart from the
			// previous pass's toast.
			ShadowToast.reset();
			activity.findViewById(R.id.login).performClick();
			ServerTestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0);
			assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		}
		// The third refusal fetches the check-code picture from the stand-in.
		ServerTestSupport.waitFor(() -> checkCode.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.check_code_pic).getVisibility());

		// With the check-code row showing but left empty, the click is refused locally: exactly
		// one toast, and no server answer adds a second.
		ShadowToast.reset();
		activity.findViewById(R.id.login).performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void loginWithTheRightPasswordFetchesTheBarInfoAndOpensHome() {
		// mBarInfo is static and outlives a test, so it is cleared to prove that this login fills
		// it.
		LoginActivity.mBarInfo = null;
		LoginActivity activity = enter("zhangsan", "123456");
		activity.findViewById(R.id.login).performClick();
		// peek leaves the intent queued, so the following getNextStartedActivity can still read
		// it.
		ServerTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The seed holds one pending invitation and one unread message for zhangsan.
		assertEquals(1, LoginActivity.mBarInfo.friend);
		assertEquals(1, LoginActivity.mBarInfo.message);
	}

	private static LoginActivity enter(String name, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.login_username)).setText(name);
		((EditText) activity.findViewById(R.id.login_password)).setText(password);
		return activity;
	}
}
