/*
 * First screen of the upload flow: it lets the user pick a video, and it resumes an upload when
 * reopened with a video id and path in its extras. On create it registers with A and hands init to
 * H.checkInternetConnection. init either goes straight to FileFormActivity when A already holds a
 * path, or builds a ChooseFileActivityManager to run the picker and upload views. A picked path is
 * stored in A before moving on, and FileFormActivityManager later reopens this screen with the
 * saved id so the upload can start.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ChooseFileActivity extends Activity {

    ChooseFileActivityManager manager;

    /**
     * The same request code is passed to the picker through the manager and checked again in
     * onActivityResult.
     */
    public static int FILE_SELECT_REQUEST_CODE = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        A.setActivity(this, new Handler());

        setContentView(R.layout.actyvity_choose_file);

        H.checkInternetConnection(this, new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }


    private void init() {
        // A path already held in A skips the picker and finishes this screen.
        if (A.getVideoPath() != null) {
            goToNextStep.run();
        }
        else {

            // getInt returns 0 when the ERROR key is absent, so only an explicit
            // ERROR_CONNECTION_PING value shows the alert.
            if (getIntent().getExtras() != null && getIntent().getExtras().getInt(A.ERROR) == A.ERROR_CONNECTION_PING) {
                H.alert(this, R.string.alert_internet_connection);
            }

            ImageView imageViewBottomText = (ImageView) findViewById(R.id.imageViewBottomText);
            ImageButton imageButtonChooseFile = (ImageButton) findViewById(R.id.imageButtonChooseFile);
            RelativeLayout relativeLayoutProgress = (RelativeLayout) findViewById(R.id.relativeLayoutProgress);
            TextView textViewUploadProgress = (TextView) findViewById(R.id.textViewUploadProgress);

            manager = new ChooseFileActivityManager(this, imageButtonChooseFile, imageViewBottomText, relativeLayoutProgress, textViewUploadProgress, FILE_SELECT_REQUEST_CODE);

            Bundle b = getIntent().getExtras();

            // A missing video_id reads as -1 and is skipped. A positive id means the details were
            // saved, so the upload starts at once with the path sent alongside it.
            if (b != null && b.getInt("video_id", -1) > 0) {
                manager.upload(b.getString("video_path"), b.getInt("video_id"));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return A.onOptionsItemSelected(this, item);
    }

    @Override
    public void onBackPressed() {
        // Only an upload in progress asks for confirmation; leaving still destroys the screen, and
        // onDestroy then cancels the task.
        if (manager != null && manager.isUploading()) {
            H.getAlert(this, R.string.alert_really_exit)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            ChooseFileActivity.super.onBackPressed();
                        }
                    }).create().show();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The next screen may already have taken A's activity and its own buffering dialog.
        if (A.activity == this) {
            H.dismissBufferingDialog();
            A.resetActivity();
        }

        if (manager != null) {
            // Cancels the running upload task so that it ends with the screen.
            manager.stopTasks();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on every resume, because another screen may have replaced A's activity
        // while this one was hidden.
        A.setActivity(this, new Handler());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result arrives before onResume, so registration is repeated here first.
        A.setActivity(this, new Handler());
        // A cancelled pick stays silent, but any other result that is not OK shows an alert. These
        // failures and an unreadable file all reach the line that re-enables the button onClick
        // disabled.
        if (resultCode == RESULT_OK && requestCode == FILE_SELECT_REQUEST_CODE) {
            String path = H.getPath(data.getData());
            if (path != null) {
                A.setVideoPath(path);
                goToNextStep.run();

                // Returning here skips re-enabling the button, because the screen is finishing.
                return;
            } else {
                A.resetVideoId();
                H.alert(this, R.string.alert_cant_read_file);
            }
        } else if (resultCode != RESULT_CANCELED) {
            A.resetVideoId();
            H.alert(this, R.string.alert_cant_choose_file);
        }

        manager.EnableChooseFileButton();
    }

    /**
     * Shared by init and onActivityResult; finishing means pressing back on the form does not come
     * back to this picker.
     */
    Runnable goToNextStep = new Runnable() {
        @Override
        public void run() {
            Intent i = new Intent(ChooseFileActivity.this, FileFormActivity.class);
            startActivity(i);
            finish();
        }
    };

}
