/*
 * Holds one login attempt and its result. The constructor disables the given button, passes the
 * credentials (or empty strings when remember is false) to A.updateUserData, and starts the Login
 * AsyncTask against A.URL_AUTH. On its background thread, Login pings the server, posts the fields
 * un and up, and on a JSON status of 1 with auth_data stores the user id, session key and server
 * time. Exceptions go to H.logAndRetry, which reruns the same Runnable. onPostExecute then runs
 * the success callback, or re-enables the button and shows an alert.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

public class User {
	private String _username;
	private String _password;
	private String _key;
	private Activity _activity;
	private int _id;
	private Runnable _onSucsess;
	private Boolean _isLogedIn;
	private View _button;
	
	/**
	 * Always remembers the credentials.
	 */
	public User(Activity activity, View button,  String username, String password, Runnable onSucsess){
		this(activity, button, username, password, true, onSucsess);
	}
	
	public User(Activity activity, View button, String username, String password, Boolean remember, Runnable onSucsess) {
		_username = username;
		_password = password;
		_onSucsess = onSucsess;
		_activity = activity;
		_isLogedIn = false;
		_button = button;
		// The button stays disabled until a failed login re-enables it in onPostExecute; a
		// successful login leaves it disabled.
		_button.setEnabled(false);
		if(remember){
			A.updateUserData(_username, _password);
		}else{
			A.updateUserData("", "");
		}
		logIn(); 
	}
	
	public String getSessionKey(){
		return _key;
	}
	
	public Boolean isLogedIn(){
		return _isLogedIn;
	}
	
	private Login _loginTask;
	
	public void logIn(){
		// A new task is created on each call, since an AsyncTask instance can run only once.
		_loginTask = new Login();
		_loginTask.execute(A.URL_AUTH);
	}
	
	public void logOut(){
		A.updateUserData("", "");
		A.setUser(null);
	}
	
	public void cancal(){
		if(_loginTask != null){
			// cancel(true) interrupts the background thread, which also stops H.logAndRetry from
			// retrying or from waiting on its dialog.
			_loginTask.cancel(true);
		}
	}
	
	private class Login extends AsyncTask<String, Void, Boolean>{
		private JSONObject resultJO;
		HttpPost _httpPost;
		
		@Override
		protected Boolean doInBackground(final String... url) {
			// Wrapped in a Runnable so H.logAndRetry can rerun it on this same background thread. All
			// retries finish before doInBackground returns.
			Runnable login = new Runnable(){
	        	public void run(){
	        		try{ 
		        		// An unreachable server fails the attempt at once, with no retry, and the
		        		// task returns false.
		        		if(!H.pingServer()){
		        			_isLogedIn = false;
		        		}else{
			            HttpClient httpclient = new DefaultHttpClient(H.getHttpParams());
			            _httpPost = new HttpPost(url[0]);
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);  
				        nameValuePairs.add(new BasicNameValuePair("un", _username));  
				        nameValuePairs.add(new BasicNameValuePair("up", _password));
	        		
				        _httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        		
			            HttpResponse response = httpclient.execute(_httpPost); 
			            String result = EntityUtils.toString(response.getEntity());
			            
			            resultJO = new JSONObject(result);
			            H.log("status: " + resultJO.opt("status") + ", desc: " + resultJO.opt("desc"));
			            if(result == null || result == "" ||  !resultJO.has("status") || !resultJO.has("desc")){
			            	A.tryAgain();
			            }
			            // getInt throws JSONException when status is missing or not a number, so
			            // such replies lead to a retry. A status other than 1, or a reply without
			            // auth_data, is a plain failure with no retry.
			            if(resultJO.getInt("status") == 1 && resultJO.has("auth_data")){
			            	JSONObject _authDataJO = resultJO.getJSONObject("auth_data");
			            	_id = _authDataJO.getInt("user_id");
			            	_key = _authDataJO.getString("ses_key");
			            	JSONObject _sessionInfoJO = _authDataJO.getJSONObject("ses_info");
			            	String liveDate = _sessionInfoJO.getString("server_time");
			            	// SimpleDateFormat uses the device's default time zone. Text that does
			            	// not match the pattern throws ParseException, and the attempt is
			            	// retried.
			            	H.serverTimeAtStart = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(liveDate);
			            	H.deviceTimeAtStart = new Date();
			            	_isLogedIn = true;
			            } else {
			            	_isLogedIn = false;
			            }
		        		}
			    	} catch (UnsupportedEncodingException e) {
			    		// Each handler passes this same Runnable, so a retry repeats the whole
			    		// attempt, starting again from the ping.
			    		H.logAndRetry("UnsupportedEncodingException", e, this);
			    	} catch (ClientProtocolException e) {
			    		H.logAndRetry("ClientProtocolException", e, this);
					} catch (IOException e) {
						H.logAndRetry("IOException", e, this);
					} catch (JSONException e) {
						H.logAndRetry("JSONException", e, this);
					} catch (TryAgainException e) {
						H.logAndRetry("TryAgainException", e, this);
					} catch (ParseException e) {
						H.logAndRetry("ParseException", e, this);
					}
			  	}  
			  };
			 
			 login.run();
			 // Returns the value left by the last attempt, after all retries have finished.
			 return _isLogedIn;
		}
		
		@Override
		protected void onCancelled() {
			if(_httpPost != null ){
				_httpPost.abort();
			}
			User.this.logOut();
		}
		
		@Override
	    protected void onPostExecute(Boolean result) {
			H.dismissBufferingDialog();
			if(result){
				_onSucsess.run();
			}else{
				_button.setEnabled(true);
				H.alert(_activity, R.string.alert_could_not_login);
			}
		}
		
	}
	
}
