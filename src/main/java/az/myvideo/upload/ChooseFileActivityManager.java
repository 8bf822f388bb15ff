/*
 * Runs the choose-file button and the upload progress views of ChooseFileActivity. A click
 * disables the button and opens the system content picker for videos; the activity handles the
 * result and calls EnableChooseFileButton when the pick fails. upload starts a VideoUploadTask
 * with a MyUploadProgress callback. On start the callback swaps the button for the progress panel,
 * it shows percent updates, and on end it restores the picker views and clears _isUploading. The
 * activity's onDestroy calls stopTasks to cancel the task.
 */
package az.myvideo.upload;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import az.myvideo.upload.tasks.VideoUploadTask;

public class ChooseFileActivityManager implements View.OnClickListener {
    /**
     * Request code supplied by the activity, so its onActivityResult can match the picker result.
     */
    private int _REQUEST_CODE;
    private ImageButton _imageButtonChooseFile;
    private Activity _activity;
    private RelativeLayout _relativeLayoutProgress;
    private TextView _textViewUploadProgress;
    private VideoUploadTask _videoUploadTask;
    private ImageView _imageViewBottomText;
    /**
     * Changed only by the progress callbacks, so it is true from onUploadStart to onUploadEnd;
     * onBackPressed reads it to decide whether to ask before leaving.
     */
    private boolean _isUploading;

    public ChooseFileActivityManager(
            Activity activity,
            ImageButton imageButtonChooseFile,
            ImageView imageViewBottomText,
            RelativeLayout relativeLayoutProgress,
            TextView textViewUploadProgress,
            int REQUEST_CODE) {

        _REQUEST_CODE = REQUEST_CODE;
        _imageButtonChooseFile = imageButtonChooseFile;
        _activity = activity;
        _imageViewBottomText = imageViewBottomText;
        _relativeLayoutProgress = relativeLayoutProgress;
        _textViewUploadProgress = textViewUploadProgress;
        _imageButtonChooseFile.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == _imageButtonChooseFile.getId()) {
            // Stays disabled until the activity handles the result, so repeated taps do not open
            // several pickers.
            _imageButtonChooseFile.setEnabled(false);
            Intent intent = new Intent();

            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // CATEGORY_OPENABLE limits the choices to content that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra("return-data", true);

            _activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), _REQUEST_CODE);
        }

    }

    public void upload(String video_path, int video_id) {
        // Each call builds a new task, since an AsyncTask can execute only once.
        _videoUploadTask = new VideoUploadTask(_activity, video_id, new MyUploadProgress());
        _videoUploadTask.execute(video_path);
    }

    private void stopTask(AsyncTask task) {
        // Skips null and already-cancelled tasks; cancel(true) also interrupts the worker thread.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    public void stopTasks() {
        stopTask(_videoUploadTask);
        // Dropping the reference makes a second stopTasks call do nothing.
        _videoUploadTask = null;
    }

    public boolean isUploading() {
        return _isUploading;
    }

    public void EnableChooseFileButton() {
        _imageButtonChooseFile.setEnabled(true);
    }

    private class MyUploadProgress implements UploadProgress {

        /**
         * Looked up when MyUploadProgress is constructed in upload, after the activity has set its
         * content view.
         */
        ImageView imageViewProgressArrow = (ImageView) _activity
                .findViewById(R.id.imageViewProgressArrow);
        Animation animation = AnimationUtils.loadAnimation(_activity, R.anim.rotate);

        @Override
        public void updateProgress(int progress) {

            // A progress of 42 is shown as "42%".
            _textViewUploadProgress.setText(String.valueOf(progress) + "%");
        }

        @Override
        public void onUploadEnd(int resCode) {

            H.log(resCode);

            String resultText;
            // Only result code 10 gets the success text. Any other code, such as 3, is formatted
            // into the error string so the user sees the number.
            if (resCode == 10) {
                resultText = _activity.getString(R.string.alert_upload_success);
            } else {
                resultText = H.format(R.string.alert_upload_error, resCode);
            }

            H.alert(_activity, resultText);

            // Cleared before the views are reset, so the back button stops asking for
            // confirmation.
            _isUploading = false;

            imageViewProgressArrow.clearAnimation();
            _imageViewBottomText.setImageResource(R.drawable.choose_file);
            _imageButtonChooseFile.setVisibility(View.VISIBLE);
            _relativeLayoutProgress.setVisibility(View.GONE);
            _textViewUploadProgress.setText("");

        }

        @Override
        public void onUploadStart() {
            _isUploading = true;

            _imageButtonChooseFile.setVisibility(View.GONE);
            _relativeLayoutProgress.setVisibility(View.VISIBLE);
            _imageViewBottomText.setImageResource(R.drawable.uploading);
            // Shows 0% before the first progress report arrives.
            updateProgress(0);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });

            imageViewProgressArrow.clearAnimation();
            // The arrow's rotation is posted through the view to start 30 ms after the progress
            // panel was made visible above.
            imageViewProgressArrow.postDelayed(new Runnable() {
                public void run() {
                    imageViewProgressArrow.startAnimation(animation);
                }
            }, 30);
        }
    }
}
