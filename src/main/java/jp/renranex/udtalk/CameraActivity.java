/*
 * Shows a live camera preview and scans it for a QR code holding a share link, then hands the
 * decrypted talk info back to the calling activity. The surface callback opens camera 0 once the
 * preview surface exists, sizes and starts the preview when the surface changes, and releases the
 * camera when the surface is destroyed, so mCamera is non-null only between those calls. Autofocus
 * re-arms itself every two seconds, and each successful focus or screen tap requests one preview
 * frame. That frame is decoded off the main thread with ZXing and its token decrypted; if the
 * result has talkId and entryKey, it is returned as the "Text" extra with RESULT_OK.
 */
package jp.renranex.udtalk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.renranex.utils.Crypto;
import jp.renranex.utils.SRLJSONObject;

public class CameraActivity extends Activity {
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; the delayed refocus and the
     * background decode check it for null because they can outlive the camera.
     */
    private Camera mCamera;
    /**
     * Created during activity construction on the main thread, so the runnables posted to it from
     * the timer thread run on the main thread, where the camera is used.
     */
    private final Handler _handler = new Handler();
    private final SurfaceHolder.Callback callback = new SurfaceHolder.Callback(){

        public void surfaceCreated(SurfaceHolder holder) {
            // The camera must be open before the orientation is set and the preview display is
            // attached, because both act on mCamera.
            mCamera = Camera.open(0);
            setCameraDisplayOrientation(0);
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            // The preview size follows the surface size, so it is picked here and not in
            // surfaceCreated, before the preview starts and the first autofocus begins.
            Camera.Size previewSize = getOptimalPreviewSize(previewSizes, width, height);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
            mCamera.autoFocus(autoFocusCallback);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cancelling autofocus before release keeps a pending focus callback from reaching a
            // released camera.
            mCamera.cancelAutoFocus();
            mCamera.release();
            mCamera = null;
        }

    };

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){

        public void onAutoFocus(boolean success, Camera camera) {
            final Timer timer = new Timer();
            // The task cancels its own timer on its first run, so each focus result schedules
            // exactly one retry 2000 ms later, not a repeating one.
            timer.scheduleAtFixedRate(new TimerTask(){

                public void run() {
                    timer.cancel();
                    _handler.post(() -> {
                        if (mCamera != null) {
                            mCamera.autoFocus(autoFocusCallback);
                        }
                    });
                }
            }, 2000, 2000);
            if (success) {
                // Only a successful focus requests a frame, and as a one-shot request it delivers
                // at most one frame per focus cycle.
                camera.setOneShotPreviewCallback(previewCallback);
            }
        }

    };

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback(){

        public void onPreviewFrame(final byte[] data, Camera camera) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CameraActivity.this);
            alertDialogBuilder.setTitle(CameraActivity.this.getString(R.string.app_name));
            alertDialogBuilder.setMessage(CameraActivity.this.getString(R.string.message_qrcode_detecting));
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.create();
            ImageView frameImageView = (ImageView)CameraActivity.this.findViewById(R.id.frameImageView);
            DisplayMetrics metrics = CameraActivity.this.getResources().getDisplayMetrics();
            int width = frameImageView.getWidth();
            // For example, at density 3.0 a frame view 600 px wide gives a crop width of 600 / 2.0
            // = 300; at density 2.0 the width stays 600, and at density 1.0 or below it is not
            // changed.
            if (metrics.density > 1.0f) {
                width = (int)(width / (metrics.density - 1.0f));
            }
            final int finalWidth = width;
            // Read here on the main thread, while the camera is open: surfaceDestroyed may release
            // it before the background task runs.
            Camera.Parameters parameters = camera.getParameters();
            // The frame data is laid out at the preview size, so these dimensions are what the
            // luminance source needs to index it.
            final int preWidth = parameters.getPreviewSize().width;
            final int preHeight = parameters.getPreviewSize().height;
            new AsyncTask<Uri.Builder, Void, String>(){

                @Override
                protected String doInBackground(Uri.Builder ... params) {
                    // Returns null when the camera has been released in the meantime, which shows
                    // the "not detected" toast.
                    if (mCamera == null) {
                        return null;
                    }
                    String talkInfo = null;
                    // Outside Moverio mode only the centered square under the frame image is scanned
                    PlanarYUVLuminanceSource source = MainActivity.isForMoverio ? new PlanarYUVLuminanceSource(data, preWidth, preHeight, 0, 0, preWidth, preHeight, false) : new PlanarYUVLuminanceSource(data, preWidth, preHeight, (preWidth - finalWidth) / 2, (preHeight - finalWidth) / 2, finalWidth, finalWidth, false);
                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    QRCodeReader qrCodeReader = new QRCodeReader();

                    try {
                        String urlStr = qrCodeReader.decode(binaryBitmap).getText();
                        // Any decode, parse or decrypt exception leaves talkInfo null, which shows the
                        // "not detected" toast.
                        talkInfo = decryptSharingURL(urlStr);
                    }
                    catch (Exception ex) {
                        Log.d("result", "no read....");
                    }
                    return talkInfo;
                }

                @Override
                protected void onPostExecute(String result) {
                    // A non-null result that lacks talkId or entryKey after expansion leaves the
                    // activity open with no toast.
                    if (result != null) {
                        SRLJSONObject talkJson = new SRLJSONObject(result);
                        talkJson = MainActivity.expandShringTalkInfo(talkJson);
                        if (talkJson.has("talkId") && talkJson.has("entryKey")) {
                            Intent intent = new Intent();
                            // The decrypted string is returned as it is, not the expanded JSON.
                            intent.putExtra("Text", result);
                            CameraActivity.this.setResult(RESULT_OK, intent);
                            CameraActivity.this.finish();
                        }
                    } else {
                        Toast.makeText(CameraActivity.this.getApplicationContext(), R.string.message_qrcode_not_detected, Toast.LENGTH_SHORT).show();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri.Builder[0]);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_camera);
        SurfaceView previewSurfaceView = this.findViewById(R.id.previewSurfaceView);
        Window window = this.getWindow();
        // FLAG_KEEP_SCREEN_ON keeps the screen awake while scanning.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ActionBar actionBar = this.getActionBar();
        // The home button is handled in onOptionsItemSelected, which finishes without setting a
        // result.
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (MainActivity.isForMoverio) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        SurfaceHolder holder = previewSurfaceView.getHolder();
        holder.addCallback(this.callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from surfaceCreated right after the camera opens, because it sets the orientation on
     * mCamera.
     */
    public void setCameraDisplayOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: {
                degrees = 0;
                break;
            }
            case Surface.ROTATION_90: {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180: {
                degrees = 180;
                break;
            }
            case Surface.ROTATION_270: {
                degrees = 270;
            }
        }
        // For example, a back camera mounted at 90 with the display at rotation 0 gives (90 - 0 +
        // 360) % 360 = 90. A front camera at 270 with rotation 90 gives (360 - 360 % 360) % 360 =
        // 0, since the front preview is mirrored.
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
        this.mCamera.setDisplayOrientation(result);
    }

    /**
     * Prefers sizes whose aspect ratio lies within 0.1 of the target and, among those, the one
     * whose height is nearest the surface height. If no size matches the ratio, it takes the
     * nearest height alone, and it returns null only for a null or empty list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        // The target is height over width while each candidate's ratio is width over height. A
        // portrait 1080x1920 surface gives 1.778, which matches a landscape 1920x1080 camera size.
        double targetRatio = (double)height / (double)width;
        if (sizes == null) {
            return null;
        }
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = height;
        for (Camera.Size size : sizes) {
            double ratio = (double)size.width / (double)size.height;
            // Strict less-than keeps the first of several sizes that are equally close.
            if (!(Math.abs(ratio - targetRatio) > 0.1) && Math.abs((double)size.height - (double)targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs((double)size.height - (double)targetHeight);
            }
        }
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (!(Math.abs((double)size.height - (double)targetHeight) < minDiff)) continue;
                optimalSize = size;
                minDiff = Math.abs((double)size.height - (double)targetHeight);
            }
        }
        return optimalSize;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.mCamera != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            // A tap asks for one more frame to scan at once, without waiting for the next
            // successful focus.
            this.mCamera.setOneShotPreviewCallback(this.previewCallback);
        }
        return super.onTouchEvent(event);
    }


    /**
     * The talk info in a share link (a QR code's text or an invitation's URL).
     */
    static String decryptSharingURL(String urlStr) throws Exception {
        Uri url = Uri.parse(urlStr);
        if (url != null) {
            // Only the "token" query parameter is decrypted. A missing parameter
            // gives null. A URI that has no query support throws, which the callers
            // take as a failed read.
            urlStr = url.getQueryParameter("token");
        }
        // The string "udtalk" is passed as the first argument to Crypto.decrypt, and null as the
        // third.
        return urlStr != null ? Crypto.decrypt("udtalk", urlStr, null) : urlStr;
    }
}
