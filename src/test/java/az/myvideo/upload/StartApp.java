package az.myvideo.upload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The phone's part of a start: asks the PackageManager for the app's launch intent, starts that
 * activity and prints the screen that shows. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(AppRunner.class)
public class StartApp {

	/** Starts the activity that the launch intent names, as the phone's launcher does. */
	static Activity launch(Intent intent) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		if (intent == null) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch(null);
		System.out.println("Application: " + activity.getApplication().getClass().getName());
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = "";
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			text = " text=\"" + textView.getText() + "\" hint=\"" + textView.getHint() + "\"";
		}
		String state = (view.getVisibility() == View.VISIBLE ? "" : " hidden") + (view.isEnabled() ? "" : " disabled");
		System.out.println(indent + view.getClass().getSimpleName() + id + text + state);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
