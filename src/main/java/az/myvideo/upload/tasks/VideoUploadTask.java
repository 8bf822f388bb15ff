/*
 * Uploads one video file as a multipart POST to the upload URL for a given video id, reporting
 * percent progress through UploadProgress. onPreExecute calls onUploadStart, and progress
 * callbacks from the entity become onProgressUpdate calls on the UI thread. onPostExecute passes
 * the server's err_code to onUploadEnd. An unreachable server or a failed request instead sends
 * the user back to ChooseFileActivity with a connection error.
 */
package az.myvideo.upload.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import az.myvideo.upload.A;
import az.myvideo.upload.CustomMultiPartEntity;
import az.myvideo.upload.ChooseFileActivity;
import az.myvideo.upload.H;
import az.myvideo.upload.UploadProgress;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUploadTask extends AsyncTask<String, Integer, JSONObject> {

	private long _totalSize;
	private HttpPost _httpPost;
	private Integer _videoId;
	private Activity _activity;
	private UploadProgress _uploadProgress;

	public VideoUploadTask(Activity activity, Integer videoId,
			UploadProgress uploadProgress) {
		_videoId = videoId;
		_activity = activity;
		_uploadProgress = uploadProgress;
	}

	@Override
	protected void onPreExecute() {
		_uploadProgress.onUploadStart();
	}

	@Override
	protected JSONObject doInBackground(String... filePath) {
		JSONObject responseJO = null;
		HttpClient httpClient = new DefaultHttpClient(H.getHttpParams());
		H.log(A.URL_UPLOAD_VIDEO + _videoId);
		// The video id is appended directly to the upload URL, so it selects which saved record
		// the file is attached to.
		_httpPost = new HttpPost(A.URL_UPLOAD_VIDEO + _videoId);

		CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
				new CustomMultiPartEntity.ProgressListener() {
					@Override
					public void transferred(long num) {
						// Float division keeps the fraction before scaling. For example, 5,000,000
						// of 20,000,000 bytes gives 0.25 and publishes 25, whereas integer
						// division would publish 0 until the end.
						publishProgress((int) ((num / (float) _totalSize) * 100));
					}
				});

		try {
			if (!H.pingServer()) {
				responseJO = new JSONObject("{\"__ping__\":1}");
			} else {
				multipartContent.addPart("Filedata",
						new FileBody(new File(filePath[0])));
				// This is read after the file part is added and before execute, so the listener
				// divides by the full body length while the body is written.
				_totalSize = multipartContent.getContentLength();

				_httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(_httpPost);
				String serverResponse = EntityUtils.toString(response
						.getEntity());
				responseJO = new JSONObject(serverResponse);
				H.log(responseJO);
			}
		} catch (JSONException e) {
			H.log(":VideoUploadTask:doInBackground:JSONException:", e);
		} catch (UnsupportedEncodingException e) {
			H.log(":VideoUploadTask:doInBackground:UnsupportedEncodingException:",
					e);
		} catch (ClientProtocolException e) {
			H.log(":VideoUploadTask:doInBackground:ClientProtocolException:", e);
		} catch (IOException e) {
			H.log(":VideoUploadTask:doInBackground:IOException:", e);
		} finally {
			// This runs on every path, including the ping failure and logged exceptions, and
			// releases the client's connections after each attempt.
			httpClient.getConnectionManager().shutdown();
		}
		return responseJO;
	}

	@Override
	protected void onCancelled() {
		if (_httpPost != null) {
			_httpPost.abort();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		_uploadProgress.updateProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(JSONObject resultJO) {
		if (resultJO != null && resultJO.optInt("__ping__") != 1) {
			try {
				// A reply without an integer err_code is only logged, and onUploadEnd is then
				// never called.
				int code = resultJO.getInt("err_code");
				_uploadProgress.onUploadEnd(code);
			} catch (JSONException e) {
				H.log(":VideoUploadTask:onPostExecute:JSONException:", e);
			}
		} else {
			Intent i = new Intent(_activity, ChooseFileActivity.class);
			i.putExtra(A.ERROR, A.ERROR_CONNECTION_PING);
			_activity.startActivity(i);
			_activity.finish();
		}
	}
}
