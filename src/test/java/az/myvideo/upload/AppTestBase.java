package az.myvideo.upload;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import portal.Portal;

/** Starts the portal stand-in on A's hosts (stubs/hosts) and clears the app's process state. */
@RunWith(AppRunner.class)
public abstract class AppTestBase {

	static final String NAME = "alice@example.org";
	static final String PASSWORD = "secret";
	Portal portal;
	HttpServer[] ownServers = {};

	/** What the test's own server answers to a request. */
	interface Reply {
		String to(HttpExchange exchange) throws IOException;
	}

	@Before
	public void startPortal() throws Exception {
		// a new process would start with these empty
		A.setUser(null);
		A.resetVideoPath();
		A.resetVideoId();
		Field dialog = H.class.getDeclaredField("_bufferingDialog");
		dialog.setAccessible(true);
		dialog.set(null, null);
		portal = new Portal(80, 443, NAME + ":" + PASSWORD);
		portal.start();
	}

	@After
	public void stopPortal() {
		portal.stop();
		for (HttpServer server : ownServers) {
			server.stop(0);
		}
	}

	/** Stops the stand-in and answers A's hosts, on http and https, with the test's own small server. */
	void serve(Reply reply) throws Exception {
		portal.stop();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		ownServers = new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https };
		for (HttpServer server : ownServers) {
			server.createContext("/", exchange -> {
				byte[] body = reply.to(exchange).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}
	}

	/** Runs the main looper until the condition holds: the app's tasks run on background threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** The text of the newest alert built by H.getAlert, or null. */
	static String alertText() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
				View view = shadowOf((AlertDialog) dialogs.get(i)).getView();
				if (view != null && view.findViewById(R.id.textViewAlertText) != null) {
					TextView title = view.findViewById(R.id.textViewAlertTitle);
					String text = ((TextView) view.findViewById(R.id.textViewAlertText)).getText().toString();
					return title.getVisibility() == View.VISIBLE ? title.getText() + "|" + text : text;
				}
			}
		}
		return null;
	}

	/** Waits for the activity to start another and returns that intent. */
	static Intent nextStarted(Activity activity) throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Signs in with the stored credentials and returns the screen that opens. */
	static Activity signedIn() throws Exception {
		A.updateUserData(NAME, PASSWORD);
		return StartApp.launch(nextStarted(StartApp.launch(null)));
	}

	/** Types the credentials into the sign-in form and presses Login. */
	static void typeAndLogIn(Activity login, String name, String password) {
		((EditText) login.findViewById(R.id.etEmain)).setText(name);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btLogin).performClick();
	}
}
