package az.myvideo.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class SignInTest extends AppTestBase {

	@Test
	public void typedSignInOpensChooseFileAndStoresTheCredentials() throws Exception {
		Activity login = StartApp.launch(null);
		typeAndLogIn(login, " " + NAME + " ", PASSWORD);

		assertEquals(ChooseFileActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(NAME, A.getUserName());
		assertEquals(PASSWORD, A.getUserPass());
		assertTrue(A.getSessionKey().matches("[0-9a-f]{32}"));
		assertTrue(H.serverTimeAtStart != null);
	}

	@Test
	public void refusedSignInShowsTheAlertAndEnablesLoginAgain() throws Exception {
		Activity login = StartApp.launch(null);
		typeAndLogIn(login, NAME, "wrong");

		waitFor(() -> alertText() != null);
		assertEquals(A.context.getString(R.string.alert_could_not_login), alertText());
		assertTrue(login.findViewById(R.id.btLogin).isEnabled());
		assertFalse(A.getCurrentUser().isLogedIn());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyFieldsShowTheirErrorsAndSendNothing() throws Exception {
		Activity login = StartApp.launch(null);
		typeAndLogIn(login, "  ", "");

		assertEquals("Email is required!", ((EditText) login.findViewById(R.id.etEmain)).getError().toString());
		assertEquals("Password is required!", ((EditText) login.findViewById(R.id.etPassword)).getError().toString());
		assertNull(A.getCurrentUser());
		assertTrue(login.findViewById(R.id.btLogin).isEnabled());
	}

	@Test
	public void nextStartSignsInWithTheStoredCredentials() throws Exception {
		A.updateUserData(NAME, PASSWORD);
		Activity login = StartApp.launch(null);

		assertFalse(login.findViewById(R.id.btLogin).isEnabled());
		assertEquals(ChooseFileActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertTrue(A.getCurrentUser().isLogedIn());
	}

	@Test
	public void aboutShowsItsAlertAndLogoutForgetsTheCredentials() throws Exception {
		Activity choose = signedIn();

		shadowOf(choose).clickMenuItem(R.id.action_about);
		assertEquals(A.context.getString(R.string.alert_about), alertText());

		shadowOf(choose).clickMenuItem(R.id.action_logout);
		Intent next = nextStarted(choose);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", A.getUserName());
		assertEquals("", A.getUserPass());
		assertNull(A.getCurrentUser());

		Activity login = StartApp.launch(next);
		assertTrue(login.findViewById(R.id.btLogin).isEnabled());
		Menu menu = new RoboMenu(login);
		login.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_about).isVisible());
		assertFalse(menu.findItem(R.id.action_logout).isVisible());
	}

	@Test
	public void badRepliesAreRetriedThenTryAgainOrExitIsOffered() throws Exception {
		AtomicInteger posts = new AtomicInteger();
		serve(exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				posts.incrementAndGet();
			}
			return "<html>busy</html>";
		});
		Activity login = StartApp.launch(null);
		typeAndLogIn(login, NAME, PASSWORD);

		waitFor(() -> errorDialog() != null);
		AlertDialog first = errorDialog();
		assertTrue(shadowOf(first).getMessage().toString().endsWith("JSONException"));
		int before = posts.get();

		// Try again runs it again: one attempt and five retries, then the dialog once more
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> errorDialog() != null && errorDialog() != first);
		assertEquals(before + 6, posts.get());

		// Exit ends the waiting task without another attempt
		errorDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(login.isFinishing());
		waitFor(() -> login.findViewById(R.id.btLogin).isEnabled());
		assertEquals(before + 6, posts.get());
	}

	/** H's Try again / Exit dialog while it shows. */
	private static AlertDialog errorDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && A.context.getString(R.string.error_title)
				.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
	}
}
