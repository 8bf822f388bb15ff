/*
 * Runs the video details form. On construction it takes the chosen path out of A, starts
 * CategoriesAndContestTask with both spinners and their adapters, and sets up validation for the
 * title field and the category spinner. A click on the upload button validates the form, shows a
 * buffering dialog and runs SaveVideoDetailsTask. Its completion callback reopens
 * ChooseFileActivity with A's video id and the kept path, so the upload can start there. stopTasks
 * cancels both tasks when the activity is destroyed.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import az.myvideo.upload.adapters.SpinnerAdapter;
import az.myvideo.upload.tasks.CategoriesAndContestTask;
import az.myvideo.upload.tasks.SaveVideoDetailsTask;

public class FileFormActivityManager implements View.OnClickListener {

    private Button _buttonUploadFile;
    private Activity _activity;
    private EditText _editTextDescription;
    private Spinner _spinnerCategories;
    private Spinner _spinnerContests;
    private EditText _editTextTitle;
    private ImageView _imageViewErrorSpinnerCategories;
    /**
     * Copied from A before A is reset, so the path survives here for the hand-off back to
     * ChooseFileActivity.
     */
    private String _video_path;

    private SaveVideoDetailsTask _saveVideoDetailsTask;
    private CategoriesAndContestTask _categoriesAndContestTask;

    public FileFormActivityManager(Activity activity,
                                   Button buttonUploadFile,
                                   Spinner spinnerCategories,
                                   ImageView imageViewErrorSpinnerCategories,
                                   Spinner spinnerContests,
                                   EditText editTextTitle,
                                   EditText editTextDescription) {

        _video_path = A.getVideoPath();

        // With A's path and id cleared, ChooseFileActivity's init will not skip straight back
        // here, and isSetVideoId stays false until a new id is set.
        A.resetVideoPath();
        A.resetVideoId();

        _activity = activity;
        _buttonUploadFile = buttonUploadFile;
        _editTextDescription = editTextDescription;
        _spinnerCategories = spinnerCategories;
        _spinnerContests = spinnerContests;
        _editTextTitle = editTextTitle;
        _imageViewErrorSpinnerCategories = imageViewErrorSpinnerCategories;

        _editTextTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the title error as soon as any text is typed; the empty-title check in
                // onClick is what sets it.
                if (s != null && s.length() > 0 && _editTextTitle.getError() != null) {
                    _editTextTitle.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        /***Start SpinnerAdapter***/

        SpinnerAdapter _spinnerContestsAdapter = new SpinnerAdapter(_activity);
        SpinnerAdapter _spinnerCategoriesAdapter = new SpinnerAdapter(_activity);

        _spinnerContests.setAdapter(_spinnerContestsAdapter);
        _spinnerCategories.setAdapter(_spinnerCategoriesAdapter);

        // The contest spinner starts hidden, and onClick never validates it.
        _spinnerContests.setVisibility(View.INVISIBLE);

        /***End SpinnerAdapter***/


        _categoriesAndContestTask = new CategoriesAndContestTask(_activity,
                _spinnerCategories, _spinnerCategoriesAdapter, _spinnerContests,
                _spinnerContestsAdapter);

        // Starts loading as soon as the form is built; the reference is kept so stopTasks can
        // cancel it.
        _categoriesAndContestTask.execute();

        _buttonUploadFile.setOnClickListener(this);

        _spinnerCategories
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Ids of 0 and below count as no choice, matching the < 1 check in
                        // onClick, so only a real category hides the error icon.
                        if (id > 0) {
                            _imageViewErrorSpinnerCategories
                                    .setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

    }

    @Override
    public void onClick(View v) {

        // Clicks are ignored while A holds a positive video id, so a set id blocks any further
        // save.
        if (v.getId() == _buttonUploadFile.getId()
                && !A.isSetVideoId()) {

            // Both checks run even when the first fails, so every error shows at once, and the
            // title's requestFocus runs last and wins.
            Boolean doSaveVideoDetails = true;

            // A hidden category spinner is not validated.
            if (_spinnerCategories.getVisibility() == View.VISIBLE
                    && _spinnerCategories.getSelectedItemId() < 1) {
                _imageViewErrorSpinnerCategories.setVisibility(View.VISIBLE);
                _spinnerCategories.requestFocus();
                doSaveVideoDetails = false;
            }

            // A title of only spaces counts as empty, and the field's hint becomes the error text.
            if (_editTextTitle.getText().toString().trim()
                    .equalsIgnoreCase("")) {
                _editTextTitle.setError(_editTextTitle.getHint());
                _editTextTitle.requestFocus();
                doSaveVideoDetails = false;
            }

            if (doSaveVideoDetails) {

                    // Shown here and dismissed by FileFormActivity.onDestroy when this form
                    // closes.
                    H.showBufferingDialog(_activity);

                    _saveVideoDetailsTask = new SaveVideoDetailsTask(_activity,
                            _spinnerCategories, _spinnerContests, _editTextTitle,
                            _editTextDescription, new Runnable() {

                        @Override
                        public void run() {
                            Intent i = new Intent(_activity,
                                    ChooseFileActivity.class);
                            // The id is read when the callback runs, so it carries whatever A
                            // holds after the save, not the value at click time.
                            i.putExtra("video_id", A.getVideoId());
                            i.putExtra("video_path", _video_path);
                            _activity.startActivity(i);
                            // Finishing keeps this form out of the back stack beneath the reopened
                            // picker.
                            _activity.finish();
                        }
                    });

                    _saveVideoDetailsTask.execute();
            }

        }
    }

    private void stopTask(AsyncTask task) {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    /**
     * Both tasks are cancelled before their references are dropped, so a repeated call does
     * nothing.
     */
    public void stopTasks() {
        stopTask(_categoriesAndContestTask);
        stopTask(_saveVideoDetailsTask);
        _saveVideoDetailsTask = null;
        _categoriesAndContestTask = null;
    }

}
