/*
 * Sends the title, description, category and optional contest chosen in the form to the server in
 * the background. On success it records the returned video id and runs the caller's callback.
 * doInBackground returns the parsed reply, a __ping__ sentinel when the server cannot be reached,
 * or null after a logged exception. onPostExecute sends the user back to ChooseFileActivity with a
 * connection error in both of those cases. Any refusal or unreadable reply resets the stored video
 * id, so only a successful save leaves one set.
 */
package az.myvideo.upload.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Spinner;

import az.myvideo.upload.A;
import az.myvideo.upload.ChooseFileActivity;
import az.myvideo.upload.H;
import az.myvideo.upload.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveVideoDetailsTask extends AsyncTask<Void, Integer, JSONObject> {

	private Spinner _spinnerCategories;
	private Activity _activity;
	private Spinner _spinnerContests;
	private EditText _editTextTitle;
	private EditText _editTextDescription;
	private Runnable _onSaveVideoDetailsPostExecute;
	private HttpPost _httpPost;

	public SaveVideoDetailsTask(Activity activity,
			Spinner spinnerCategories, Spinner spinnerContests,
			EditText editTextTitle, EditText editTextDescription, Runnable onSaveVideoDetailsPostExecute) {
		_spinnerCategories = spinnerCategories;
		_activity = activity;
		_spinnerContests = spinnerContests;
		_editTextTitle = editTextTitle;
		_editTextDescription = editTextDescription;
		_onSaveVideoDetailsPostExecute = onSaveVideoDetailsPostExecute;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient(H.getHttpParams());
		_httpPost = new HttpPost(A.URL_ADD_VIDEO_DETAILS);
		JSONObject resultJO = null;
		try {
			if (!H.pingServer()) {
				resultJO = new JSONObject("{\"__ping__\":1}");
			} else {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				String ses_key = A.getSessionKey();
				// Surrounding whitespace is trimmed from both texts before sending.
				String video_title = _editTextTitle.getText().toString()
						.trim();
				String video_desc = _editTextDescription.getText().toString()
						.trim();
				// The selected item id is the SpinnerAdapter map key, which is the server's
				// category id, or -1 while the placeholder is still shown.
				String cat_id = String.valueOf(_spinnerCategories
						.getSelectedItemId());
				long contest_id = _spinnerContests.getSelectedItemId();

				nameValuePairs.add(new BasicNameValuePair("ses_key", ses_key));
				nameValuePairs.add(new BasicNameValuePair("video_title",
						video_title));
				nameValuePairs.add(new BasicNameValuePair("video_desc",
						video_desc));
				nameValuePairs.add(new BasicNameValuePair("cat_id", cat_id));
				// Only positive ids are sent, so the placeholder key -1 and Spinner.INVALID_ROW_ID
				// (when nothing is selected) both leave contest_id out of the form.
				if(contest_id > 0){
					nameValuePairs.add(new BasicNameValuePair("contest_id", String
							.valueOf(contest_id)));
				}
				_httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpClient.execute(_httpPost);
				String serverResponse = EntityUtils.toString(response
						.getEntity());
				resultJO = new JSONObject(serverResponse);
			}
		} catch (JSONException e) {
			H.log(":SaveVideoDetailsTask:doInBackground:JSONException:", e);
		} catch (UnsupportedEncodingException e) {
			H.log(":SaveVideoDetailsTask:doInBackground:UnsupportedEncodingException:",
					e);
		} catch (ClientProtocolException e) {
			H.log(":SaveVideoDetailsTask:doInBackground:ClientProtocolException:",
					e);
		} catch (IOException e) {
			H.log(":SaveVideoDetailsTask:doInBackground:IOException:", e);
		}
		return resultJO;
	}

	@Override
	protected void onCancelled() {
		if (_httpPost != null) {
			// The field is null if cancellation comes before doInBackground built the request.
			_httpPost.abort();
		}
	}

	@Override
	protected void onPostExecute(JSONObject resultJO) {
		// The form's buffering dialog ends here, so a refused save can be corrected and sent again.
		H.dismissBufferingDialog();
		if (resultJO != null && resultJO.optInt("__ping__") != 1) {
			try {
				if (resultJO.getInt("status") != 1) {
					// The alert shows both the numeric status and the server's desc through the
					// formatted string resource.
					H.alert(_activity, H.format(
							R.string.alert_save_video_detailes,
							resultJO.getInt("status"),
							resultJO.getString("desc")));
					A.resetVideoId();
				} else {
					// A status of 1 without an integer video_id throws here, which resets the id
					// and skips the callback.
					A.setVideoId(resultJO.getInt("video_id"));
					_onSaveVideoDetailsPostExecute.run();
				}
			} catch (JSONException e) {
				A.resetVideoId();
				H.log(":SaveVideoDetailsTask:onPostExecute:JSONException:", e);
			}
		} else {
			Intent i = new Intent(_activity, ChooseFileActivity.class);
			i.putExtra(A.ERROR, A.ERROR_CONNECTION_PING);
			_activity.startActivity(i);
			_activity.finish();
		}
	}
}
