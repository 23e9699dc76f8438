/*
 * Connects three WebView requests to MainActivity fields. Load progress animates the shared
 * ProgressLine. A file chooser parks the page's callback and a camera target for request 11. A
 * location prompt is either answered at once or parked with its origin for request 12. The
 * activity's onActivityResult and onRequestPermissionsResult later finish the parked requests.
 */
package app.webutil;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ir.dorrarel.app.MainActivity;
import ir.dorrarel.app.ProgressLine;

/** Progress, file chooser (request 11) and geolocation prompts (request 12) of the WebView. */
public final class HilmaWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public HilmaWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressLine line = activity.progressLine;
        // Cancelling the old animator first stops two animators from writing progress together.
        // The new one starts from the value currently drawn, so a report of 60 after 20 glides
        // from 0.2 to 0.6 over 200 ms.
        if (line.animator != null) line.animator.cancel();
        line.animator = ValueAnimator.ofFloat(line.progress, newProgress / 100f);
        line.animator.setDuration(200);
        line.animator.addUpdateListener(new ProgressAnimListener(line, 0));
        line.animator.start();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
            FileChooserParams params) {
        // The callback is stored before anything can fail, so the result for request 11 can reach
        // the page. It is cleared again below if no chooser starts.
        activity.filePathCallback = callback;
        // The camera writes into a prepared MediaStore item; onActivityResult keeps or deletes it.
        activity.clearCameraUri();
        // params.createIntent() builds the picker from the page's own request. With a null title
        // the chooser uses its default heading.
        Intent chooser = Intent.createChooser(params.createIntent(), null);
        try {
            // The MediaStore row is created up front so the camera app has a target to write into.
            // FLAG_GRANT_WRITE_URI_PERMISSION lets it write there.
            activity.cameraImageUri = activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraImageUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        } catch (Exception ignored) {
            // No MediaStore item: the chooser offers no camera.
        }
        try {
            activity.startActivityForResult(chooser, 11);
        } catch (ActivityNotFoundException e) {
            // Both fields are cleared so a later result cannot reach this callback or this camera
            // row. Returning false tells the WebView that no chooser is showing.
            activity.filePathCallback = null;
            activity.clearCameraUri();
            return false;
        }
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        // Either fine or coarse location is enough to allow the origin at once. The retain
        // argument of false keeps WebView from remembering the decision.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        // Answered in onRequestPermissionsResult.
        activity.geoCallback = callback;
        activity.geoOrigin = origin;
        // Both location permissions are requested together. Request code 12 ties the answer back
        // to the parked callback and origin.
        activity.requestPermissions(new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 12);
    }
}
