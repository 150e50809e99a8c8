/*
 * Makes the first phone's key, moves to a second phone that cannot decrypt the practice's
 * keystore, and opens the scan from the security key screen. The camera permission is requested,
 * then granted in the shadow, and a back camera is registered before the permission result is
 * delivered, after which the scan screen is built from the intent it started. The QR read listener
 * stands in for the camera. A freshly generated key gives the cannot-decrypt message and keeps the
 * scan open. The first phone's key finishes the scan with result code 1 and leaves the keystore in
 * state OK with that key.
 */
package com.elbetec.praxis_app.settings.activities;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static com.elbetec.praxis_app.settings.activities.KeyDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PointF;

import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;
import com.elbetec.praxis_app.utils.qrcode.MyQRCodeView;

import de.elbetec.libs.common.AppHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.form.layout.LayoutTestRunner;

/** On a phone without the key, the key's QR code is scanned and opens the stored keystore; a wrong one does not. */
@RunWith(LayoutTestRunner.class)
public class SecurityKeyScanTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Test
    public void scannedKeyOpensTheStoredKeystore() throws Exception {
        ActivityController<TabActivity> first = firstPhone();
        // Read before anotherPhone wipes the data; this is what the right QR code will carry.
        byte[] key = keystore().secureKey;

        anotherPhone(first).pause(); // the settings screen opens over the main screen
        SettingsSecurityKeyActivity screen = Robolectric.buildActivity(SettingsSecurityKeyActivity.class).setup().get();
        tapButton(screen, "ks_scan_new_key"); // asks for the camera first
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant and the camera are set up before the permission result is delivered below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phoneHasACamera();
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Built from the intent the security key screen started after the grant.
        SettingsSecurityKeyScanActivity scan = Robolectric.buildActivity(SettingsSecurityKeyScanActivity.class,
                started(SettingsSecurityKeyScanActivity.class)).setup().get();
        MyQRCodeView.OnQRCodeReadListener camera = camera(views(scan, MyQRCodeView.class).get(0));

        // scanned() encodes the bytes with the app's Writer and decodes the image, so the listener
        // gets the raw bytes a camera read would give, here with an empty array of points.
        camera.onQRCodeRead(scanned(SymmCipher.generateKey()), new PointF[0]); // someone else's key
        assertTrue(dialogMessage().endsWith(AppHelper.getString("ks_qr_code_cannot_decrypt")));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the wrong key the scan stays open for another try.
        assertFalse(scan.isFinishing());

        camera.onQRCodeRead(scanned(key), new PointF[0]);
        assertTrue(scan.isFinishing());
        // 1 is the result code the scan screen sets once a key opens the keystore.
        assertEquals(1, shadowOf(scan).getResultCode());
        waitFor("the keystore opened", () -> keyState() == KeystoreService.State.OK);
        assertArrayEquals(key, keystore().secureKey);
    }
}
