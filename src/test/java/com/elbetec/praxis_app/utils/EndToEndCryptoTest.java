/*
 * Plays two phones of one account: on the first the security key exists and the crypto service
 * uploads the key pair; on the second the missing-key popup leads to the key scanner, which is fed
 * the first phone's key as QR text, and the key pair then downloaded must hold the same private
 * key. result turns the service's Observables into blocking calls by subscribing on the io
 * scheduler and polling. Order matters: the key and the private key's bytes are read while the
 * first phone is active, before anotherPhone runs.
 */
package com.elbetec.praxis_app.utils;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static com.elbetec.praxis_app.settings.activities.KeyDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PointF;

import com.elbetec.praxis_app.core.activities.KeyMissingPopupActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.settings.activities.SettingsSecurityKeyScanActivity;
import com.elbetec.praxis_app.utils.qrcode.MyQRCodeView;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.PrivateKey;

import app.form.layout.LayoutTestRunner;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** The key made on one phone opens, on another, the keystore and the key pair the practice keeps encrypted with it. */
@RunWith(LayoutTestRunner.class)
public class EndToEndCryptoTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    private static CryptoService crypto() {
        return ServiceLocator.getInstance().getService(CryptoService.class);
    }

    /**
     * The lambda cannot assign a local, hence the one-slot array; waitFor returns once any result
     * has arrived, and later emissions would overwrite the slot.
     */
    private static Result result(Observable<Result> work) throws InterruptedException {
        Result[] done = new Result[1];
        work.subscribeOn(Schedulers.io()).subscribe(r -> done[0] = r);
        waitFor("the crypto service", () -> done[0] != null);
        return done[0];
    }

    @Test
    public void keyFromTheFirstPhoneRestoresTheSecondOne() throws Exception {
        ActivityController<TabActivity> first = firstPhone();
        byte[] key = keystore().secureKey;
        // the phone's key pair goes to the practice, its private key encrypted with the security key
        assertEquals(Result.ResultStatus.SUCCESS, result(crypto().prepare(null)).status);
        // The encoded bytes are kept so the downloaded key can be compared byte for byte.
        byte[] privateKey = crypto().getStoredPatientPrivateKey().getEncoded();

        ActivityController<TabActivity> tabs = anotherPhone(first);
        Intent missing = started(KeyMissingPopupActivity.class); // the main screen asks for the key
        // Pauses the main screen, as when the popup comes to the front.
        tabs.pause();
        KeyMissingPopupActivity popup = Robolectric.buildActivity(KeyMissingPopupActivity.class, missing).setup().get();
        // The scan screen needs both the camera permission and the camera feature.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phoneHasACamera();
        tapButton(popup, "ks_scan_new_key");
        SettingsSecurityKeyScanActivity scan = Robolectric.buildActivity(SettingsSecurityKeyScanActivity.class,
                started(SettingsSecurityKeyScanActivity.class)).setup().get();
        // The scanner view's read listener gets the first phone's key as scanned text, as if the
        // camera had decoded it.
        camera(views(scan, MyQRCodeView.class).get(0)).onQRCodeRead(scanned(key), new PointF[0]);
        // The popup finishing shows the scanned key was accepted and the keystore opened.
        waitFor("the keystore opened", () -> popup.isFinishing());

        // Only with the keystore open can the second phone download the key pair.
        Result pair = result(crypto().downloadKeyPair(null));
        assertEquals(Result.ResultStatus.SUCCESS, pair.status);
        assertArrayEquals(privateKey, ((PrivateKey) pair.getAs(CryptoService.patientPrivateKeyTag)).getEncoded());
    }
}
