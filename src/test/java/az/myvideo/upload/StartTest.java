package az.myvideo.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppRunner.class)
public class StartTest {

	@Test
	public void launchIntentShowsTheSignInForm() throws Exception {
		Activity activity = StartApp.launch(null);

		assertTrue(activity.getApplication() instanceof A);
		assertSame(activity.getApplicationContext(), A.context);
		assertTrue(activity instanceof LoginActivity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lyLoginForm).getVisibility());
		assertTrue(activity.findViewById(R.id.btLogin).isEnabled());
		assertTrue(activity.findViewById(R.id.etEmain).hasFocus());
	}

	@Test
	public void withoutNetworkTheAlertFinishesTheActivity() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		Activity activity = StartApp.launch(null);

		assertEquals(A.context.getString(R.string.alert_internet_connection), AppTestBase.alertText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}
}
