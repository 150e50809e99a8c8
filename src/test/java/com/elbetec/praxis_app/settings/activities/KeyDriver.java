package com.elbetec.praxis_app.settings.activities;

import static com.elbetec.praxis_app.account.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.qrcode.MyQRCodeView;
import com.elbetec.praxis_app.utils.qrcode.Writer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import de.elbetec.libs.common.ServiceLocator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/** The security key as the tests see it: the keystore service and its QR codes, read as a camera would. */
public final class KeyDriver {

    public static KeystoreService keystore() {
        return ServiceLocator.getInstance().getService(KeystoreService.class);
    }

    public static KeystoreService.State keyState() {
        return keystore().getSubject().getValue().state;
    }

    /** Logs in on the login screen and opens the main screen the app starts then (other screens it starts are passed over). */
    public static ActivityController<TabActivity> logIn() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "mail", DEMO_EMAIL);
        type(login, "password", DEMO_PASSWORD);
        tapButton(login, "login");
        waitFor("the login", () -> AccountInfo.getInstance().isLoggedIn());
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class, started(TabActivity.class)).setup();
        waitFor("the account", () -> MyApplication.instance.getLastAccountVersion().isReady);
        return tabs;
    }

    /** The first phone: logged in, with the key the app made for the account. */
    public static ActivityController<TabActivity> firstPhone() throws InterruptedException {
        ActivityController<TabActivity> tabs = logIn();
        waitFor("the new key", () -> keystore().getSubject().getValue().canBeUsed());
        return tabs;
    }

    /**
     * The user's other phone: the first one's main screen is closed, the app's data wiped, the user
     * logs in again, and the keystore the practice keeps cannot be opened without the key made on
     * the first phone.
     */
    public static ActivityController<TabActivity> anotherPhone(ActivityController<TabActivity> first) throws InterruptedException {
        first.pause().stop().destroy();
        MyApplication.instance.clear();
        ActivityController<TabActivity> tabs = logIn();
        waitFor("the keystore this phone has no key for", () -> keyState() == KeystoreService.State.CANNOTDECRYPT);
        return tabs;
    }

    /** What a QR reader finds in the image (ISO-8859-1 byte mode: one character a byte). */
    public static Result read(Bitmap image) throws Exception {
        Bitmap big = Bitmap.createScaledBitmap(image, image.getWidth() * 4, image.getHeight() * 4, false);
        int[] pixels = new int[big.getWidth() * big.getHeight()];
        big.getPixels(pixels, 0, big.getWidth(), 0, 0, big.getWidth(), big.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(big.getWidth(), big.getHeight(), pixels))), hints);
    }

    /** The key a QR reader finds in the image of the app's QR code. */
    public static byte[] keyIn(Bitmap image) throws Exception {
        return read(image).getText().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The raw data a camera reads off the app's QR code of this key. */
    public static byte[] scanned(byte[] key) throws Exception {
        BitMatrix code = new Writer().encode(key);
        Bitmap image = Bitmap.createBitmap(code.getWidth(), code.getHeight(), Bitmap.Config.RGB_565);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                image.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return read(image).getRawBytes();
    }

    /** The camera: QRCodeReaderView hands what it reads to the listener the scan screen set on the view. */
    public static MyQRCodeView.OnQRCodeReadListener camera(MyQRCodeView view) throws Exception {
        Field listener = MyQRCodeView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        return (MyQRCodeView.OnQRCodeReadListener) listener.get(view);
    }

    /** The phone's back camera, as Robolectric's camera shadow stands in for it. */
    public static void phoneHasACamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }
}
