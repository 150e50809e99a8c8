/*
 * Manages the device-held secret key and the encrypted key-value keystore kept in the account
 * property "keystore". The constructor loads the key from PasswordStorageHelper, subscribes to
 * that property, then triggers a query. Each property update is decrypted; when the server holds
 * only the placeholder, a fresh key and an encrypted empty keystore replace it. Results are
 * published as Events on a BehaviorSubject, so late subscribers receive the latest state and
 * keystore. createNewKey wipes the server-side data, the local key and the property, then queries
 * again, so the same handler builds a new keystore.
 */
package com.elbetec.praxis_app.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.zxing.common.BitMatrix;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountPropertiesSource;
import com.elbetec.praxis_app.account.UserCredentials;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.qrcode.Writer;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KeystoreService {
    /**
     * Starts with the state found in the constructor and an empty keystore; each handled property
     * update pushes a new Event.
     */
    private BehaviorSubject<Event> internalSubject;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Shared by the handler and clean(); the cached-value branch reads it to skip decryption once
     * a server value has reached OK.
     */
    private State state;
    /**
     * Raw symmetric key persisted under "securekey"; replaced when a key is generated or useNewKey
     * runs, nulled by clean().
     */
    public byte[] secureKey;
    /**
     * Latest keystore property value seen by the handler, whether cached, failed or fresh.
     */
    public String lastKnownValue;
    private static final String TAG = "ks:";
    /**
     * Sentinel passed as the default to queryRX and compared with incoming values to spot an
     * account that has no keystore yet.
     */
    private static final String DEFAULT_PROPERTY_VALUE = "--impossible--";

    public KeystoreService() {

        final PasswordStorageHelper psh = ServiceLocator.getInstance().getService(PasswordStorageHelper.class);

        secureKey = psh.getData("securekey");

        // A null key and a zero-length key both count as missing.
        if (secureKey == null) {
            state = State.SECRETKEYMISSING;
        } else {
            state = State.SECRETKEYPRESENT;
            if (secureKey.length == 0) {
                state = State.SECRETKEYMISSING;
            }
        }

        // Seeding the subject gives subscribers an Event at once, before any property arrives.
        internalSubject = BehaviorSubject.createDefault(new Event(state, new Keystore("{}")));

        final AccountPropertiesSource accountPropertiesSource = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        // Only properties with key "keystore" reach the handler; the subscription is held in
        // compositeDisposable.
        compositeDisposable.add(
            accountPropertiesSource.getSubject().filter(accountProperty -> accountProperty.key.equals("keystore"))
                .subscribe(accountProperty -> {
                    lastKnownValue = accountProperty.value;
                    // Failed updates emit nothing. Cached values are used only when they are not
                    // the placeholder and no fresh server value has set OK, and their outcomes use
                    // the OLD states.
                    if (accountProperty.cached || accountProperty.failed) {
                        if (!accountProperty.failed && !lastKnownValue.equals(DEFAULT_PROPERTY_VALUE)) {
                            Log.d(TAG, "got non-default cached value, so what? state: " + state);
                            if (state != State.OK) {
                                // let's try to decrypt cache
                                byte[] answer = SymmCipher.hex2byte(accountProperty.value);
                                Log.d(TAG, "got " + answer.length + " bytes keystore from cached value");

                                if (answer.length > 12) {
                                    byte[] iv = Arrays.copyOfRange(answer, 0, 12);
                                    byte[] encData = Arrays.copyOfRange(answer, 12, answer.length);
                                    // A null result means this key could not decrypt the data.
                                    SymmCipher.DecryptResult res = SymmCipher.decrypt(encData, iv, secureKey);
                                    if (res != null) {
                                        Log.d(TAG, "all is ok, got decrypted keystore from cached");
                                        state = State.OKOLD;
                                        internalSubject.onNext(new Event(state, new Keystore(res.getMessageAsUtf8String())));
                                    } else {
                                        state = State.CANNOTDECRYPTOLD;
                                        internalSubject.onNext(new Event(state, new Keystore("{}")));
                                    }
                                } else {
                                    state = State.CORRUPTOLD;
                                    internalSubject.onNext(new Event(state, new Keystore("{}")));
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "just got result from server");
                        String keystore = "{}";
                        if (accountProperty.value.equals(DEFAULT_PROPERTY_VALUE)) {                                        // default keystore; create secureKey and push keystore
                            Log.d(TAG, "generating new key");
                            // The new key is stored locally before the encrypted empty keystore is
                            // sent, so both sides refer to the same key.
                            secureKey = SymmCipher.generateKey();
                            psh.setData("securekey", secureKey);
                            state = State.SECRETKEYPRESENT;
                            SymmCipher.EncryptResult result = SymmCipher.encrypt("{}", secureKey);
                            if (result != null) {
                                Log.d(TAG, "got encrypted result, store it on the server");
                                accountPropertiesSource.save("keystore", result.getCompoundAsHexString());
                                state = State.OKOLD;
                            } else {
                                Log.d(TAG, "error: cannot encrypt with given key, this is an error");
                                state = State.CORRUPT;
                            }
                            // The emitted keystore is the same empty one just encrypted;
                            // justCreated marks this newly created store for subscribers.
                            Event keystoreEvent = new Event(state, new Keystore(keystore));
                            if (state == State.OKOLD) {
                                keystoreEvent.justCreated = true;
                            }
                            internalSubject.onNext(keystoreEvent);
                        } else {
                            Log.d(TAG, "got some non-default value from server, try to decrypt it");
                            byte[] answer = SymmCipher.hex2byte(accountProperty.value);

                            Log.d(TAG, "got " + answer.length + " bytes keystore");

                            // Same IV split as the cached branch. On success, the decrypted UTF-8
                            // text becomes the keystore JSON; otherwise the empty keystore goes
                            // out with CANNOTDECRYPT or CORRUPT.
                            if (answer.length > 12) {
                                byte[] iv = Arrays.copyOfRange(answer, 0, 12);
                                byte[] encData = Arrays.copyOfRange(answer, 12, answer.length);

                                Log.d(TAG, "got cipher: " + encData.length + " bytes, iv: " + iv.length + " bytes");

                                SymmCipher.DecryptResult res = SymmCipher.decrypt(encData, iv, secureKey);

                                if (res != null) {
                                    Log.d(TAG, "all is ok, got decrypted keystore");
                                    state = State.OK;
                                    keystore = res.getMessageAsUtf8String();
                                } else {
                                    Log.d(TAG, "cannot decrypt, key oder keystore is wrong");
                                    state = State.CANNOTDECRYPT;
                                }

                            } else {
                                Log.d(TAG, "got unknown result from server, cannot decrypt");
                                state = State.CORRUPT;
                            }
                            Event keystoreEvent = new Event(state, new Keystore(keystore));
                            internalSubject.onNext(keystoreEvent);
                        }

                    }

                })
        );

        // Runs after subscribing, so the query's result reaches the handler above.
        checkStatus();
    }

    public void checkRemoteStatus() {
        AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        checkRemoteStatusRX().subscribe(
            accountProperty -> Log.d(TAG, "rx: checkRemoteStatus query finished"),
            e -> Log.e(TAG, "error by check keystore remote: " + e.getMessage()),
            () -> Log.d(TAG, "checking keystore remote finished"));
    }

    /**
     * Differs from checkStatus only in passing true as the third queryRX argument; the Observable
     * does nothing until subscribed.
     */
    public Observable<String> checkRemoteStatusRX() {
        AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        return ap.queryRX("keystore", DEFAULT_PROPERTY_VALUE, true, true);
    }

    /**
     * Nothing is returned here; the result arrives through the property subject and the
     * constructor's handler.
     */
    public void checkStatus() {
        AccountPropertiesSource ap = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);
        ap.queryRX("keystore", DEFAULT_PROPERTY_VALUE, false, true)
            .subscribe(
                accountProperty -> Log.d(TAG, "rx: checkStatus query finished"),
                e -> Log.e(TAG, "error by check keystore: " + e.getMessage()),
                () -> Log.d(TAG, "checking keystore finished"));
    }

    /**
     * Resets local state only; the subject keeps its last Event and the server property is left
     * untouched.
     */
    public void clean() {
        ServiceLocator.getInstance().getService(PasswordStorageHelper.class).remove("securekey");
        secureKey = null;
        state = State.SECRETKEYMISSING;
        lastKnownValue = null;
    }

    /**
     * Cold chain that runs only when subscribed. Each thrown RuntimeException becomes onError with
     * a localized message and skips the later steps.
     */
    public Observable<String> createNewKey() {
        return Observable.just("stage0")
            // wait for the current network state and fail without connection
            .flatMap(s -> ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState().take(1L)
                .map(connection -> {
                    // Because of take(1), only the first reported connection state is checked; a
                    // disconnected state aborts the chain here.
                    if (!connection.isConnected()) {
                        Log.e(TAG, "no internet, emitting error");
                        throw new RuntimeException(AppHelper.getString("error_no_internet_connection"));
                    }
                    return s;
                }))
            .map(s -> {
                UserCredentials userCredentials = AccountInfo.getInstance().getCredentials();
                HttpQueryBuilder queryBuilder = new HttpQueryBuilder()
                    .param("id", "" + userCredentials.getUserId())
                    .param("patient[token]", "" + userCredentials.getToken());
                // performSyncAsString blocks, and with no subscribeOn in this chain it runs on the
                // subscribing thread; a null answer counts as failure.
                String answer = NetworkManager.createRequest().praxisUrl("patients/delete_all_encrypted_data.xml")
                    .method("put")
                    .parameters(queryBuilder)
                    .auth("patient")
                    .doNotLoadFromCacheOnFailure()
                    .performSyncAsString();
                if (answer == null) {
                    throw new RuntimeException(AppHelper.getString("error_action"));
                } else {
                    Log.d(TAG, "answer from server: " + answer);
                }
                return "stage2";
            })
            .map(s -> resetKeystore(s));
    }

    /**
     * The property is deleted before checkRemoteStatus, so the fresh query should find no
     * keystore, and the handler then creates a new key and an empty keystore.
     */
    private String resetKeystore(String s) {
        clean();
        ServiceLocator.getInstance().getService(AccountPropertiesSource.class).delete("keystore");
        checkRemoteStatus();
        return "stage3";
    }

    /**
     * Only the key and its storage change; state and the subject stay as they are until the next
     * keystore property is handled.
     */
    public void useNewKey(byte[] nsec) {
        secureKey = nsec;
        ServiceLocator.getInstance().getService(PasswordStorageHelper.class).setData("securekey", secureKey);
    }

    public BehaviorSubject<Event> getSubject() {
        return internalSubject;
    }

    public void saveKeystore(Keystore keystore) {
    }

    /**
     * Set modules become black pixels and all others white; an exception from encoding or bitmap
     * creation yields null.
     */
    public Bitmap keyAsQRCode() {
        Writer w = new Writer();
        try {
            BitMatrix btm = w.encode(secureKey);
            int width = btm.getWidth();
            int height = btm.getHeight();
            Log.d(TAG, "got image: " + width + "x" + height);
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, btm.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }

    public static class Keystore {
        private Map<String, String> data = new HashMap<>();

        /**
         * Only top-level string values are kept, so numbers and nested objects are dropped;
         * invalid JSON is logged and leaves the map empty.
         */
        public Keystore(String keystore) {
            try {
                JSONObject ksObject = new JSONObject(keystore);

                Iterator<String> iterator = ksObject.keys();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    Object val = ksObject.get(key);
                    if (val instanceof String) {
                        data.put(key, (String)val);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        public String getEntry(String key) {
            return data.get(key);
        }

        public void setEntry(String key, String value) {
            data.put(key, value);
        }

        /**
         * org.json's put removes a key when given a null value, so entries set to null are left
         * out.
         */
        public String valuesAsJSON() {
            JSONObject res = new JSONObject();
            for (Map.Entry<String,String> entry: data.entrySet()) {
                try {
                    res.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {}
            }
            return res.toString();
        }
    }

    /**
     * Plain states come from fresh server values and OLD ones from cached values; OKOLD is also
     * used right after a new key and empty keystore are created.
     */
    public enum State {
        OK, OKOLD, SECRETKEYMISSING, SECRETKEYPRESENT, CORRUPT, CANNOTDECRYPT, CORRUPTOLD, CANNOTDECRYPTOLD
    }

    /**
     * Inner, non-static class, so every instance is tied to a KeystoreService.
     */
    public class Event {
        public final State state;
        public final Keystore keystore;
        public boolean justCreated = false;

        public Event(State state, Keystore keystore) {
            this.state = state;
            this.keystore = keystore;
        }

        /**
         * Every Event this service emits with any other state carries an empty keystore.
         */
        public boolean canBeUsed() {
            return (state == State.OK || state == State.OKOLD);
        }
    }
}
