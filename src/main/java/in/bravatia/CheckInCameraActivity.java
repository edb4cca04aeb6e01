/*
 * Hands picture-taking to whichever app answers ACTION_IMAGE_CAPTURE and tells it to write into a
 * timestamped file in the app's external files directory. The activity reports success only when
 * that file is non-empty. The chosen path is its only state, and it is saved with the instance
 * state, so a recreated activity can still check the file when the result arrives.
 */
package in.bravatia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Takes the check-in picture through the device's camera app and returns its path under
 * CheckInActivity.CHECKIN_PATH_EXTRA, or RESULT_CANCELED when no picture was taken.
 */
public class CheckInCameraActivity extends Activity {

    private static final int TAKE_PICTURE = 1;
    private static final String STATE_PATH = "path";
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the camera was already launched before recreation, so only the path
        // is restored; launching again would start a second capture.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString(STATE_PATH);
            return;
        }
        File picture = new File(getExternalFilesDir(null), "checkin_" + System.currentTimeMillis() + ".jpg");
        path = picture.getAbsolutePath();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture));
        try {
            startActivityForResult(camera, TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            // With no camera app installed no result will ever arrive, so the activity cancels at
            // once.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PATH, path);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // File.length() is 0 both for an empty file and for a missing one, so a camera that
        // returns RESULT_OK without writing the picture still yields a cancel.
        if (requestCode == TAKE_PICTURE && resultCode == RESULT_OK && new File(path).length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra(CheckInActivity.CHECKIN_PATH_EXTRA, path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
