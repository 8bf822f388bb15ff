/*
 * Keeps process-wide state for the upload flow in static fields: the current screen and its
 * Handler, the chosen video path, the server-assigned video id, the logged-in User, and a font
 * that loads on first use. onCreate must run first, because it sets context and opens the private
 * preferences file that holds the stored user name and password. Screens register through
 * setActivity when created and resumed, and clear it when destroyed. The shared options-menu
 * handler serves the about and logout items of every screen.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.MenuItem;

public class A extends Application {

    /**
     * Opened in onCreate, and every credential getter and setter dereferences it, so none of them
     * may run before the Application is created.
     */
    private static SharedPreferences pref;
    public static final String URL_SERVER = "http://www.videoportal.example/";
    public static final String URL_UPLOAD_VIDEO = "http://upload.videoportal.example/uploadnew.php?return=json&video_id=";
    public static final String URL_AUTH = "https://www.videoportal.example/?CIA=1&ci_d=mobile&ci_c=auth";
    public static final String URL_ADD_VIDEO_DETAILS = "https://www.videoportal.example/?CIA=1&ci_d=mobile&ci_c=upload";
    public static final String URL_CATS = "https://www.videoportal.example/?CIA=1&ci_d=mobile&ci_c=upload&ci_m=cats";
    public static final String ERROR = "error";
    public static final int ERROR_CONNECTION_PING = 2;
    private static Integer videoId;
    private static String _videoPath;
    private static User _user;
    private static Typeface _font;
    public static Activity activity;
    public static Handler UIHandler;
    public static Context context;

    @Override
    public void onCreate() {
        context = getApplicationContext();

        pref = context.getSharedPreferences("MYvideoTV", Context.MODE_PRIVATE);
    }

    public static void setVideoId(Integer id) {
        videoId = id;
    }

    public static void resetVideoId() {
        videoId = null;
    }

    public static Boolean isSetVideoId() {
        // Null, zero and negative ids all count as unset, so setVideoId(0) still leaves this
        // false.
        return videoId != null && videoId.intValue() > 0;
    }

    public static Integer getVideoId() {
        return videoId;
    }

    public static void setActivity(Activity currentActivity, Handler h) {
        H.log(currentActivity.getLocalClassName() + "________________setActivity");
        A.activity = currentActivity;
        A.UIHandler = h;
    }

    public static void resetActivity() {
        H.log("resetActivity");
        A.activity = null;
        A.UIHandler = null;
    }

    public static void updateUserData(String u, String p) {
        // Both keys change in one edit, and commit writes synchronously, so they are stored before
        // this returns.
        pref.edit().putString("UserName", u).putString("UserPass", p).commit();
    }

    public static String getUserPass() {
        // Returns an empty string, not null, when nothing has been stored.
        return pref.getString("UserPass", "");
    }

    public static String getUserName() {
        return pref.getString("UserName", "");
    }

    public static void setUser(User u) {
        _user = u;
    }

    public static User getCurrentUser() {
        return _user;
    }

    public static void tryAgain() throws TryAgainException {
        // Always throws, so callers can use a call here to raise the checked TryAgainException.
        throw new TryAgainException();
    }

    public static void setVideoPath(Uri data) {
        _videoPath = H.getPath(data);
    }

    public static void setVideoPath(String path) {
        _videoPath = path;
    }

    public static void resetVideoPath() {
        _videoPath = null;
    }

    public static String getVideoPath() {
        return _videoPath;
    }

    public static Typeface getFont() {
        // Created on the first call and cached after that; it reads A.context, so it works only
        // after onCreate has run.
        if (_font == null) {
            _font = Typeface.createFromAsset(A.context.getAssets(), "fonts/bpg_arial_2009.ttf");
        }

        return _font;
    }

    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_about:
                H.alert(activity, R.string.alert_about);
                return true;
            case R.id.action_logout:
                // When there is no current user, logout still consumes the click and does nothing
                // else.
                if (A.getCurrentUser() != null) {
                    A.getCurrentUser().logOut();

                    // logOut runs before the login screen opens, and finish removes the current
                    // screen from the back stack.
                    Intent i = new Intent(activity, LoginActivity.class);
                    activity.startActivity(i);
                    activity.finish();
                }
                return true;
            default:
                return activity.onOptionsItemSelected(item);
        }

    }

    public static String getSessionKey() {
        // Falls back to a fixed placeholder string when there is no user or the user has no key,
        // so this never returns null.
        return _user != null && _user.getSessionKey() != null ? _user.getSessionKey() : "___SessionKey____";
    }

}
