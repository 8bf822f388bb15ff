/*
 * Fetches the upload categories and contests for the current session in the background and loads
 * them into two spinners and their adapters on the UI thread. doInBackground posts the session key
 * and returns one of three things: the parsed reply, a sentinel object marked __ping__ when the
 * server is unreachable, or null after any logged exception. onPostExecute treats the sentinel and
 * null alike: it sends the user back to ChooseFileActivity with a connection error and finishes
 * the activity. The request is kept in a field so onCancelled can abort it while it runs.
 */
package az.myvideo.upload.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Spinner;

import az.myvideo.upload.A;
import az.myvideo.upload.ChooseFileActivity;
import az.myvideo.upload.H;
import az.myvideo.upload.adapters.SpinnerAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesAndContestTask extends
		AsyncTask<Void, Integer, JSONObject> {

	private Spinner _spinnerCategories;
	private Activity _activity;
	private SpinnerAdapter _spinnerCategoriesAdapter;
	private HttpPost _httpPost;
	private Spinner _spinnerContests;
	private SpinnerAdapter _spinnerContestsAdapter;

	public CategoriesAndContestTask(Activity activity,
			Spinner spinnerCategories, SpinnerAdapter spinnerCategoriesAdapter,
			Spinner spinnerContests, SpinnerAdapter spinnerContestsAdapter) {
		_spinnerCategories = spinnerCategories;
		_activity = activity;
		_spinnerCategoriesAdapter = spinnerCategoriesAdapter;
		_spinnerContests = spinnerContests;
		_spinnerContestsAdapter = spinnerContestsAdapter;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient(H.getHttpParams());
		_httpPost = new HttpPost(A.URL_CATS);
		JSONObject resultJO = null;
		try {
			if (!H.pingServer()) {
				// This sentinel is checked in onPostExecute, so any server reply carrying __ping__
				// equal to 1 is also handled as a failed connection.
				resultJO = new JSONObject("{\"__ping__\":1}");
			} else {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						1);
				nameValuePairs.add(new BasicNameValuePair("ses_key", A
						.getSessionKey()));
				_httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpClient.execute(_httpPost);
				String serverResponse = EntityUtils.toString(response
						.getEntity());
				resultJO = new JSONObject(serverResponse);
			}
		} catch (JSONException e) {
			H.log(":CategoriesAndContestTask:doInBackground:JSONException:", e);
		} catch (UnsupportedEncodingException e) {
			H.log(":CategoriesAndContestTask:doInBackground:UnsupportedEncodingException:",
					e);
		} catch (ClientProtocolException e) {
			H.log(":CategoriesAndContestTask:doInBackground:ClientProtocolException:",
					e);
		} catch (IOException e) {
			H.log(":CategoriesAndContestTask:doInBackground:IOException:", e);
		}
		return resultJO;
	}

	@Override
	protected void onCancelled() {
		// The field is null when the task is cancelled before doInBackground created the request.
		if (_httpPost != null) {
			_httpPost.abort();
		}
	}

	@Override
	protected void onPostExecute(JSONObject resultJO) {
		if (resultJO != null && resultJO.optInt("__ping__") != 1) {
			try {
				// Any status other than 1 shows the server's desc as a toast and leaves both
				// spinners unchanged. A missing status or desc throws and is only logged.
				if (resultJO.getInt("status") != 1) {
					H.toast(resultJO.getString("desc"));
				} else {
					JSONObject data = resultJO.optJSONObject("data");
					if (data != null) {
						JSONArray categoryNames = data
								.optJSONArray("cat_names");
						JSONArray categoryIds = data.optJSONArray("cat_ids");
						// Fewer than two names, or name and id arrays of different lengths, leave
						// the categories spinner as it was. In that case the contests are not read
						// at all.
						if (categoryNames != null && categoryIds != null
								&& categoryNames.length() >= 2
								&& categoryNames.length() == categoryIds
										.length()) {
							// A LinkedHashMap keeps the server's order in the spinner. A repeated
							// id keeps its first position but takes the later name, so ids [3, 3]
							// with names [a, b] give one entry, 3 → b.
							HashMap<Integer, String> categoriesMap = new LinkedHashMap<Integer, String>();
							for (int i = 0; i < categoryNames.length(); i++) {
								// getInt and getString throw JSONException on values they cannot
								// convert. That abandons the remaining updates, although an
								// adapter already given data keeps it.
								categoriesMap.put(categoryIds.getInt(i),
										categoryNames.getString(i));
							}
							_spinnerCategoriesAdapter.setData(categoriesMap);
							_spinnerCategoriesAdapter.notifyDataSetChanged();
							// The spinner is shown only after the placeholder has been replaced by
							// at least two server entries.
							_spinnerCategories.setVisibility(View.VISIBLE);

							JSONArray contestNames = data
									.optJSONArray("contest_names");
							JSONArray contestIds = data
									.optJSONArray("contest_ids");
							// The same two-entry and equal-length rule applies to contests
							// independently. Failing it leaves the contests spinner as it was
							// while the categories stay loaded.
							if (contestNames != null && contestIds != null
									&& contestNames.length() >= 2
									&& contestNames.length() == contestIds
											.length()) {
								HashMap<Integer, String> contestsMap = new LinkedHashMap<Integer, String>();
								for (int i = 0; i < contestNames.length(); i++) {
									contestsMap.put(contestIds.getInt(i),
											contestNames.getString(i));
								}
								_spinnerContestsAdapter.setData(contestsMap);
								_spinnerContestsAdapter.notifyDataSetChanged();
								_spinnerContests.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			} catch (JSONException e) {
				H.log(":CategoriesAndContestTask:onPostExecute:JSONException:",
						e);
			}
		} else {
			Intent i = new Intent(_activity, ChooseFileActivity.class);
			i.putExtra(A.ERROR, A.ERROR_CONNECTION_PING);
			_activity.startActivity(i);
			_activity.finish();
		}
	}
}
