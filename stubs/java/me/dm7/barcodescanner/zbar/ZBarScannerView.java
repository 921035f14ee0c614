// Stand-in for me.dm7.barcodescanner:zbar ZBarScannerView: the camera is a device, so whoever plays it hands scans in through deliverScan.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Like the real view, it hands one result to the handler and then holds further results until
 * resumeCameraPreview is called; nothing is delivered while the camera is stopped.
 */
public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private boolean mCameraRunning;
    private boolean mPreviewPaused;

    public ZBarScannerView(Context context) {
        this(context, null);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stands for the dark camera preview.
        setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    /**
     * Only sets flags here; the library opens the device camera and decodes its preview frames.
     */
    public void startCamera() {
        mCameraRunning = true;
        mPreviewPaused = false;
    }

    public void stopCamera() {
        mCameraRunning = false;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
        mPreviewPaused = false;
    }

    public boolean isCameraRunning() {
        return mCameraRunning;
    }

    /**
     * Plays the camera: hands a decoded scan to the registered handler. Returns false when the
     * camera is stopped, the preview is paused after an earlier result, or no handler is set.
     */
    public boolean deliverScan(Result result) {
        if (!mCameraRunning || mPreviewPaused || mResultHandler == null) {
            return false;
        }
        mPreviewPaused = true;
        mResultHandler.handleResult(result);
        return true;
    }
}
