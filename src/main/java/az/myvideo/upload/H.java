/*
 * Static helpers used by the screens: buffering and alert dialogs, connectivity checks, logging
 * under one tag, HTTP timeouts, and a retry path for failed background work. Failed work reaches
 * logAndRetry, which sleeps and reruns a task up to five times and then calls errorAlert.
 * errorAlert either asks the user directly on the main thread or parks the worker thread on its
 * own monitor until a dialog button wakes or interrupts it. The static errorCount, alertDialog and
 * _bufferingDialog fields are shared by every caller, so only one buffering dialog and one error
 * dialog are tracked at a time.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class H {
	/**
	 * Set together by a successful login in User: the server's reported time, and the device clock
	 * read just after parsing it.
	 */
	public static Date serverTimeAtStart;
	public static Date deviceTimeAtStart;
	private static final String LOG_TAG = "TV";
	private static AlertDialog alertDialog;
	private static ProgressDialog _bufferingDialog;
	/**
	 * Consecutive retries made by logAndRetry. stopAllThreads and the try-again
	 * buttons reset it to 0.
	 */
	private static int errorCount = 0;

	/**
	 * Returns the path in the media DATA column of the first row, or null when the query gives no
	 * cursor or no row.
	 */
	public static String getPath(Uri uri) {  
	
	    String[] projection = { MediaStore.Images.Media.DATA };  
	    String result = null;
	    Cursor cursor = A.context.getContentResolver().query(uri, projection, null, null, null);  
	    if(cursor!=null){  
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
	        if(cursor.moveToFirst()){  
	        H.log("BEFORE____________"+uri.toString());  
	        result = cursor.getString(column_index);  
	        H.log("AFTER_____________"+result);  
	        }
	        cursor.close();
	    }
        return result;

	} 
	
	public static void showBufferingDialog(final Activity activity){

		if(activity != null){
			log("show dialog");
			// An existing dialog is reused as it is, so its exit button keeps finishing the
			// activity it was first built for until dismissBufferingDialog clears the field.
			if(_bufferingDialog == null) {
				_bufferingDialog = new ProgressDialog(activity); 
				// Not cancelable, so back and outside taps do nothing; the exit button or a hide
				// or dismiss call are the only ways to close it.
				_bufferingDialog.setCancelable(false);
				_bufferingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        
				_bufferingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, A.context.getString(R.string.exit), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
				
			   _bufferingDialog.setMessage("Buffering..."); 
			}
	        
			_bufferingDialog.show();
		}
	}
	
	public static void hideBufferingDialog(){
		
		if(_bufferingDialog != null){
			log("hide dialog");
			// Unlike dismiss, hide keeps the field set, so the next show reuses this instance.
			_bufferingDialog.hide();
		}  
	}
	
	public static String format(int stringID, Object... args){
		return String.format(A.context.getString(stringID), args); 
	}
	
	public static void dismissBufferingDialog(){
		if(_bufferingDialog != null){
			log("dismiss dialog");
			_bufferingDialog.dismiss();
		}  
			
		// Cleared even when no dialog existed, so the next show builds a fresh dialog bound to the
		// activity passed at that time.
		_bufferingDialog = null;
	}
	
	public static boolean pingServer(){
		// The cheap connectivity check runs first, so the HTTP probe, with 5000 ms connect and
		// read timeouts, runs only when a network is reported connected.
		return isConnectedToInternet() && ping(A.URL_SERVER, 5000);
	}
	
	// Reachable when the server answers with a 2xx or 3xx status.
	private static boolean ping(String URL, int timeout) {
	    URL = URL.replaceFirst("https", "http");
	 
	    try {
	        HttpURLConnection connection = (HttpURLConnection) new URL(URL).openConnection();
	        connection.setConnectTimeout(timeout);
	        connection.setReadTimeout(timeout);
	        connection.setRequestMethod("GET");
	        int responseCode = connection.getResponseCode();
	        connection.disconnect();
	        // A 4xx or 5xx answer counts as unreachable, as does any IOException such as a timeout
	        // or a refused connection.
	        return (200 <= responseCode && responseCode <= 399);
	    } catch (IOException exception) {
	        return false;
	    }
	}
	
	protected static boolean isConnectedToInternet() {
		ConnectivityManager cm = (ConnectivityManager) A.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = false;

		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			// This only shows that the active network reports itself connected, not that the
			// server answers; pingServer adds that check.
			if (info != null && info.isConnected()) {
				connected = true;
			}
		}
		return connected;
	}
	
	public static void checkInternetConnection(final Activity activity, Runnable runnable){
		// When offline, the runnable is never run and the alert's OK button finishes the activity.
		// When online, the runnable runs at once on the calling thread.
		if(!H.isConnectedToInternet()){
			H.alert(activity, R.string.alert_internet_connection, new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					activity.finish();
				}
			});
		}else{
			runnable.run();
		}
	}
	
	public static void alert(Activity activity, int message){
		alert(activity, A.context.getString(message));
	}
	
	public static void alert(Activity activity, int message, OnClickListener onClickListener){
		alert(activity, A.context.getString(message), onClickListener);
	}
	
	private static final String ALERT_SEPERATOR_REGEX = "\\|";
	private static final String ALERT_SEPERATOR = "|";
	
	public static void alert(Activity activity, String message){
		alert(activity, message, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Every alert overload ends here, and the positive button text is always the fixed string
	 * "OK".
	 */
	public static void alert(Activity activity, String message, OnClickListener onClickListener){
		(getAlert(activity, message))
		.setPositiveButton("OK", onClickListener).create().show();
	}
	
	public static Builder getAlert(Activity activity, int message){
		return getAlert(activity, A.context.getString(message));

	}
	
	// A message of the form "title|text" shows a title above the text.
	public static Builder getAlert(Activity activity, String message) {
		
		View viewAbout = View.inflate(activity, R.layout.alert, null);
		TextView textViewAlertTitle = (TextView) viewAbout.findViewById(R.id.textViewAlertTitle);
		TextView textViewAlertText = (TextView) viewAbout.findViewById(R.id.textViewAlertText);
		textViewAlertTitle.setTypeface(A.getFont());
		textViewAlertText.setTypeface(A.getFont());

		if(message.contains(ALERT_SEPERATOR)){
			// split takes a regex, so the bar must be escaped, because an unescaped "|" would
			// split between every character. "Error | Try later" gives the title "Error" and the
			// text "Try later"; any pieces after the second are dropped.
			String[] alertArray = message.split(ALERT_SEPERATOR_REGEX);
			textViewAlertTitle.setText(alertArray[0].trim());
			textViewAlertText.setText(alertArray[1].trim());
		}else{
			// With no separator, the title view is removed from the layout and the whole message
			// becomes the text.
			textViewAlertTitle.setVisibility(View.GONE);
			textViewAlertText.setText(message);
		}
		
		return new AlertDialog.Builder(activity).setView(viewAbout);
	}

	public static void log(Object m) {
		Log.d(LOG_TAG, String.valueOf(m));
	}
	
	
	public static void toast(Object m) {
		log(m);
		Toast.makeText(A.context, String.valueOf(m), Toast.LENGTH_SHORT).show();
	}

	public static void log(Exception e) {
		log("exception", e);
	}

	public static void log(Object title, Exception e) {
		Log.e(LOG_TAG, String.valueOf(title), e);
	}
	
	public static void stopAllThreads() {
		errorCount = 0;
		// activeCount is an estimate, and enumerate fills at most this many slots and leaves
		// unused ones null, hence the null check below.
		Thread[] threadArray = new Thread[Thread.activeCount()];
		Thread.enumerate(threadArray);
		for (Thread t : threadArray) {
			// Only the main thread is spared, so when this is called from a worker thread, that
			// worker interrupts itself too.
			if (t != null && t.isAlive() && t != Looper.getMainLooper().getThread()) {
				log("t.interrupt()");
				t.interrupt();
			}
		}
	}
	
	// Retries with a growing delay, then asks the user after too many errors.
	public static void logAndRetry(final String title, Exception e, final Runnable runable) {
		log(title, e);

		// An interrupted thread, whether from stopAllThreads or the exit button, gets no retry and
		// no dialog; the method just returns.
		if (!Thread.currentThread().isInterrupted()) {
			if (errorCount < 5) {
				errorCount++;
				log("runable.run() TIMES" + errorCount);
				try {
					// The delay grows 100, 200, 300, 400, 500 ms over the five retries, 1500 ms in
					// all before the sixth error reaches errorAlert.
					Thread.sleep(errorCount * 100);
				} catch (InterruptedException ex) {
					// A stop request: keep the flag and run no more retries.
					Thread.currentThread().interrupt();
					return;
				}
				// The retry runs inside the caller's catch block, so a task that keeps failing
				// nests one more set of stack frames per attempt.
				runable.run();
			} else {
			
				errorAlert(title, runable);
				
			}

		}
	}

	private static void errorAlert(final String title, final Runnable runnable) {
		// A worker thread blocks here for the user's answer. The main thread cannot wait, because
		// the dialog it would wait on is shown and clicked on that same thread.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			// Captured so that the dialog's buttons, which run on the main thread, can wake or
			// interrupt this worker.
			final Thread currentThread = Thread.currentThread();
			if (A.UIHandler != null) {
				A.UIHandler.post(new Runnable() {

					@Override
					public void run() {
						alertDialog = new AlertDialog.Builder(A.activity)
						.setTitle(R.string.error_title)
						.setMessage(A.activity.getString(R.string.error_text)+ " " + title)
						.setIcon(android.R.drawable.ic_dialog_alert)

						.setPositiveButton(R.string.try_again,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int i) {
										alertDialog.dismiss();
										errorCount = 0;
										synchronized (currentThread) {
											currentThread.notifyAll();
										}
									}
								})
						.setNegativeButton(R.string.exit,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int i) {
										alertDialog.dismiss();
										// Wakes the waiting worker as a stop, so it ends without
										// running again.
										currentThread.interrupt();
										A.activity.finish();
									}
								}).setCancelable(false).create();

						alertDialog.show();
					}
				});

				// The worker thread waits until the user chooses to try again or to exit.
				synchronized (Thread.currentThread()) {
					try {
						log("currentThread().wait()");
						Thread.currentThread().wait();
					
					} catch (InterruptedException ie) {
						// Exit or a stop request: keep the flag and do not run again.
						Thread.currentThread().interrupt();
						return;
					}
				}
				// Runs once try again has woken the wait.
				runnable.run();
			} else {
				// With no UI handler to show a dialog, every non-main thread is interrupted, this
				// worker included, and the task is not retried.
				H.stopAllThreads();
			}
		} else {
			alertDialog = new AlertDialog.Builder(A.activity)
			.setTitle(R.string.error_title)
			.setMessage(A.activity.getString(R.string.error_text)+ " " + title)
			.setIcon(android.R.drawable.ic_dialog_alert)

			.setPositiveButton(R.string.try_again,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int i) {
							alertDialog.dismiss();
							errorCount = 0;
							// On the main thread, try again reruns the task right here, with
							// errorCount already back at 0.
							runnable.run();
						}
					})
			.setNegativeButton(R.string.exit,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int i) {
							alertDialog.dismiss();
							A.activity.finish();
						}
					}).setCancelable(false).create();

			alertDialog.show();
		}
	}

	public static HttpParams getHttpParams() {
		HttpParams httpParameters = new BasicHttpParams();
		// Allows 15 s to connect and 20 s between incoming data. A new params object is built on
		// each call, so a change made by one caller does not reach another.
		int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return httpParameters;
	}

}
