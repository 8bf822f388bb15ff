package az.myvideo.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import portal.Portal;

public class VideoTest extends AppTestBase {

	static final Uri VIDEO = Uri.parse("content://media/external/video/media/5");
	static String videoPath;
	byte[] bytes = new byte[300000];

	/** The phone's media store: the DATA column of VIDEO is the test's file; other Uris give no row. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (VIDEO.equals(uri)) {
				cursor.addRow(new Object[] { videoPath });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void writeVideo() throws Exception {
		File file = File.createTempFile("clip", ".mp4");
		file.deleteOnExit();
		new Random(5).nextBytes(bytes);
		Files.write(file.toPath(), bytes);
		videoPath = file.getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** Presses the choose button, answers the chooser as the phone would and returns what was sent. */
	private static Intent pick(Activity chooser, int result, Uri uri) {
		chooser.findViewById(R.id.imageButtonChooseFile).performClick();
		assertFalse(chooser.findViewById(R.id.imageButtonChooseFile).isEnabled());
		Intent sent = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).getNextStartedActivity();
		shadowOf(chooser).receiveResult(sent, result, uri == null ? null : new Intent().setData(uri));
		return sent;
	}

	/** Signs in, picks the video and returns the details form once its lists have loaded. */
	private static Activity openForm() throws Exception {
		Activity chooser = signedIn();
		pick(chooser, Activity.RESULT_OK, VIDEO);
		Activity form = StartApp.launch(nextStarted(chooser));
		waitFor(() -> ((Spinner) form.findViewById(R.id.spinnerCategories)).getAdapter().getCount() == 4);
		return form;
	}

	/** Fills the loaded details form, saves it and returns the intent that starts the upload. */
	private static Intent describe(Activity form) throws Exception {
		Spinner categories = form.findViewById(R.id.spinnerCategories);
		Spinner contests = form.findViewById(R.id.spinnerContests);
		categories.setSelection(position(categories, 2));
		contests.setSelection(position(contests, 7));
		((EditText) form.findViewById(R.id.editTextTitle)).setText("Beach");
		((EditText) form.findViewById(R.id.editTextDescription)).setText("Waves at noon");
		form.findViewById(R.id.buttonUploadFile).performClick();
		return nextStarted(form);
	}

	private static int position(Spinner spinner, long id) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (spinner.getAdapter().getItemId(i) == id) {
				return i;
			}
		}
		throw new AssertionError("no item " + id);
	}

	@Test
	public void sharedVideoGoesStraightToTheFormAfterSignIn() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, VIDEO);
		Activity login = StartApp.launch(share);
		assertTrue(login instanceof LoginActivity);
		assertEquals(videoPath, A.getVideoPath());

		typeAndLogIn(login, NAME, PASSWORD);
		Activity chooser = StartApp.launch(nextStarted(login));
		assertEquals(FileFormActivity.class.getName(), nextStarted(chooser).getComponent().getClassName());
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void pickedVideoOpensTheForm() throws Exception {
		Activity chooser = signedIn();
		Intent chooserIntent = pick(chooser, Activity.RESULT_OK, VIDEO);
		Intent get = chooserIntent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooserIntent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("video/*", get.getType());
		assertEquals(FileFormActivity.class.getName(), nextStarted(chooser).getComponent().getClassName());
		assertEquals(videoPath, A.getVideoPath());
	}

	@Test
	public void unreadableFailedAndCancelledPicksEnableTheButtonAgain() throws Exception {
		Activity chooser = signedIn();
		View button = chooser.findViewById(R.id.imageButtonChooseFile);

		pick(chooser, Activity.RESULT_OK, Uri.parse("content://media/external/video/media/6"));
		assertEquals(A.context.getString(R.string.alert_cant_read_file), alertText());
		assertTrue(button.isEnabled());

		pick(chooser, Activity.RESULT_FIRST_USER, null);
		assertEquals(A.context.getString(R.string.alert_cant_choose_file), alertText());
		assertTrue(button.isEnabled());

		int dialogs = ShadowDialog.getShownDialogs().size();
		pick(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(button.isEnabled());
		assertNull(shadowOf(chooser).getNextStartedActivity());
	}

	@Test
	public void formLoadsTheListsChecksItsFieldsAndSavesTheDetails() throws Exception {
		Activity form = openForm();
		Spinner categories = form.findViewById(R.id.spinnerCategories);
		assertEquals("Music", categories.getAdapter().getItem(position(categories, 1)));
		assertEquals(View.VISIBLE, form.findViewById(R.id.spinnerContests).getVisibility());

		form.findViewById(R.id.buttonUploadFile).performClick();
		EditText title = form.findViewById(R.id.editTextTitle);
		assertEquals(View.VISIBLE, form.findViewById(R.id.imageViewErrorSpinnerCategories).getVisibility());
		assertEquals(title.getHint().toString(), title.getError().toString());
		assertNull(shadowOf(form).getNextStartedActivity());

		Intent upload = describe(form);
		assertEquals(ChooseFileActivity.class.getName(), upload.getComponent().getClassName());
		int videoId = upload.getIntExtra("video_id", -1);
		assertEquals(videoPath, upload.getStringExtra("video_path"));
		assertEquals("Beach", portal.video(videoId).get("video_title"));
		assertEquals("Waves at noon", portal.video(videoId).get("video_desc"));
		assertEquals("2", portal.video(videoId).get("cat_id"));
		assertEquals("7", portal.video(videoId).get("contest_id"));
	}

	@Test
	public void refusedDetailsShowTheStatusAndThePortalsText() throws Exception {
		Activity form = openForm();
		Spinner categories = form.findViewById(R.id.spinnerCategories);

		// a restarted portal has forgotten the session
		portal.stop();
		portal = new Portal(80, 443, NAME + ":" + PASSWORD);
		portal.start();
		categories.setSelection(position(categories, 3));
		((EditText) form.findViewById(R.id.editTextTitle)).setText("Beach");
		form.findViewById(R.id.buttonUploadFile).performClick();

		waitFor(() -> alertText() != null);
		assertEquals(H.format(R.string.alert_save_video_detailes, 0, "Unknown session"), alertText());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		assertFalse(A.isSetVideoId());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void uploadSendsTheFileToThePortal() throws Exception {
		Intent upload = describe(openForm());
		int videoId = upload.getIntExtra("video_id", -1);

		Activity uploading = StartApp.launch(upload);
		waitFor(() -> alertText() != null);
		assertEquals(A.context.getString(R.string.alert_upload_success), alertText());
		assertArrayEquals(bytes, portal.file(videoId));
		assertEquals(View.VISIBLE, uploading.findViewById(R.id.imageButtonChooseFile).getVisibility());
		assertEquals(View.GONE, uploading.findViewById(R.id.relativeLayoutProgress).getVisibility());
	}

	@Test
	public void uploadShowsItsProgressAsksBeforeBackAndShowsAnErrorCode() throws Exception {
		Intent upload = describe(openForm());

		// a portal that takes the whole file, then holds its answer until the test lets it go
		CountDownLatch answer = new CountDownLatch(1);
		serve(exchange -> {
			exchange.getRequestBody().readAllBytes();
			try {
				answer.await("POST".equals(exchange.getRequestMethod()) ? 15 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "{\"err_code\":4,\"desc\":\"disk full\"}";
		});
		Activity uploading = StartApp.launch(upload);
		TextView progress = uploading.findViewById(R.id.textViewUploadProgress);
		waitFor(() -> "100%".equals(progress.getText().toString()));
		assertEquals(View.VISIBLE, uploading.findViewById(R.id.relativeLayoutProgress).getVisibility());
		assertEquals(View.GONE, uploading.findViewById(R.id.imageButtonChooseFile).getVisibility());
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(uploading.findViewById(R.id.imageViewProgressArrow).getAnimation() instanceof RotateAnimation);

		uploading.onBackPressed();
		assertEquals(A.context.getString(R.string.alert_really_exit), alertText());
		assertFalse(uploading.isFinishing());

		answer.countDown();
		waitFor(() -> H.format(R.string.alert_upload_error, 4).equals(alertText()));
		assertEquals("", progress.getText().toString());
	}

	@Test
	public void unreachablePortalLandsOnTheChooserWithTheConnectionAlert() throws Exception {
		Activity chooser = signedIn();
		pick(chooser, Activity.RESULT_OK, VIDEO);
		Intent formIntent = nextStarted(chooser);

		portal.stop();
		Activity form = StartApp.launch(formIntent);
		Intent next = nextStarted(form);
		assertEquals(ChooseFileActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(A.ERROR_CONNECTION_PING, next.getIntExtra(A.ERROR, 0));
		assertTrue(form.isFinishing());
		StartApp.launch(next);
		assertEquals(A.context.getString(R.string.alert_internet_connection), alertText());

		// a sign-in whose ping fails
		A.setUser(null);
		StartApp.launch(null);
		waitFor(() -> A.context.getString(R.string.alert_could_not_login).equals(alertText()));
	}
}
