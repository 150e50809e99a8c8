package com.elbetec.praxis_app.utils.qrcode;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Log;
import android.widget.FrameLayout;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The camera QR reader, reporting the raw data of the code (mode, length and bytes, as ZXing's
 * raw bytes) instead of its text, so binary payloads such as the security key arrive unchanged.
 */
public class MyQRCodeView extends FrameLayout {
    private static final String TAG = "qr:";

    public interface OnQRCodeReadListener {
        void onQRCodeRead(byte[] data, PointF[] points);
    }

    private final Reader camera;
    private OnQRCodeReadListener listener;
    private boolean decodingEnabled = true;

    public MyQRCodeView(Context context) {
        super(context);
        camera = new Reader(context);
        addView(camera, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long ms) {
        camera.setAutofocusInterval(ms);
    }

    public void startCamera() {
        camera.startCamera();
    }

    public void stopCamera() {
        camera.stopCamera();
    }

    /**
     * Decodes a preview frame (NV21, its luminance plane first) and hands a found code to the
     * listener on the main thread.
     */
    private void decode(byte[] frame, Camera device) {
        if (!decodingEnabled || listener == null) {
            return;
        }
        Camera.Size size = device.getParameters().getPreviewSize();
        QRCodeReader reader = new QRCodeReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false))));
            ResultPoint[] found = result.getResultPoints();
            PointF[] points = new PointF[found == null ? 0 : found.length];
            for (int i = 0; i < points.length; i++) {
                points[i] = new PointF(found[i].getX(), found[i].getY());
            }
            post(() -> listener.onQRCodeRead(result.getRawBytes(), points));
        } catch (Exception e) {
            Log.d(TAG, "no code in frame");
        }
    }

    /** The library's camera view; its frames are decoded here instead of into text. */
    private class Reader extends QRCodeReaderView {
        Reader(Context context) {
            super(context);
        }

        @Override
        public void onPreviewFrame(byte[] frame, Camera device) {
            decode(frame, device);
        }
    }
}
