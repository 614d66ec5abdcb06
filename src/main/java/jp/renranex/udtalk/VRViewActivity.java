/*
 * Shows the camera preview in two texture panes, each overlaid with the same recent utterance text
 * and, when translation is on, its translation. onCreate takes the group list and container map
 * from the static UtteranceActivity reference. Each "onDataReceived" broadcast received between
 * onResume and onPause rebuilds both text columns from them. Off Moverio, the camera opens once
 * the left texture is available, and one repeating preview request feeds both panes; pause, back,
 * double tap and destroy close it. layoutPreviews sizes panes from _displayCount and places the
 * text panel by _textViewDirection; gestures change these and the font size, persisting direction
 * and size.
 */
package jp.renranex.udtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.renranex.db.UtteranceContainerObject;
import jp.renranex.db.UtteranceObject;
import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLTextView;

public class VRViewActivity
        extends BaseActivity
        implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener
{
    /**
     * Must be set before this activity is created: onCreate dereferences it without a null check
     * to get the utterance group list and container map that both text columns are built from.
     */
    static public UtteranceActivity _utteranceActivity;
    private RelativeLayout mRelativeLayoutLeft;
    private RelativeLayout mRelativeLayoutRight;
    private LinearLayout textViewLinearLayoutLeft;
    private LinearLayout textViewLinearLayoutRight;
    private TextureView mTextureViewLeft;
    private TextureView mTextureViewRight;
    /**
     * Created with the activity on the main thread, so work posted here and the camera device
     * callbacks run on the UI thread. Posting also defers work until the current message, such as
     * a lifecycle callback, has finished.
     */
    private final Handler mMainHandler = new Handler();
    /**
     * Number of preview panes across the screen, 1 or 2; every pane and text panel width in
     * layoutPreviews is divided by it. A two-finger tap toggles it, except on Moverio, where it
     * stays 1.
     */
    int _displayCount = 1;

    GestureDetector _gestureDetector;
    ScaleGestureDetector _scaleGestureDetector;
    /**
     * Font size for all overlay text. It is loaded from "vr_view_font_size", and the pinch handler
     * keeps it within 8 to 60 and saves it back.
     */
    private float _textSize = 10.0f;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The relayout runs as a later main-thread message and reads the display's real size and
        // rotation afresh, so panes and preview transforms follow the new configuration.
        mMainHandler.post
        (
            ()->
            {
                layoutPreviews();
            }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrview);

        _preferences = new UDTPreferences(this);
        // A failure while reading either preference leaves the defaults, 10.0 and 0, in place.
        // Reading stops at the first failure, so a failing size read also skips the direction.
        try
        {
            _textSize = _preferences.getFloat("vr_view_font_size", 10.0f);
            _textViewDirection = _preferences.getInt("text_view_direction", 0);
        }
        catch (Exception e)
        {
        }

        RelativeLayout baseLayout = findViewById(R.id.baseRelativeLayout);
        ViewGroup.LayoutParams baseLayoutLayoutParams = baseLayout.getLayoutParams();

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getRealSize(size);
        // Provisional preview size: the base layout's declared width, which is a negative constant
        // if the XML uses MATCH_PARENT or WRAP_CONTENT, and the real screen height. openCamera
        // replaces it; without a camera, as on Moverio, setOrientation keeps using this value.
        previewSize = new Size(baseLayoutLayoutParams.width, size.y);

        mTextureViewLeft = findViewById(R.id.textureViewLeft);
        mTextureViewRight = findViewById(R.id.textureViewRight);
        textViewLinearLayoutLeft = findViewById(R.id.textViewLinearLayoutLeft);
        textViewLinearLayoutRight = findViewById(R.id.textViewLinearLayoutRight);
        mRelativeLayoutLeft = findViewById(R.id.relativeLayoutLeft);
        mRelativeLayoutRight = findViewById(R.id.relativeLayoutRight);

        // The activity is its own tap and double-tap listener; onTouchEvent feeds every event to
        // this detector and to the pinch detector.
        _gestureDetector = new GestureDetector(VRViewActivity.this, VRViewActivity.this);
        _scaleGestureDetector = new ScaleGestureDetector(VRViewActivity.this, _simpleOnScaleGestureListener);

        // One typeface from the app assets is shared by every text item that makeUtteranceText and
        // makeTranslateText build.
        _boldFontTypeFace = Typeface.createFromAsset(getAssets(), "fonts/IwaUCDAGothMp.ttf");

        // Stores the collections returned by the utterance activity; every rebuild reads groups
        // and containers through these two fields.
        _utteranceGroupArrayList = _utteranceActivity.getUtteranceGroupArrayList();
        _utteranceContainerObjectHashMap = _utteranceActivity.getUtteranceContainerHashMap();

        // The receiver is created here but registered only in onResume and unregistered in
        // onPause, so text refreshes happen only while the activity is resumed.
        receiver = new MyBroadcastReceiver();
        intentFilter = new IntentFilter();

        intentFilter.addAction("onDataReceived");

        // Fills both text columns once at start, so content shows before any broadcast arrives.
        reloadUtteranceText();
        reloadTranslateText();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Moverio is held to a single pane; onTouchEvent also refuses the two-finger toggle there.
        if (MainActivity.isForMoverio)
            _displayCount = 1;

