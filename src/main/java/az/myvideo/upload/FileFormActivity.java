/*
 * Second screen of the upload flow: a form for a video's category, contest, title and description.
 * It registers with A and hands init to H.checkInternetConnection. init gives the form's views to
 * a FileFormActivityManager, which loads the choices and saves the details. onDestroy cancels the
 * manager's tasks and clears A's activity only if it still points here.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

public class FileFormActivity extends Activity {

    private FileFormActivityManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_form);
        A.setActivity(this, new Handler());

        H.checkInternetConnection(this, new Runnable() {
            @Override
            public void run() {
                init();
            }
        });
    }

    private void init() {

        Button buttonUploadFile = (Button) findViewById(R.id.buttonUploadFile);
        Spinner spinnerCategories = (Spinner) findViewById(R.id.spinnerCategories);
        ImageView imageViewErrorSpinnerCategories = (ImageView) findViewById(R.id.imageViewErrorSpinnerCategories);
        Spinner spinnerContests = (Spinner) findViewById(R.id.spinnerContests);
        EditText editTextTitle = (EditText) findViewById(R.id.editTextTitle);
        EditText editTextDescription = (EditText) findViewById(R.id.editTextDescription);

        // Built only inside init, so manager stays null if init never runs, which is why onDestroy
        // checks it.
        manager = new FileFormActivityManager(this, buttonUploadFile, spinnerCategories, imageViewErrorSpinnerCategories, spinnerContests, editTextTitle, editTextDescription);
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
    protected void onDestroy() {
        if (manager != null) {
            manager.stopTasks();
        }
        // Unlike in ChooseFileActivity, the dialog is dismissed here whether or not this screen
        // still holds A's activity.
        H.dismissBufferingDialog();
        // The next screen may already have taken A's activity.
        if (A.activity == this) {
            A.resetActivity();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on each resume, because another screen may have set A's activity in the
        // meantime.
        A.setActivity(this, new Handler());
    }

}
