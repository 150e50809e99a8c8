/*
 * Full-screen QR scanner that recovers a 32-byte key from a scanned code and tests it against the
 * keystore service's stored value. That stored hex string is split into a 12-byte IV and the
 * ciphertext. Only when SymmCipher.decrypt yields a result is the key handed to the service, a
 * message posted and the activity finished with result 1. A failure stops the camera and shows a
 * dialog; closing the dialog by OK or by cancel restarts the camera. Otherwise the camera runs
 * between onResume and onPause.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;
import com.elbetec.praxis_app.utils.qrcode.MyQRCodeView;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;

import app.form.layout.LayoutNode;
import app.form.layout.ThemeManager;

import java.util.Arrays;

public class SettingsSecurityKeyScanActivity extends ToolbarActivity {

    protected static final String TAG = "qr:";
    private MyQRCodeView qrCodeReaderView;

    /**
     * OK handler of the decryption-failed dialog. Restarting the camera lets scanning continue
     * once the dialog is gone.
     */
    private void onDecryptFailedDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        qrCodeReaderView.startCamera();
    }

    /**
     * OK handler for the case of a stored value of 12 bytes or less. It does the same as
     * onDecryptFailedDismissed.
     */
    private void onKeystoreMissingDismissed(DialogInterface dialog, int which) {
        dialog.dismiss();
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 arriving for request code 100 or 154 is passed up as this screen's own result,
        // and the scanner closes. Any other code or result leaves the scanner open.
        if ((requestCode == 100 || requestCode == 154) && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutNode lightbox = new LayoutNode(this);
        root.appendChild(lightbox);
        ThemeManager.getInstance2().applyStyle(lightbox.view, ".lightbox_bg");
        lightbox.show();
        lightbox.setDisplay(YogaDisplay.FLEX);
        // Absolute positioning with zero offsets on all four edges makes the lightbox cover the
        // whole root. Its children stretch across the width and are centered vertically.
        lightbox.setPositionType(YogaPositionType.ABSOLUTE);
        lightbox.setPosition(YogaEdge.VERTICAL, 0);
        lightbox.setPosition(YogaEdge.HORIZONTAL, 0);
        lightbox.setAlignItems(YogaAlign.STRETCH);
        lightbox.setFlexDirection(YogaFlexDirection.COLUMN);
        lightbox.setJustifyContent(YogaJustify.CENTER);
        // translationZ exists from API 21. Raising it draws the lightbox above sibling views of
        // lower elevation.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            lightbox.view.setTranslationZ(200);
        }

        qrCodeReaderView = new MyQRCodeView(this);
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.stopCamera();
        LayoutNode qrCodeNode = new LayoutNode(qrCodeReaderView);
        lightbox.appendChild(qrCodeNode);
        // Flex 1 lets the reader take all the height left in the lightbox column.
        qrCodeNode.setFlex(1);

        qrCodeReaderView.setQRDecodingEnabled(true);

        // data holds the raw bytes of the code, not text, and points is not used.
        qrCodeReaderView.setOnQRCodeReadListener((data, points) -> {
                    Log.d(TAG, "got text: " + data.length);

                    // The header and the 32 key bytes need more than 33 bytes of data; shorter
                    // codes are ignored without a message.
                    if (data.length > 33) {
                        // The mode is the high nibble of data[0]. It is only logged, never
                        // checked.
                        Log.d(TAG, "mode: " + ((data[0] & 0xf0) >> 4));
                        // The length spans a byte boundary: the low nibble of data[0], then the
                        // high nibble of data[1]. For example, data[0]=0x42 and data[1]=0x00 give
                        // (0x2<<4)+0x0 = 32.
                        int ml = ((data[0] & 0xf) << 4) + ((data[1] & 0xf0) >> 4);
                        int off = 1;
                        Log.d(TAG, "length: " + ml);

                        // Any other length is ignored without a message, and the camera keeps
                        // running.
                        if (ml == 32) {
                            // the key bytes follow the 4 bit mode and 8 bit length header, so they are shifted by one nibble
                            byte[] key = new byte[ml];

                            for (int i = 0; i < ml; i++) {
                                // Each key byte joins the low nibble of data[off] with the high
                                // nibble of data[off+1]. With data[1]=0x0A and data[2]=0xBC,
                                // key[0] = 0xA0+0xB = 0xAB. The last pass, with off=32, reads
                                // data[33].
                                key[i] = (byte)((((int)(data[off] & 0xf) << 4) + ((int)((data[off + 1] & 0xf0) >> 4) & 0xf)));
                                off++;
                            }

                            // got key
                            Log.d(TAG, "got key: " + key.length + " bytes");

                            KeystoreService ks = ServiceLocator.getInstance().getService(KeystoreService.class);

                            // lastKnownValue is read as hex: the IV followed by the ciphertext.
                            byte[] ksb = SymmCipher.hex2byte(ks.lastKnownValue);
                            Log.d("ks:", "got " + ksb.length + " bytes keystore");
                            // Twelve bytes are needed for the IV and at least one more for the
                            // ciphertext. Shorter values take the else branch below.
                            if (ksb.length > 12) {
                                byte[] iv = Arrays.copyOfRange(ksb, 0, 12);
                                byte[] ciphertext = Arrays.copyOfRange(ksb, 12, ksb.length);
                                Log.d(TAG, "got cipher: " + ciphertext.length + " bytes, iv: " + iv.length + " bytes");

                                // Only whether the result is null is checked. A null result is
                                // handled as a key that does not fit, and the decrypted content is
                                // not read here.
                                SymmCipher.DecryptResult keystore = SymmCipher.decrypt(ciphertext, iv, key);
                                if (keystore != null) {

                                    // The new key is handed to the service before checkStatus, so
                                    // the status check runs with that key.
                                    ks.useNewKey(key);
                                    ks.checkStatus();

                                    ServiceLocator.getInstance().getService(AppMessageService.class)
                                            .post(new AppMessageEvent("security_key_scanned").type("security_key"));

                                    // we are done
                                    setResult(1);
                                    // This is the same result code that onActivityResult passes
                                    // up, so a caller sees one success value on either path.
                                    finish();
                                } else {
                                    // damn we couldn't decrypt it
                                    qrCodeReaderView.stopCamera();
                                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                                    builder1.setMessage(AppHelper.getString("ks_qr_code_cannot_decrypt_title") + "\n" + AppHelper.getString("ks_qr_code_cannot_decrypt"));
                                    builder1.setPositiveButton(R.string.ok, this::onDecryptFailedDismissed);
                                    // Cancelling, for example with the back key, also restarts the
                                    // camera, so scanning resumes however the dialog closes.
                                    builder1.setOnCancelListener(dialog -> qrCodeReaderView.startCamera());
                                    builder1.show();
                                }
                            } else {
                                // we have no keystore to decrypt
                                qrCodeReaderView.stopCamera();
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                                builder1.setMessage(AppHelper.getString("ks_qr_code_cannot_decrypt_title") + "\n" + AppHelper.getString("ks_qr_code_cannot_decrypt"));
                                builder1.setPositiveButton(R.string.ok, this::onKeystoreMissingDismissed);
                                builder1.setOnCancelListener(dialog -> qrCodeReaderView.startCamera());
                                // Same message as a failed decryption, so the two cases look alike
                                // to the user.
                                builder1.show();
                            }
                        }
                    }
                }
        );

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // Yoga computes the tree for the given size, and apply copies the results onto the views.
        // onLayoutChange repeats this for each new size.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "pause - stopping camera");
        // The camera is stopped before super.onPause. It is restarted in onResume.
        qrCodeReaderView.stopCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts after super.onResume, the reverse order of onPause, which stops the camera before
        // calling super.
        qrCodeReaderView.startCamera();
    }

}