        if (MainActivity.isForMoverio)
        {
            // The immersive flags are reapplied every 2 seconds, starting 2 seconds in. The timer
            // runs on its own thread, so the view call is posted to the main handler. This
            // re-hides any system bars the user has swiped back. onDestroy cancels the timer.
            _fullScreenTimer = new Timer();
            _fullScreenTimer.schedule
            (
                new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        mMainHandler.post
                        (
                            ()->
                            {
                                getWindow().getDecorView().setSystemUiVisibility
                                (
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                                );
                            }
                        );
                    }
                },
                2000,
                2000
            );
        }
    }
    /**
     * Set by the state callback's onOpened and cleared on close, disconnect or error.
     * createCameraPreviewSession and the session's onConfigured depend on it being non-null.
     */
    private CameraDevice mCameraDevice;

    /**
     * Requests the first camera in the list and sets previewSize from its JPEG sizes. The open
     * call is asynchronous, and its callbacks run on the main thread, which this method also runs
     * on. As a result, previewSize is updated before onOpened can build the session with it.
     */
    private void openCamera()
    {
        String cameraId = "";
        CameraManager cameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            cameraId = cameraManager.getCameraIdList()[0];
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
        try
        {
            // The callbacks run on mMainHandler, which was created with the activity and
            // therefore runs on the UI thread's looper.
            cameraManager.openCamera
            (
                cameraId,
                mStateCallback,
                mMainHandler
            );

            CameraCharacteristics cameraCharacteristics = cameraManager.
                getCameraCharacteristics(cameraId);

            // カメラの向き
            Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null)
            {
                switch (facing)
                {
                }
            }

            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);

            // Takes the first JPEG size the map lists and divides each side by 5 with integer
            // division, so 4032x3024 gives 806x604; both panes' buffers use this size.
            Size largest = sizes[0];
            previewSize = new Size(largest.getWidth() / 5, largest.getHeight() / 5);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * onOpened stores the device and then builds the session. The other callbacks close the device
     * they are given, which may arrive before onOpened; closing a closed device does nothing.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback()
    {

        @Override
        public void onOpened(@NonNull CameraDevice camera)
        {
            mCameraDevice = camera;
            createCameraPreviewSession();
        }
        @Override
        public void onDisconnected(@NonNull CameraDevice camera)
        {
            camera.close();
            mCameraDevice = null;
        }
        @Override
        public void onError(@NonNull CameraDevice camera, int error)
        {
            camera.close();
            mCameraDevice = null;
        }
    };

    /**
     * Buffer size for both preview surfaces, and the ratio setOrientation uses to stretch the
     * preview vertically.
     */
    Size previewSize;

    /**
     * Runs from onOpened. Both texture views' surfaces are dereferenced, so the right view's
     * texture must be available too, although only the left one's availability triggers opening.
     * One preview request targets both surfaces, so both panes show the same frame stream.
     */
    private void createCameraPreviewSession()
    {
        SurfaceTexture surfaceTextureLeft = mTextureViewLeft.getSurfaceTexture();
        SurfaceTexture surfaceTextureRight = mTextureViewRight.getSurfaceTexture();
        // Both buffers get previewSize before the session is created, because the camera takes its
        // output size for a SurfaceTexture from the default buffer size.
        surfaceTextureLeft.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        surfaceTextureRight.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface previewSurfaceLeft = new Surface(surfaceTextureLeft);
        Surface previewSurfaceRight = new Surface(surfaceTextureRight);

        try
        {
            CaptureRequest.Builder builder = mCameraDevice
            .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            builder.addTarget(previewSurfaceLeft);
            builder.addTarget(previewSurfaceRight);

            // Kept in a field because the session's onConfigured, which runs later, starts it.
            mPreviewRequest = builder.build();
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }

        try
        {
            // The session's outputs must include every surface the request targets, so the same
            // two surfaces are listed. A null handler delivers the session callbacks on the
            // calling thread's looper, here the main thread.
            mCameraDevice.createCaptureSession
            (
                Arrays.asList
                (
                    previewSurfaceLeft,
                    previewSurfaceRight
                ),
                new CameraCaptureSession.StateCallback()
                {
                    @Override
                    public void onConfigured(@NonNull CameraCaptureSession session)
                    {
                        // The device may have been closed by pause, back or double tap between
                        // creating the session and this callback; in that case no request is
                        // started.
                        if (mCameraDevice == null)
                        {
                            return;
                        }
                        try
                        {
                            // Repeats the preview request until the session or device closes; no
                            // per-capture callback or handler is used.
                            session.setRepeatingRequest
                            (
                                mPreviewRequest,
                                null,
                                null
                            );
                        }
                        catch (CameraAccessException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConfigureFailed(@NonNull CameraCaptureSession session)
                    {

                    }
                },
                null
            );
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    private CaptureRequest mPreviewRequest;

    /**
     * Closes and forgets the device. The null check makes every call after the first a no-op,
     * which matters because pause, back, double tap and destroy can each call it during one exit.
     */
    void closeCamera()
    {
        if (null != mCameraDevice)
        {
            mCameraDevice.close();
            mCameraDevice = null;
        }
    }

    IntentFilter intentFilter;
    MyBroadcastReceiver receiver;

    /**
     * Created only on Moverio; otherwise null, which onDestroy checks before cancelling.
     */
    Timer _fullScreenTimer;

    @Override
    protected void onResume() {
        super.onResume();

        getWindow().getDecorView().setSystemUiVisibility
                (
                        // Do not shift the layout when hiding/showing the status bar.
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                // Lay out as if the status bar were hidden.
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                // Do not shift the layout when hiding/showing the navigation bar.
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                // Fullscreen
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                // Hide navigation bar.
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                // Use immersive mode so the user can bring back the system bars temporarily.
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                );

        // Only non-Moverio devices use the camera; on Moverio no camera is opened, and only the
        // panes and text are laid out.
        if (MainActivity.isForMoverio == false)
        {
            // The listener is set on every resume; only the left texture's availability triggers
            // opening the camera and a relayout.
            mTextureViewLeft.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
            {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
                {
                    openCamera();
                    mMainHandler.post
                            (
                                    () ->
                                    {
                                        layoutPreviews();
                                    }
                            );
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
                {
                    Log.d("UDTalk", String.format("%d, %d", width, height));
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
                {
                    // Returning true lets the TextureView release the SurfaceTexture itself when
                    // it is destroyed.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface)
                {

                }
            });

            // Back from a pause the surface may still be there, and then the listener does not
            // fire again.
            if (mTextureViewLeft.isAvailable())
                openCamera();
        }

        // This relayout runs on every resume, with or without a camera, so the panes and text
        // panel are sized from the current display.
        mMainHandler.post
                (
                        ()->
                        {
                            layoutPreviews();
                        }
                );


        // The flagged registration overload is reached only through the helper, behind this
        // version check; older versions use the plain two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ReceiverRegistrationHelper.registerReceiver
                    (
                            this,
                            receiver,
                            intentFilter,
                            Context.RECEIVER_EXPORTED
                    );
        }
        else
        {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Mirrors onResume, so each resume's registration is paired with one unregistration.
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // two must stay paired.
        closeCamera();
        unregisterReceiver(receiver);
    }

    /**
     * Text panel position, loaded from "text_view_direction": 0 is a bottom strip, 1 a left
     * column, 2 a top strip, and any other value a right column. A single tap advances it and
     * wraps 3 back to 0.
     */
    int _textViewDirection = 0;

    /**
     * Registered for the "onDataReceived" action. Any matching broadcast, whatever its extras,
     * rebuilds both text columns from the shared utterance data.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadUtteranceText();
            reloadTranslateText();
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Without cancelling, the Moverio timer thread would keep posting the flag update after
        // the activity is destroyed.
        if (_fullScreenTimer != null)
            _fullScreenTimer.cancel();

        closeCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();

        return true;
    }

    /**
     * Back closes the camera before the default key handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                closeCamera();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            int keyCode = event.getKeyCode();
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_BUTTON_B:
                    break;
                case KeyEvent.KEYCODE_BACK:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sizes the base layout, both panes and the text panels from the real display size. With two
     * panes on a screen wider than 640 dp, the base is capped at 640x360 dp; at density 3, a
     * 2400x1080 screen gives a 1920x1080 base and 960-pixel panes. With one pane, the base and
     * each pane span the full screen.
     */
    private void layoutPreviews()
    {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0, 0);
        display.getRealSize(size);

        RelativeLayout baseLayout = findViewById(R.id.baseRelativeLayout);
        ViewGroup.LayoutParams baseLayoutLayoutParams = baseLayout.getLayoutParams();
        if (_displayCount > 1)
        {
            if (size.x > convertDp2Px(640, VRViewActivity.this))
            {
                baseLayoutLayoutParams.width = (int)(convertDp2Px(640, VRViewActivity.this));
                baseLayoutLayoutParams.height = (int)(convertDp2Px(360, VRViewActivity.this));
            }
            else
            {
                baseLayoutLayoutParams.width = size.x;
                baseLayoutLayoutParams.height = size.y;
            }

            baseLayout.setLayoutParams(baseLayoutLayoutParams);
            // From here on, size holds the base layout's size, so all widths below derive from the
            // capped area.
            size = new Point(baseLayoutLayoutParams.width, baseLayoutLayoutParams.height);
        }
        else
        {
            baseLayoutLayoutParams.width = size.x;
            baseLayoutLayoutParams.height = size.y;
            baseLayout.setLayoutParams(baseLayoutLayoutParams);
        }

        ViewGroup.LayoutParams textureViewLeftLayoutParams = mTextureViewLeft.getLayoutParams();
        ViewGroup.LayoutParams textureViewRightLayoutParams = mTextureViewRight.getLayoutParams();

        ViewGroup.LayoutParams relativeLayoutLeftLayoutParams = mRelativeLayoutLeft.getLayoutParams();
        ViewGroup.LayoutParams relativeLayoutRightLayoutParams = mRelativeLayoutRight.getLayoutParams();

        RelativeLayout.LayoutParams textViewLinearLayoutLeftLayoutParams = (RelativeLayout.LayoutParams) textViewLinearLayoutLeft.getLayoutParams();
        RelativeLayout.LayoutParams textViewLinearLayoutRightLayoutParams = (RelativeLayout.LayoutParams) textViewLinearLayoutRight.getLayoutParams();

        textureViewLeftLayoutParams.width = size.x / _displayCount;
        textureViewLeftLayoutParams.height = size.y;
        textureViewRightLayoutParams.width = size.x / _displayCount;
        textureViewRightLayoutParams.height = size.y;
        mTextureViewLeft.setLayoutParams(textureViewLeftLayoutParams);
        mTextureViewRight.setLayoutParams(textureViewRightLayoutParams);

        relativeLayoutLeftLayoutParams.width = size.x / _displayCount;
        relativeLayoutRightLayoutParams.width = size.x / _displayCount;
        mRelativeLayoutLeft.setLayoutParams(relativeLayoutLeftLayoutParams);
        mRelativeLayoutRight.setLayoutParams(relativeLayoutRightLayoutParams);

        // Each branch sets the panel's size and its parent-alignment rules. addRule with 0 clears
        // a rule and a nonzero value enables it, so three edges are pinned. Branch 0 leaves the
        // top free, giving a strip along the bottom that is one third of the pane high.
        if (_textViewDirection == 0)
        {
            class TextAlign
            {
                TextAlign
                (
                    Point size,
                    RelativeLayout.LayoutParams linearLayoutLayoutParams
                )
                {
                    linearLayoutLayoutParams.width = size.x / _displayCount;
                    linearLayoutLayoutParams.height = size.y / 3;
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_TOP,
                        0
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_LEFT,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_RIGHT,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_BOTTOM,
                        1
                    );
                }
            }
            new TextAlign(size, textViewLinearLayoutLeftLayoutParams);
            new TextAlign(size, textViewLinearLayoutRightLayoutParams);
        }
        else if (_textViewDirection == 1)
        {
            // Branch 1 makes a full-height column one third of a pane wide, pinned left; with two
            // panes on a 1920-pixel base, it is 1920 / 3 / 2 = 320 pixels wide.
            class TextAlign
            {
                TextAlign
                (
                    Point size,
                    RelativeLayout.LayoutParams linearLayoutLayoutParams
                )
                {
                    linearLayoutLayoutParams.width = size.x / 3 / _displayCount;
                    linearLayoutLayoutParams.height = size.y;
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_TOP,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_LEFT,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_RIGHT,
                        0
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_BOTTOM,
                        1
                    );
                }
            }
            new TextAlign(size, textViewLinearLayoutLeftLayoutParams);
            new TextAlign(size, textViewLinearLayoutRightLayoutParams);
        }
        else if (_textViewDirection == 2)
        {
            // Branch 2 matches branch 0 but clears the bottom rule instead of the top one, putting
            // the strip at the top.
            class TextAlign
            {
                TextAlign
                (
                    Point size,
                    RelativeLayout.LayoutParams linearLayoutLayoutParams
                )
                {
                    linearLayoutLayoutParams.width = size.x / _displayCount;
                    linearLayoutLayoutParams.height = size.y / 3;
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_TOP,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_LEFT,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_RIGHT,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_BOTTOM,
                        0
                    );
                }
            }
            new TextAlign(size, textViewLinearLayoutLeftLayoutParams);
            new TextAlign(size, textViewLinearLayoutRightLayoutParams);
        }
        else
        {
            // Any other direction value lands here: a full-height, one-third-width column pinned
            // to the right.
            class TextAlign
            {
                TextAlign
                (
                    Point size,
                    RelativeLayout.LayoutParams linearLayoutLayoutParams
                )
                {
                    linearLayoutLayoutParams.width = size.x / 3 / _displayCount;
                    linearLayoutLayoutParams.height = size.y;
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_TOP,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_LEFT,
                        0
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_RIGHT,
                        1
                    );
                    linearLayoutLayoutParams.addRule
                    (
                        RelativeLayout.ALIGN_PARENT_BOTTOM,
                        1
                    );
                }
            }

            new TextAlign(size, textViewLinearLayoutLeftLayoutParams);
            new TextAlign(size, textViewLinearLayoutRightLayoutParams);
        }

        // The sizes and rules were changed on the existing params objects, and setting them back
        // makes the panels relayout.
        textViewLinearLayoutLeft.setLayoutParams(textViewLinearLayoutLeftLayoutParams);
        textViewLinearLayoutRight.setLayoutParams(textViewLinearLayoutRightLayoutParams);

        // With translation muted, which is the default, the utterance column gets the whole panel
        // width; the translate columns keep their size, and makeTranslateText returns nothing for
        // them while muted.
        boolean isTranslateMute = _preferences.getBoolean("translate_mute", true);

        LinearLayout utteranceViewLeft = findViewById(R.id.utteranceViewLeft);
        LinearLayout utteranceViewRight = findViewById(R.id.utteranceViewRight);
        LinearLayout translateViewLeft = findViewById(R.id.translateViewLeft);
        LinearLayout translateViewRight = findViewById(R.id.translateViewRight);

        ViewGroup.LayoutParams utteranceViewLeftLayoutParams = utteranceViewLeft.getLayoutParams();
        ViewGroup.LayoutParams translateViewLeftLayoutParams = translateViewLeft.getLayoutParams();
        ViewGroup.LayoutParams utteranceViewRightLayoutParams = utteranceViewRight.getLayoutParams();
        ViewGroup.LayoutParams translateViewRightLayoutParams = translateViewRight.getLayoutParams();

        if (isTranslateMute)
        {
            utteranceViewLeftLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            utteranceViewRightLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            utteranceViewLeft.setLayoutParams(utteranceViewLeftLayoutParams);
            utteranceViewRight.setLayoutParams(utteranceViewRightLayoutParams);
        }
        else
        {
            // Otherwise, both statements below subtract the horizontal padding from the panel
            // width, and the rest is halved between the utterance and translation columns: 960
            // with 16-pixel paddings gives 960 - 32 - 32 = 896, so 448 each.
            int textViewLinearLayoutLeftWidth = textViewLinearLayoutLeftLayoutParams.width;
            textViewLinearLayoutLeftWidth -= textViewLinearLayoutLeft.getPaddingLeft() + textViewLinearLayoutLeft.getPaddingRight();
            textViewLinearLayoutLeftWidth -= textViewLinearLayoutLeft.getPaddingLeft() + textViewLinearLayoutLeft.getPaddingRight();
            int textViewLinearLayoutRightWidth = textViewLinearLayoutRightLayoutParams.width;
            textViewLinearLayoutRightWidth -= textViewLinearLayoutRight.getPaddingLeft() + textViewLinearLayoutRight.getPaddingRight();
            textViewLinearLayoutRightWidth -= textViewLinearLayoutRight.getPaddingLeft() + textViewLinearLayoutRight.getPaddingRight();
            utteranceViewLeftLayoutParams.width = textViewLinearLayoutLeftWidth / 2;
            utteranceViewRightLayoutParams.width = textViewLinearLayoutRightWidth / 2;
            translateViewLeftLayoutParams.width = textViewLinearLayoutLeftWidth / 2;
            translateViewRightLayoutParams.width = textViewLinearLayoutRightWidth / 2;
            utteranceViewLeft.setLayoutParams(utteranceViewLeftLayoutParams);
            utteranceViewRight.setLayoutParams(utteranceViewRightLayoutParams);
            translateViewLeft.setLayoutParams(translateViewLeftLayoutParams);
            translateViewRight.setLayoutParams(translateViewRightLayoutParams);
        }

        // Deferred to a later main-thread message; setOrientation reads the pixel sizes just
        // written to the texture views' layout params.
        mMainHandler.post
        (
            ()->
            {
                setOrientation(mTextureViewLeft);
                setOrientation(mTextureViewRight);
            }
        );
    }

    /**
     * Stretches the camera image vertically, then counter-rotates it for the display rotation,
     * both about the view centre. It uses the layout-param pixel sizes set by layoutPreviews, not
     * measured sizes. For a 960x1080 view and an 806x604 preview, previewHeight = 960 * 806 / 604
     * ≈ 1281 and scaleY ≈ 0.843, so scale = 1: X stays 1 and Y scales by about 1.186.
     */
    void setOrientation(TextureView textureView)
    {
        float viewWidth = textureView.getLayoutParams().width;
        float viewHeight = textureView.getLayoutParams().height;

        int rotationDegree = 0;

        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Maps the display rotation constant to degrees, with any other value leaving 0. The
        // matrix rotates by the negative, so a 90-degree display turn rotates the preview by -90.
        switch (rotation)
        {
            case Surface.ROTATION_0:
            {
                rotationDegree = 0;
                break;
            }
            case Surface.ROTATION_90:
            {
                rotationDegree = 90;
                break;
            }
            case Surface.ROTATION_180:
            {
                rotationDegree = 180;
                break;
            }
            case Surface.ROTATION_270:
            {
                rotationDegree = 270;
                break;
            }
        }

        float previewWidth = viewWidth;
        float previewHeight = previewWidth * previewSize.getWidth() / previewSize.getHeight();

        float scaleX = viewWidth / previewWidth;
        float scaleY = viewHeight / previewHeight;

        float scale = scaleX > scaleY ? scaleX : scaleY;

        // For any nonzero width, scaleX is 1 because previewWidth equals viewWidth, so X scales by
        // scale and Y by scale / scaleY.
        float finalScaleX = scaleX * scale;
        float finalScaleY = (previewHeight / viewHeight) * (scaleX > scaleY ? scaleX : scaleY);

        Matrix matrix = new Matrix();

        matrix.postScale(finalScaleX, finalScaleY, viewWidth * 0.5f, viewHeight * 0.5f);
        matrix.postRotate(-rotationDegree, viewWidth * 0.5f, viewHeight * 0.5f);

        textureView.setTransform(matrix);
    }

    /**
     * The scale detector runs first, so isScaled already reflects this event. The pane toggle
     * needs two pointers on a down or pointer-up event and no pinch in the gesture. ACTION_DOWN
     * reports one pointer, so the toggle fires when one of two resting fingers lifts, as
     * ACTION_POINTER_UP with a count of 2.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        _scaleGestureDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);

        if (isScaled == false && (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP))
        {
            int pointerCount = event.getPointerCount();

            // A two-finger tap toggles between one and two previews
            if (MainActivity.isForMoverio == false && pointerCount == 2)
            {
                if (_displayCount == 1)
                    _displayCount = 2;
                else
                    _displayCount = 1;
                layoutPreviews();
            }
        }
        return false;
    }

    /**
     * onScale returns false, so the detector keeps measuring from the span at onScaleBegin.
     * getScaleFactor is therefore the total factor since the pinch began, and it is applied to
     * _beginFontSize rather than to the current size.
     */
    private final ScaleGestureDetector.SimpleOnScaleGestureListener _simpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
        // Font size captured at pinch start; every new size is computed from it.
        float _beginFontSize = 0;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            _beginFontSize = _textSize;
            isScaled = false;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            changeFontSize(detector.getScaleFactor());
            isScaled = true;
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // Applies the final factor once more at pinch end; an unchanged size saves nothing.
            changeFontSize(detector.getScaleFactor());
        }

        // Runs on the main handler. It truncates to one decimal, then clamps to 8..60: a start
        // size of 10 and factor 1.237 give (int) 123.7 = 123, so 12.3; factor 0.75 gives 7.5,
        // which is raised to 8. Only a changed size is saved and rebuilds both columns.
        void changeFontSize(float factor)
        {
            VRViewActivity.this.mMainHandler.post
            (
                ()->
                {
                    float fontSize = ((int) (_beginFontSize * factor * 10)) / 10.0f;
                    if (fontSize < 8.0f) {
                        fontSize = 8.0f;
                    } else if (fontSize >= 60) {
                        fontSize = 60.0f;
                    }
                    if (_textSize != fontSize) {
                        UDTPreferences.UDTPreferencesEditor preferenceEditor = _preferences.edit();
                        preferenceEditor.putFloat("vr_view_font_size", fontSize);
                        preferenceEditor.commit();
                        _textSize = fontSize;
                        VRViewActivity.this.reloadUtteranceText();
                        VRViewActivity.this.reloadTranslateText();
                    }
                }
            );
        }
    };

    /**
     * Set by onScale and cleared by onDown and onScaleBegin; onTouchEvent reads it to tell a pinch
     * from a two-finger tap.
     */
    public boolean isScaled = false;
    /**
     * Fires only when the tap is not part of a double tap. It advances the panel position through
     * 0 to 3, wrapping back to 0, relays out, then saves the position to "text_view_direction".
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        _textViewDirection++;
        if (_textViewDirection == 4)
            _textViewDirection = 0;
        layoutPreviews();

        UDTPreferences.UDTPreferencesEditor preferenceEditor = _preferences.edit();
        preferenceEditor.putInt("text_view_direction", _textViewDirection);
        preferenceEditor.commit();

        return false;
    }

    /**
     * Closes the camera before finishing, so onPause and onDestroy later find no device to close.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        closeCamera();
        finish();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Each new touch clears isScaled, so only a pinch within the current gesture stops the pane
     * toggle.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        isScaled = false;
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    UDTPreferences _preferences;

    /**
     * Rebuilds the utterance columns of both panes from makeUtteranceText. Each item becomes two
     * SRLTextView instances, one per pane, because a view can have only one parent. Items with
     * "notifyText" show that string with an empty language and no extra result; the other items
     * show their segment array when it is present.
     */
    void reloadUtteranceText()
    {
        ArrayList<HashMap<String, Object>> utteranceTextArray = makeUtteranceText();

        LinearLayout utteranceViewLeft = findViewById(R.id.utteranceViewLeft);
        LinearLayout utteranceViewRight = findViewById(R.id.utteranceViewRight);

        utteranceViewLeft.removeAllViews();
        utteranceViewRight.removeAllViews();

        for (int i = 0; i < utteranceTextArray.size(); i++)
        {
            HashMap<String, Object> param = utteranceTextArray.get(i);

            Typeface typeface = (Typeface) param.get("typeFace");
            float textSize = (float) param.get("textSize");
            int textColor = (int) param.get("textColor");

            if (param.containsKey("notifyText"))
            {
                String notifyText = (String)param.get("notifyText");

                // The local class captures this item's typeface, size, colour and text, so each
                // create call yields an identically styled view.
                class TextViewCreator
                {
                    SRLTextView create()
                    {
                        SRLTextView textView = new SRLTextView(VRViewActivity.this);
                        textView.setTypeface(typeface);
                        textView.setTextSize(textSize);
                        textView.setTextColor(textColor);
                        textView.setText(notifyText, "", null);
                        textView.setPadding(0, 0, 0, (int)convertDp2Px(2, VRViewActivity.this));
                        return textView;
                    }
                }

                utteranceViewLeft.addView(new TextViewCreator().create());
                utteranceViewRight.addView(new TextViewCreator().create());
            }
            else
            {
                SRLJSONArray textArray = param.containsKey("textArray")
                        ? (SRLJSONArray)param.get("textArray")
                        : null;

                String text = param.containsKey("text")
                        ? (String)param.get("textArray")
                        : null;

                String language = (String)param.get("language");
                SRLJSONArray extendResult = (SRLJSONArray)param.get("extendResult");

                class TextViewCreator
                {
                    SRLTextView create()
                    {
                        SRLTextView textView = new SRLTextView(VRViewActivity.this);
                        textView.setTypeface(typeface);
                        textView.setTextSize(textSize);
                        textView.setTextColor(textColor);

                        if (textArray != null)
                            textView.setTextArray(textArray, language, extendResult);
                        else if (text != null)
                            textView.setText(text, language, extendResult);

                        textView.setPadding(0, 0, 0, (int)convertDp2Px(2, VRViewActivity.this));
                        return textView;
                    }
                }

                utteranceViewLeft.addView(new TextViewCreator().create());
                utteranceViewRight.addView(new TextViewCreator().create());
            }
        }
    }

    /**
     * One list per utterance; the first map of each holds the UtteranceObject under "command", and
     * the whole list is passed to the UtteranceContainerObject helpers.
     */
    private ArrayList<ArrayList<HashMap<String, Object>>> _utteranceGroupArrayList;
    /**
     * Keyed by the part of an utterance identifier before its first colon, or the whole identifier
     * if it has no colon.
     */
    private HashMap<String, UtteranceContainerObject> _utteranceContainerObjectHashMap;
    /**
     * Walks groups from last to first and inserts each item at the front, so the result keeps
     * group order. It stops once it holds more than 5 items, giving at most the last 6 groups that
     * produce items. Groups whose segment array is empty are skipped without being counted.
     */
    ArrayList<HashMap<String, Object>> makeUtteranceText()
    {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        if (_utteranceGroupArrayList.size() == 0)
            return result;

        for (int i = _utteranceGroupArrayList.size(); i > 0; i--)
        {
            ArrayList<HashMap<String, Object>> utteranceArrayList = _utteranceGroupArrayList.get(i - 1);
            UtteranceObject utteranceObject = (UtteranceObject)utteranceArrayList.get(0).get("command");

            // An utterance with an image gets a white placeholder line with the handwriting string
            // instead of text.
            if (utteranceObject.image != null)
            {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("typeFace", _boldFontTypeFace);
                item.put("textSize", _textSize);
                item.put("textColor", 0xffffffff);
                item.put("notifyText", getString(R.string.text_hand_writing));
                result.add(0, item);
            }
            else
            {
                // One-element arrays passed to getTextArray and read back afterwards; what it
                // leaves in them selects the blue default and can force the ruby lookup.
                boolean[] isPlain = new boolean[]{ true };
                boolean[] isRubi = new boolean[]{ false };


                String utterenceContainerId = utteranceObject.utteranceIdentifier.split(":")[0];

                UtteranceContainerObject utteranceContainerObject = _utteranceContainerObjectHashMap.get(utterenceContainerId);

                SRLJSONArray textArray = UtteranceContainerObject.getTextArray
                (
                    utteranceArrayList,
                    isPlain,
                    isRubi,
                    null
                );

                String usersLocaleIdentifier = getUsersLocaleIdentifier();
                String translateLanguage = getTranslateLocaleIdentifier();

                Boolean isTranslateMute = Boolean.valueOf(_preferences.getBoolean("translate_mute", true));

                Boolean isTranslationOn = Boolean.valueOf(!translateLanguage.equals("-"));

                // An empty segment array adds nothing and skips the size check below.
                if (textArray.length() == 0)
                    continue;

                // A set colour other than black overrides every segment; with no colour set and a
                // non-plain result, the text is blue; otherwise it is black. The segment colours
                // and the chosen colour are then inverted.
                int currentTextColor = 0xff000000;

                if (utteranceObject.color != null)
                {
                    if (utteranceObject.color != 0xff000000)
                    {
                        currentTextColor = utteranceObject.color;

                        for (int ii = 0; ii < textArray.length(); ii++)
                        {
                            textArray
                                .getJSONObject(ii)
                                .put("color", currentTextColor);
                        }
                    }
                }
                else
                {
                    if (!isPlain[0])
                        currentTextColor = 0xff0000ff;
                }

                // Invert the RGB part of each color, keeping the alpha
                for (int ii = 0; ii < textArray.length(); ii++)
                {
                    SRLJSONObject srlJSONObject = textArray.getJSONObject(ii);
                    int color = srlJSONObject.getInt("color");
                    // For an opaque colour, this yields its RGB complement: black 0xff000000
                    // becomes 0xffffffff, white, and blue 0xff0000ff becomes 0xffffff00, yellow.
                    color = 0x00ffffff - (color | 0xff000000) | (color & 0xff000000);
                    srlJSONObject.put("color", color);
                }

                // The same inversion for the column colour, so the default black text ends up
                // white.
                currentTextColor = 0x00ffffff - (currentTextColor | 0xff000000) | (currentTextColor & 0xff000000);


                SRLJSONArray extendResultArray = null;

                // Extra results are fetched when the "show_rubi" setting is on (default true) or
                // getTextArray flagged ruby; otherwise the item stores null.
                if (_preferences.getBoolean("show_rubi", true) || isRubi[0])
                    extendResultArray = UtteranceContainerObject.getExtendResult(utteranceArrayList);

                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("typeFace", _boldFontTypeFace);
                item.put("textSize", _textSize);
                item.put("textColor", currentTextColor);
                item.put("textArray", textArray);
                item.put("language", UtteranceContainerObject.getLanguage(utteranceArrayList));
                item.put("extendResult", extendResultArray);
                result.add(0, item);
            }

            if (result.size() > 5)
                break;
        }
        return result;
    }

    /**
     * Same rebuild as reloadUtteranceText, for the translation columns; items from
     * makeTranslateText carry "text", so each view is filled through setText with the
     * translation's language.
     */
    void reloadTranslateText()
    {
        ArrayList<HashMap<String, Object>> translateTextArray = makeTranslateText();

        LinearLayout translateViewLeft = findViewById(R.id.translateViewLeft);
        LinearLayout translateViewRight = findViewById(R.id.translateViewRight);

        translateViewLeft.removeAllViews();
        translateViewRight.removeAllViews();

        for (int i = 0; i < translateTextArray.size(); i++)
        {
            HashMap<String, Object> param = translateTextArray.get(i);

            Typeface typeface = (Typeface) param.get("typeFace");
            float textSize = (float) param.get("textSize");
            int textColor = (int) param.get("textColor");

            if (param.containsKey("notifyText"))
            {
                String notifyText = (String)param.get("notifyText");

                class TextViewCreator
                {
                    SRLTextView create()
                    {
                        SRLTextView textView = new SRLTextView(VRViewActivity.this);
                        textView.setTypeface(typeface);
                        textView.setTextSize(textSize);
                        textView.setTextColor(textColor);
                        textView.setText(notifyText, "", null);
                        textView.setPadding(0, 0, 0, (int)convertDp2Px(2, VRViewActivity.this));
                        return textView;
                    }
                }

                translateViewLeft.addView(new TextViewCreator().create());
                translateViewRight.addView(new TextViewCreator().create());
            }
            else
            {
                SRLJSONArray textArray = param.containsKey("textArray")
                        ? (SRLJSONArray)param.get("textArray")
                        : null;

                String text = param.containsKey("text")
                        ? (String)param.get("text")
                        : null;

                String language = (String)param.get("language");
                SRLJSONArray extendResult = (SRLJSONArray)param.get("extendResult");

                class TextViewCreator
                {
                    SRLTextView create()
                    {
                        SRLTextView textView = new SRLTextView(VRViewActivity.this);
                        textView.setTypeface(typeface);
                        textView.setTextSize(textSize);
                        textView.setTextColor(textColor);

                        if (textArray != null)
                            textView.setTextArray(textArray, language, extendResult);
                        else if (text != null)
                            textView.setText(text, language, extendResult);

                        textView.setPadding(0, 0, 0, (int)convertDp2Px(2, VRViewActivity.this));
                        return textView;
                    }
                }

                translateViewLeft.addView(new TextViewCreator().create());
                translateViewRight.addView(new TextViewCreator().create());
            }
        }
    }

    /**
     * Returns nothing when translation is muted (the default) or the target language is "-".
     * Otherwise it walks groups from last to first, inserting at the front, and adds a white item
     * for each non-image utterance whose container has a non-empty translation; no count limit
     * applies here.
     */
    ArrayList<HashMap<String, Object>> makeTranslateText()
    {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        if (_utteranceGroupArrayList.size() == 0)
            return result;

        String translateLanguage = getTranslateLocaleIdentifier();
        boolean isTranslateMute = _preferences.getBoolean("translate_mute", true);
        boolean isTranslationOff = translateLanguage.equals("-");

        if (isTranslateMute || isTranslationOff)
            return result;

        for (int i = _utteranceGroupArrayList.size(); i > 0; i--)
        {
            ArrayList<HashMap<String, Object>> utteranceArrayList = _utteranceGroupArrayList.get(i - 1);
            UtteranceObject utteranceObject = (UtteranceObject)utteranceArrayList.get(0).get("command");

            if (utteranceObject.image == null)
            {
                String utteranceContainerIdentifier = utteranceObject.utteranceIdentifier.split(":")[0];
                UtteranceContainerObject utteranceContainerObject = _utteranceContainerObjectHashMap.get(utteranceContainerIdentifier);

                if (
                        utteranceContainerObject.translate != null &&
                                utteranceContainerObject.translate.compareTo("") != 0
                )
                {
                    String translateText = utteranceContainerObject.translate;
                    SRLJSONArray translateExtendResult = null;
                    // The stored extra result is wrapped in a new SRLJSONArray only when
                    // "show_rubi" is on; otherwise the item carries null.
                    if (
                            _preferences.getBoolean("show_rubi", true) &&
                                    utteranceContainerObject.translateExtendResult != null
                    )
                        translateExtendResult = new SRLJSONArray(utteranceContainerObject.translateExtendResult);

                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("typeFace", _boldFontTypeFace);
                    item.put("textSize", _textSize);
                    item.put("textColor", 0xffffffff);
                    item.put("text", translateText);
                    item.put("language", utteranceContainerObject.translateLanguage);
                    item.put("extendResult", translateExtendResult);
                    result.add(0, item);
                }
            }
        }
        return result;
    }

    Typeface _boldFontTypeFace;


    /**
     * Multiplies by the display density: 640 dp at density 3.0 gives 1920 px.
     */
    public static float convertDp2Px(float dp, Context context)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Inverse of convertDp2Px: 1920 px at density 3.0 gives 640 dp.
     */
    public static float convertPx2Dp(int px, Context contex)
    {
        return px / contex.getResources().getDisplayMetrics().density;
    }
}
