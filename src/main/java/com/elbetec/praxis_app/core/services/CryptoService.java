/*
 * Manages the patient's asymmetric key pair, the doctor's public key and shared symmetric key
 * bundles, passing one mutable Result through RxJava chains that fill it with keys such as "acc",
 * "json", "secret_key" and "key_bundle". prepare() runs the key setup in order: doctor public key
 * from SecureStorage or the server, then the patient key pair from storage, server import or fresh
 * generation, then an upload when the exported flag in default preferences is false.
 * getLatestKeyBundle() runs prepare() and then picks a bundle. It uses a recent local PATIENT
 * bundle from the greenDAO table if it has one, else the server's latest, else it makes a new
 * symmetric key wrapped for both parties and posts it. SecureStorage, the preference flag and the
 * bundle table are shared by every chain, so the order of steps decides which state a later step
 * sees.
 */
package com.elbetec.praxis_app.core.services;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.database.CryptoKeyBundleDao;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.core.services.crypto.SecureStorage;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;

import app.form.crypto.CryptoUtils;
import app.form.crypto.cipher.keys.KeyPairCryptor;
import app.form.util.DateUtils;
import app.form.util.MapUtils;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.json.JsonBuilder;
import de.elbetec.libs.common.json.JsonValue;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.greenrobot.greendao.query.QueryBuilder;

public class CryptoService {

    /**
     * The value strings are sent as recipient[type] and owner[type] and stored in
     * CryptoKeyBundle.userType. USER selects the account's doctor (acc.doctor.userID) in the
     * download requests, and PATIENT selects the account's own user id.
     */
    public enum UserType {
        USER("User"),
        PATIENT("Patient");

        private final String value;

        UserType(String v) {
            value = v;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * These tags serve both as SecureStorage keys and as keys in the Result maps passed along the
     * chains. The id tags are also used as default-preference keys when ids are written after a
     * download.
     */
    public static String doctorPublicKeyTag = "crypto_doctor_public_key";

    public static String doctorPublicKeyIdTag = "crypto_doctor_public_key_id";

    public static String patientPublicKeyTag = "crypto_patient_public_key";

    public static String patientPublicKeyIdTag = "crypto_patient_public_key_id";

    public static String patientPrivateKeyTag = "crypto_patient_private_key";

    /**
     * This preference flag is set to false right after a key pair is generated. It is set to true
     * after a successful upload, a successful import, or the server's "already has a non-revoked
     * key" answer. prepare() uploads the pair whenever it reads false.
     */
    public static String isKeypairExportedTag = "crypto_is_keypair_exported";

    private KeyPairCryptor cryptor;

    private SecureStorage storage;

    private static final String TAG = "cry:";
    /**
     * A bundle dated D counts as valid until D plus this many days. For example, a bundle created
     * 61 days ago has a due date one day in the past and is replaced, while one created 10 days
     * ago has 50 days left and is reused.
     */
    private static int bundleValidDays = 60;

    public CryptoService() {
        cryptor = new KeyPairCryptor();
        storage = new SecureStorage();
    }

    /**
     * Reads storage directly, with no download or generation, so it can return whatever
     * SecureStorage yields for a missing key.
     */
    public PrivateKey getStoredPatientPrivateKey() {
        return storage.getPrivateKey(patientPrivateKeyTag);
    }

    /**
     * Expects "key_bundle" in the input to carry both wrapped copies and both key ids, as
     * uploadNewKeyBundle sets them. withLatestFrom pairs the single input only with an account
     * already emitted at subscription. If getLastReadyAccount has not emitted by then, the input
     * is dropped and no request is sent.
     */
    public Observable<Result> createKeyBundle(Result inputRes) {
        // The caller's original Result is kept so the final mapper receives it alongside the
        // response Result.
        Result res = inputRes;
        return Observable.just(res)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), AccountBinder.INSTANCE)
                .flatMap(input -> {
                    Log.d(TAG, "cry: performing downloadKeyBundle server request");
                    Account acc = input.getAs("acc");
                    CryptoKeyBundle bundle = input.getAs("key_bundle");

                    JsonBuilder request = JsonBuilder.newObject();
                    JsonBuilder kb = JsonBuilder.newObject();
                    JsonBuilder wrappedKeys = JsonBuilder.newArray();

                    // The request holds two wrapped_keys entries: the key encrypted for the
                    // patient's own public key first, then the copy for the partner's key.
                    JsonBuilder wkey1 = JsonBuilder.newObject();
                    wkey1.put("public_key_id", bundle.my_pk_id);
                    wkey1.put("key_enc", bundle.encryptedKey);
                    wrappedKeys.add(wkey1.build());

                    JsonBuilder wkey2 = JsonBuilder.newObject();
                    wkey2.put("public_key_id", bundle.partner_pk_id);
                    wkey2.put("key_enc", bundle.encryptedPartnerKey);
                    wrappedKeys.add(wkey2.build());

                    kb.put("wrapped_keys", wrappedKeys.build());
                    request.put("key_bundle", kb.build());

                    JsonBuilder patient = JsonBuilder.newObject();
                    patient.put("id", acc.userId);
                    patient.put("token", acc.token);
                    request.put("patient", patient.build());

                    // The request body goes into the Result under "request", and the whole Result
                    // is handed to performBackendJSONRequest.
                    input.put("request", request.build());

                    return ServiceLocator.getInstance()
                            .getService(NetworkingService.class)
                            .performBackendJSONRequest("POST", "crypto/key_bundles.json",
                                    null, input);
                }).map(new EntityRecorder(res));
    }

    /**
     * This chain first waits for the keystore secret key, because the downloaded private key is
     * encrypted with it. It then takes the latest account and fetches the private key from the
     * server. A null input is replaced by a WAIT Result so the chain always has an object to fill.
     */
    public Observable<Result> downloadKeyPair(Result inputRes) {
        if (inputRes == null) {
            inputRes = new Result("autocreated", Result.ResultStatus.WAIT);
        }
        Result res = inputRes;
        Log.d(TAG, "cry: try to download keypair from server");
        return combineWithSymmetricKey(res)
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), AccountCryptoBinder.INSTANCE)
                .flatMap(input -> {
                    // When no secret key could be attached, the request is skipped and the ERROR
                    // Result passes unchanged to CryptoInitializer.
                    if (input.status != Result.ResultStatus.ERROR) {
                        Log.d(TAG, "cry: performing downloadPrivateKeys server request");
                        Account acc = input.getAs("acc");

                        MapUtils.MapBuilder requestBuilder = MapUtils.builder();
                        requestBuilder.put("patient[id]", acc.userId);
                        requestBuilder.put("patient[token]", acc.token);
                        input.put("request", requestBuilder.build());

                        return ServiceLocator.getInstance()
                                .getService(NetworkingService.class)
                                .performBackendJSONRequest("GET", "crypto/private_keys.json",
                                        null, input);
                    }
                    return Observable.just(input);
                })
                .map(new CryptoInitializer(this));
    }


    /**
     * zipWith waits for the next account emission instead of dropping the input.
     * sendKeyPairToServer also needs "secret_key" in the input, which prepare() adds through
     * combineWithSymmetricKey before calling this.
     */
    public Observable<Result> uploadKeyPair(Result inputRes) {
        return Observable.just(inputRes).zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), AccountAttacher.INSTANCE)
                .flatMap(input -> sendKeyPairToServer(input));
    }

    /**
     * Runs the full prepare() first so key ids and keys are in place. It then looks up the bundle
     * by id in the local table and falls back to downloadKeyBundle when no row matches.
     */
    public Observable<Result> getKeyBundle(long bundleId, Result inputRes) {
        if (inputRes == null) {
            inputRes = new Result("autocreated", Result.ResultStatus.WAIT);
        }
        Result res = inputRes;

        res.put("bundle_id", bundleId);

        return prepare(res)
                .flatMap(input -> {
                    if (input.status == Result.ResultStatus.SUCCESS) {
                        Long wantedBundleId = input.getAs("bundle_id");

                        // The query is on the primary id with limit 1, so unique() yields either
                        // that row or null.
                        QueryBuilder<CryptoKeyBundle> qb = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder();
                        qb.where(CryptoKeyBundleDao.Properties.Id.eq(wantedBundleId));
                        qb.limit(1);
                        CryptoKeyBundle bundle = qb.unique();
                        if (bundle != null) {
                            Log.d(TAG, "cry: found local bundle with id " + bundle.id + " created " + bundle.date);
                            input.put("key_bundle", bundle);
                        } else {
                            // The message acts as a flag that the next flatMap reads to decide
                            // whether to download the bundle.
                            input.message = "crypto_download_bundle_required";
                        }
                    }
                    return Observable.just(input);
                })
                .flatMap(input -> {
                    if (input.status == Result.ResultStatus.SUCCESS) {
                        if (input.message.equals("crypto_download_bundle_required")) {
                            Long bid = input.getAs("bundle_id");
                            // The call goes through the instance registered in ServiceLocator, and
                            // the same Result is passed on, so "bundle_id" and the prepared keys
                            // remain available.
                            return ServiceLocator.getInstance().getService(CryptoService.class).downloadKeyBundle(bid, input);
                        }
                    }

                    return Observable.just(input);
                });
    }

    /**
     * The message starts as "crypto_new_key_required" and changes to "using_local_bundle" only
     * when a local PATIENT bundle is within its validity window and its key is non-null.
     * refreshKeyBundleIfRequired acts on that flag.
     */
    public Observable<Result> getLatestKeyBundle(Result inputRes) {
        Result res = inputRes;

        return prepare(res)
                .flatMap(input -> {
                    if (input.status == Result.ResultStatus.SUCCESS) {
                        input.message = "crypto_new_key_required";
                        QueryBuilder<CryptoKeyBundle> qb = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao().queryBuilder();
                        // Only PATIENT bundles are considered, newest date first, so a single row
                        // decides whether a refresh is needed.
                        qb.where(CryptoKeyBundleDao.Properties.UserType.eq(UserType.PATIENT.getValue()));
                        qb.orderDesc(CryptoKeyBundleDao.Properties.Date);
                        qb.limit(1);
                        CryptoKeyBundle bundle = qb.build().unique();
                        if (bundle != null) {
                            Log.d(TAG, "cry: found local bundle with id " + bundle.id + " created " + bundle.date);
                            Date dueDate = DateUtils.addDays(bundle.date, bundleValidDays);
                            Date now = new Date();

                            // The comparison is strict, so a bundle whose due time equals the
                            // current millisecond still counts as valid.
                            if (dueDate.getTime() < now.getTime()) {
                                Log.d(TAG, "cry: local bundle is too old, request new one");
                            } else {
                                Log.d(TAG, "cry: this local bundle is " + DateUtils.daysBetween(now, dueDate) + " days valid, using this one");
                                byte[] key = bundle.getKey();
                                // A null key still puts the bundle in the Result, but the message
                                // stays "crypto_new_key_required", so a new bundle is fetched or
                                // created.
                                if (key != null) {
                                    Log.d(TAG, "cry: got key from bundle, " + key.length + " bytes");
                                    input.message = "using_local_bundle";
                                } else {
                                    Log.d(TAG, "cry: cannot use key from this bundle, this is probably an unrecoverable error, request new bundle");
                                }
                                input.put("key_bundle", bundle);
                            }
                        } else {
                            Log.d(TAG, "cry: cannot find stored bundle, request new");
                        }
                    }
                    return Observable.just(input);
                }).flatMap(input -> {
                    return refreshKeyBundleIfRequired(input);
                });
    }

    /**
     * Fetches a single bundle by server id with the patient credentials. For example, id 42
     * becomes the path "crypto/key_bundles/42.json". The response Result is mapped through
     * EntityCleaner.
     */
    public Observable<Result> downloadKeyBundle(long bundleId, Result inputRes) {
        if (inputRes == null) {
            inputRes = new Result("autocreated", Result.ResultStatus.WAIT);
        }
        Result res = inputRes;

        res.put("bundle_id", bundleId);

        return Observable.just(res)
                .zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), AccountLinker.INSTANCE)
                .flatMap(input -> {
                    Log.d(TAG, "cry: performing downloadKeyBundle server request");
                    Account acc = input.getAs("acc");
                    // This unboxes the Long stored at the start of the method. The value is always
                    // present because downloadKeyBundle put it there.
                    long bid = input.getAs("bundle_id");

                    MapUtils.MapBuilder requestBuilder = MapUtils.builder();
                    requestBuilder.put("patient[id]", acc.userId);
                    requestBuilder.put("patient[token]", acc.token);

                    input.put("request", requestBuilder.build());

                    return ServiceLocator.getInstance()
                            .getService(NetworkingService.class)
                            .performBackendJSONRequest("GET", "crypto/key_bundles/" + bid + ".json",
                                    null, input);
                })
                .map(EntityCleaner.INSTANCE);
    }

    public Observable<Result> downloadLatestKeyBundle(UserType toWho, Result inputRes) {
        if (inputRes == null) {
            inputRes = new Result("autocreated", Result.ResultStatus.WAIT);
        }
        Result res = inputRes;

        // "type" is kept in the Result because later steps read it back, including
        // parseLatestKeyBundle and applyPublicKeyRead.
        res.put("type", toWho);

        return Observable.just(res)
                .zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), AccountDetacher.INSTANCE)
                .flatMap(input -> {
                    Log.d(TAG, "cry: performing downloadLatestKeyBundle server request");
                    UserType type = input.getAs("type");
                    Account acc = input.getAs("acc");
                    String recipientId = acc.userId;
                    // For USER the recipient is the doctor linked to the account. Otherwise it is
                    // the patient. The patient credentials are sent in both cases.
                    if (type == UserType.USER) {
                        recipientId = acc.doctor.userID;
                    }
                    MapUtils.MapBuilder requestBuilder = MapUtils.builder();
                    requestBuilder.put("recipient[id]", recipientId);
                    requestBuilder.put("recipient[type]", type.getValue());

                    requestBuilder.put("patient[id]", acc.userId);
                    requestBuilder.put("patient[token]", acc.token);

                    input.put("request", requestBuilder.build());

                    return ServiceLocator.getInstance()
                            .getService(NetworkingService.class)
                            .performBackendJSONRequest("GET", "crypto/key_bundles/latest.json",
                                    null, input);
                })
                .map(EntityFinalizer.INSTANCE);
    }

    /**
     * Fetches a public key by owner: the linked doctor for USER, the patient otherwise. The
     * response is mapped through CryptoSaver.
     */
    public Observable<Result> downloadPublicKey(UserType ofWho, Result inputRes) {
        if (inputRes == null) {
            inputRes = new Result("autocreated", Result.ResultStatus.WAIT);
        }
        Result res = inputRes;

        res.put("type", ofWho);

        return Observable.just(res)
                .zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(), AccountUnbinder.INSTANCE)
                .flatMap(input -> {
                    Log.d(TAG, "cry: performing downloadPublicKey server request");
                    UserType type = input.getAs("type");
                    Account acc = input.getAs("acc");
                    String ownerId = acc.userId;
                    if (type == UserType.USER) {
                        ownerId = acc.doctor.userID;
                    }
                    MapUtils.MapBuilder requestBuilder = MapUtils.builder();
                    requestBuilder.put("owner[id]", ownerId);
                    requestBuilder.put("owner[type]", type.getValue());

                    requestBuilder.put("patient[id]", acc.userId);
                    requestBuilder.put("patient[token]", acc.token);

                    input.put("request", requestBuilder.build());

                    return ServiceLocator.getInstance()
                            .getService(NetworkingService.class)
                            .performBackendJSONRequest("GET", "crypto/public_keys/by_owner.json",
                                    null, input);
                })
                .map(new CryptoSaver(this));
    }

    /**
     * The order matters. loadPatientKeyPair only acts when loadDoctorPublicKey left SUCCESS, and
     * the upload only runs when both key steps succeeded.
     */
    public Observable<Result> prepare(Result inputRes) {
        return Observable.just(inputRes == null ? new Result("autocreated", Result.ResultStatus.WAIT) : inputRes)
                .flatMap(res -> {
                    return loadDoctorPublicKey(res);
                })
                .flatMap(res -> {
                    return loadPatientKeyPair(res);
                })
                .flatMap(res -> {
                    // The flag is read fresh at this point, so a key pair generated earlier in the
                    // same chain (flag set to false) is uploaded right away.
                    boolean isKeyPairExported = FileUtils.getDefaultPreferences().getBoolean(isKeypairExportedTag, false);
                    if (res.status == Result.ResultStatus.SUCCESS && !isKeyPairExported) {
                        Log.d(TAG, "cry: keypair must be uploaded to the server");
                        return combineWithSymmetricKey(res)
                                .flatMap(input -> {
                                    if (input.status == Result.ResultStatus.SUCCESS) {
                                        return ServiceLocator.getInstance().getService(CryptoService.class).uploadKeyPair(input);
                                    }
                                    // Without a secret key the chain continues with the outer
                                    // Result and no upload is made, so the flag stays false and
                                    // the next prepare() tries again.
                                    return Observable.just(res);
                                });
                    }
                    return Observable.just(res);
                }).map(new CryptoResetter(this));
    }

    /**
     * Public entry to the check that a just-downloaded doctor key can be read back from
     * SecureStorage.
     */
    public Result onDoctorPublicKeyDownloaded(Result input) {
        return applyDoctorPublicKeyDownload(input);
    }

    /**
     * Public entry to the check that both patient keys can be read back from SecureStorage after a
     * download.
     */
    public Result onPatientKeyPairDownloaded(Result input) {
        return applyPatientKeyPairDownload(input);
    }

    /**
     * Public entry to the handling of the server response to a key pair upload.
     */
    public Result onKeyPairUploaded(Result input) {
        return applyKeyPairUploadResult(input);
    }

    /**
     * Public entry to the check that both stored key ids exist, which copies them into the Result.
     */
    public Result onKeyIdsChecked(Result input) {
        return applyKeyIdsCheck(input);
    }

    /**
     * Public entry to decrypting and storing a key pair downloaded from the server.
     */
    public Result importKeyPair(Result input) {
        return applyKeyPairImport(input);
    }

    /**
     * Public entry to decoding and storing a public key downloaded by owner.
     */
    public Result onPublicKeyRead(Result input) {
        return applyPublicKeyRead(input);
    }

    // PRIVATE METHODS

    private ObservableSource<Result> loadDoctorPublicKey(Result input) {
        // The id and the key must both be stored. If either is missing, the doctor key is
        // downloaded again, even when the key alone is present.
        Long doctorPublicKeyId = storage.getId(doctorPublicKeyIdTag);
        PublicKey doctorPublicKey = storage.getPublicKey(doctorPublicKeyTag);

        if (doctorPublicKeyId == null || doctorPublicKey == null) {
            Log.d(TAG, "cry: need to download doctor PK");

            return ServiceLocator.getInstance().getService(CryptoService.class)
                    .downloadPublicKey(UserType.USER, input)
                    .map(new CryptoValidator(this));
        }

        Log.d(TAG, "cry: got doctor PK locally, using this");
        // Setting SUCCESS here is what lets loadPatientKeyPair and the upload step in prepare()
        // run.
        input.status = Result.ResultStatus.SUCCESS;
        input.put(doctorPublicKeyTag, doctorPublicKey);

        return Observable.just(input);
    }

    /**
     * Any status other than SUCCESS passes through untouched. The patient's public key id, public
     * key and private key must all be stored. If any is missing, the pair is downloaded, and a
     * failed download can lead to generation.
     */
    private ObservableSource<Result> loadPatientKeyPair(Result input) {

        if (input.status == Result.ResultStatus.SUCCESS) {
            Long patientPublicKeyId = storage.getId(patientPublicKeyIdTag);
            PublicKey patientPublicKey = storage.getPublicKey(patientPublicKeyTag);
            PrivateKey patientPrivateKey = storage.getPrivateKey(patientPrivateKeyTag);

            if (patientPublicKeyId == null || patientPublicKey == null || patientPrivateKey == null) {

                // generateKeyPairIfMissing only acts on the "error_download_keypair" message that
                // applyKeyPairImport sets when the server reports no key pair.
                return ServiceLocator.getInstance()
                        .getService(CryptoService.class)
                        .downloadKeyPair(input)
                        .map(new CryptoFinisher(this))
                        .flatMap(res -> generateKeyPairIfMissing(res));
            }

            Log.d(TAG, "cry: got local keypair, using it");
            input.put(patientPublicKeyTag, patientPublicKey);
            input.put(patientPrivateKeyTag, patientPrivateKey);
        }

        return Observable.just(input);
    }

    /**
     * The key is read back from storage rather than taken from the response, so the Result only
     * gets SUCCESS if the doctor key really was saved under doctorPublicKeyTag.
     */
    private Result applyDoctorPublicKeyDownload(Result input) {
        if (input.status == Result.ResultStatus.SUCCESS) {
            Log.d(TAG, "cry: download success, check it");
            PublicKey pk = storage.getPublicKey(doctorPublicKeyTag);
            if (pk != null) {
                Log.d(TAG, "cry: just downloaded doctor PK successfully saved locally");
                input.put(doctorPublicKeyTag, pk);
            } else {
                input.status = Result.ResultStatus.ERROR;
                input.message = "error_cannot_import_doc_pk";
            }
        }
        return input;
    }

    /**
     * Both halves must be readable from storage. One missing half turns the whole Result into
     * ERROR.
     */
    private Result applyPatientKeyPairDownload(Result input) {
        if (input.status == Result.ResultStatus.SUCCESS) {
            Log.d(TAG, "cry: download my keypair successfull, check");
            PublicKey pk = storage.getPublicKey(patientPublicKeyTag);
            PrivateKey prk = storage.getPrivateKey(patientPrivateKeyTag);
            if (pk != null && prk != null) {
                Log.d(TAG, "cry: checked ok");
                input.put(patientPublicKeyTag, pk);
                input.put(patientPrivateKeyTag, prk);

            } else {
                input.status = Result.ResultStatus.ERROR;
                input.message = "error_cannot_import_keypair";
            }
        }
        return input;
    }

    /**
     * Generation is limited to a server answer without a key pair. An "error_import_keypair" (a
     * server pair that failed to decrypt or decode) is left as an error, so a server-held pair is
     * not replaced by a new local one.
     */
    private ObservableSource<Result> generateKeyPairIfMissing(Result input) {
        if (input.status == Result.ResultStatus.ERROR && input.message.equals("error_download_keypair")) {
            Log.d(TAG, "cry: need to generate new keypair");

            KeyPair keyPair = cryptor.generateKeyPair();
            if (keyPair != null) {
                Log.d(TAG, "cry: keypair ist just generated");

                // Only the keys are stored, not a public key id. The id is stored later by
                // applyKeyPairUploadResult once the upload returns it.
                storage.setPublicKey(patientPublicKeyTag, keyPair.getPublic());
                storage.setPrivateKey(patientPrivateKeyTag, keyPair.getPrivate());

                input.status = Result.ResultStatus.SUCCESS;
                input.put(patientPublicKeyTag, keyPair.getPublic());
                input.put(patientPrivateKeyTag, keyPair.getPrivate());
                FileUtils.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, false).apply();
            } else {
                // The status stays ERROR here. Only the message changes, so later steps still see
                // the failure.
                input.message = "cannot_generate_keypair";
            }
        }
        return Observable.just(input);
    }

    /**
     * Reads the pair from storage, not from the Result. The public key is sent as PEM text. The
     * encoded private key is encrypted with the symmetric "secret_key" and sent as a base64
     * compound string. The response is mapped through CryptoRefresher.
     */
    private ObservableSource<Result> sendKeyPairToServer(Result input) {
        Log.d(TAG, "cry: performing uploadKeyPair server request");

        Account acc = input.getAs("acc");

        PublicKey publicKey = storage.getPublicKey(patientPublicKeyTag);
        PrivateKey privateKey = storage.getPrivateKey(patientPrivateKeyTag);

        if (publicKey == null || privateKey == null) {
            input.status = Result.ResultStatus.ERROR;
            input.message = "error_cannot_get_local_keypair";
            return Observable.just(input);
        }

        // toPemBase64 supplies only the body, so the BEGIN and END armor lines are added around it
        // with newlines.
        String publicKeyStr = "-----BEGIN PUBLIC KEY-----\n" + CryptoUtils.toPemBase64(cryptor.encodePublicKey(publicKey)) + "\n-----END PUBLIC KEY-----";

        byte[] keyToEncrypt = cryptor.encodePrivateKey(privateKey);

        // The cast assumes attachSecretKey stored a byte array under "secret_key". If encryption
        // fails, the request is not sent at all.
        SymmCipher.EncryptResult encrypted = SymmCipher.encrypt(keyToEncrypt, (byte[]) input.getAs("secret_key"));
        String encryptedKey = "";
        if (encrypted != null) {
            encryptedKey = encrypted.getCompoundAsBase64String();
        } else {
            input.status = Result.ResultStatus.ERROR;
            input.message = "error_cannot_encrypt_symmetric";
            return Observable.just(input);
        }

        JsonBuilder keypair = JsonBuilder.newObject();
        keypair.put("public_key", publicKeyStr);
        JsonBuilder privateKeyInfo = JsonBuilder.newObject();
        privateKeyInfo.put("ciphertext", encryptedKey);
        privateKeyInfo.put("salt", "---");
        keypair.put("private_key", privateKeyInfo.build());

        JsonValue kp = keypair.build();

        JsonBuilder patient = JsonBuilder.newObject();
        patient.put("id", acc.userId);
        patient.put("token", acc.token);

        JsonValue patientInfo = patient.build();

        JsonBuilder request = JsonBuilder.newObject();
        request.put("keypair", kp);
        request.put("patient", patientInfo);

        input.put("request", request.build());

        return ServiceLocator.getInstance()
                .getService(NetworkingService.class)
                .performBackendJSONRequest("POST", "crypto/private_keys.json",
                        null, input)
                .map(new CryptoRefresher(this));
    }

    /**
     * Both ids must be stored. A missing doctor or patient id turns a SUCCESS into
     * "error_crypto_key_ids_missing", and other statuses pass unchanged.
     */
    private Result applyKeyIdsCheck(Result input) {
        if (input.status == Result.ResultStatus.SUCCESS) {
            Long doctorKeyId = storage.getId(doctorPublicKeyIdTag);
            Long patientKeyId = storage.getId(patientPublicKeyIdTag);

            if (doctorKeyId != null && patientKeyId != null) {
                Log.d(TAG, "cry: got doctor key id " + doctorKeyId + ", patient key id: " + patientKeyId);
                input.put(doctorPublicKeyIdTag, doctorKeyId);
                input.put(patientPublicKeyIdTag, patientKeyId);
            } else {
                input.status = Result.ResultStatus.ERROR;
                input.message = "error_crypto_key_ids_missing";
            }
        }
        return input;
    }

    private Result applyKeyPairUploadResult(Result input) {
        Log.d(TAG, "upload result: " + input.status);
        if (input.status == Result.ResultStatus.SUCCESS) {
            JsonValue json = input.getAs("json");
            // When the server reports success, the returned public key id is stored and the key
            // pair is marked exported. If the id is absent, nothing is stored but the status stays
            // SUCCESS.
            if (json.getChild("success").optBoolean(false)) {
                Long patientKeyId = json.getChild("public_key").getChild("id").getLong();
                if (patientKeyId != null) {
                    storage.setId(patientPublicKeyIdTag, patientKeyId);
                    FileUtils.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
                }
            } else {
                Log.d(TAG, "upload is not successfull: json: " + json.toString());

                // The first technical error string decides the outcome.
                String errmsg = json.getChild("technical_errors").getItem(0).getString();
                if (errmsg != null) {
                    // This server message means the server already holds a key for this owner. It
                    // is treated as success and the exported flag is set so prepare() stops
                    // retrying the upload, though no key id is stored in this branch.
                    if (errmsg.equals("Owner already has a non-revoked key!")) {
                        input.message = errmsg;
                        input.status = Result.ResultStatus.SUCCESS;
                        FileUtils.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
                    } else {
                        input.status = Result.ResultStatus.ERROR;
                        input.message = errmsg;
                    }
                } else {
                    input.status = Result.ResultStatus.ERROR;
                    input.message = "error_unknown_server_error";
                }
            }
        }
        return input;
    }

    /**
     * Decrypts the private key ciphertext with "secret_key", decodes it, then decodes the public
     * key from keypair.public_key.key, and finally requires the public key id. The private key is
     * written to storage before the public key is checked, so a later failure leaves it stored
     * while the status is ERROR.
     */
    private Result applyKeyPairImport(Result downRes) {
        if (downRes.status == Result.ResultStatus.ERROR) {
            // previous step construction has already finished with the error -> do
            // not continue
            return downRes;
        }
        downRes.status = Result.ResultStatus.ERROR; // default is error, mark as success if all ends good
        JsonValue json = downRes.getAs("json");
        Log.d(TAG, "cry: got keypair result: " + json.toString());

        if (json.getChild("success").optBoolean(false)) {
            Log.d(TAG, "cry: result is success, import keys");
            byte[] run_key = downRes.getAs("secret_key");
            // A null ciphertext skips every import step and ends with "error_import_keypair",
            // because the status is still ERROR.
            String encoded_pk = json.getChild("keypair").getChild("private_key").getChild("ciphertext").getString();
            if (encoded_pk != null) {
                SymmCipher.DecryptResult decryptResult = SymmCipher.decryptBase64(encoded_pk, run_key);
                if (decryptResult != null) {
                    byte[] prkBytes = decryptResult.getMessage();
                    KeyPairCryptor fileCryptor = new KeyPairCryptor();
                    java.security.PrivateKey prk = fileCryptor.decodePrivateKey(prkBytes);
                    if (prk != null) {
                        // private key has imported and decrypted successfully
                        // now read public key and set both in the storage
                        storage.setPrivateKey(CryptoService.patientPrivateKeyTag, prk);
                        downRes.put(patientPrivateKeyTag, prk);

                        String entcoded_pubkey = json.getChild("keypair").getChild("public_key").getChild("key").getString();
                        if (entcoded_pubkey != null) {
                            PublicKey pk = fileCryptor.decodePublicKey(entcoded_pubkey);
                            if (pk != null) {
                                storage.setPublicKey(patientPublicKeyTag, pk);
                                downRes.put(patientPublicKeyTag, pk);
                                Long patKeyId = json.getChild("keypair").getChild("public_key").getChild("id").getLong();
                                if (patKeyId != null) {
                                    // The id goes into default preferences under the same tag used
                                    // for it elsewhere, and success and the exported flag are set
                                    // only when this last field is present.
                                    FileUtils.getDefaultPreferences().edit().putLong(patientPublicKeyIdTag, patKeyId).apply();
									downRes.status = Result.ResultStatus.SUCCESS;
									FileUtils.getDefaultPreferences().edit().putBoolean(isKeypairExportedTag, true).apply();
								} else {
									Log.d(TAG, "cry: cannot ket pk id, this is error too");
								}
							} else {
								Log.d(TAG, "cry: pk exists, but import failed");
							}
						} else {
							Log.d(TAG, "cry: error - cannot get pk from parcel");
						}
					} else {
						Log.d(TAG, "cry: error - prk is decrypted, but import failed");
					}
				} else {
					Log.d(TAG, "cry: error - cannot decrypt private key");
				}
			}
			// Any failure after a successful server answer yields "error_import_keypair", which
			// generateKeyPairIfMissing ignores.
			if (downRes.status != Result.ResultStatus.SUCCESS) {
				downRes.message = "error_import_keypair";
			}
		} else {
			// This message is the only one that makes loadPatientKeyPair generate a new key pair.
			downRes.message = "error_download_keypair";
		}
		return downRes;
	}

    /**
     * The "type" stored by downloadPublicKey chooses the target: USER stores the key under the
     * doctor tag, and anything else under the patient tag. SUCCESS depends only on decoding the
     * key. A missing id still gives SUCCESS, but then loadDoctorPublicKey downloads the key again
     * next time, because it requires the id.
     */
    private Result applyPublicKeyRead(Result downRes) {
        if (downRes.status == Result.ResultStatus.ERROR) {
            // previous step construction has already finished with the error -> do
            // not continue
            return downRes;
        }
        downRes.status = Result.ResultStatus.ERROR; // default is error, mark as success if all ends good
        JsonValue json = downRes.getAs("json");

        if (json.getChild("success").optBoolean(false)) {

            String keyString = json.getChild("public_key").getChild("key").optString("");

            KeyPairCryptor cryptorForStore = new KeyPairCryptor();
            PublicKey storePublicKey = null;
            UserType userType = downRes.getAs("type");
            String storePublicKeyTag = CryptoService.patientPublicKeyTag;
            if (userType == UserType.USER) {
                storePublicKeyTag = CryptoService.doctorPublicKeyTag;
            }

            storePublicKey = cryptorForStore.decodePublicKey(keyString);
            if (storePublicKey != null) {
                storage.setPublicKey(storePublicKeyTag, storePublicKey);
                Log.d(TAG, "cry: public key successfully read from server");
                downRes.status = Result.ResultStatus.SUCCESS;
                downRes.put("key", storePublicKey);

                Long keyId = json.getChild("public_key").getChild("id").getLong();
                if (keyId != null) {
                    if (userType == UserType.USER) {
                        FileUtils.getDefaultPreferences().edit().putLong(doctorPublicKeyIdTag, keyId).apply();
                    } else {
                        FileUtils.getDefaultPreferences().edit().putLong(patientPublicKeyIdTag, keyId).apply();
                    }
                    downRes.put("key_id", keyId);
                }
            }
        }
        return downRes;
    }

    // *** Key Bundle HELPERS ***
    static void saveBundleLocally(CryptoKeyBundle bundle) {
        try {
            org.greenrobot.greendao.AbstractDao cryptoKeyBundleDao = DBHolder.getInstance().getDefSession().getCryptoKeyBundleDao();
            QueryBuilder queryBuilder = cryptoKeyBundleDao.queryBuilder();
            queryBuilder.where(CryptoKeyBundleDao.Properties.Id.eq(bundle.id));
            queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();

            cryptoKeyBundleDao.save(bundle);
            Log.d(TAG, "cry: bundle " + bundle.id + " saved locally");
        } catch (Exception ex) {
            Log.d(TAG, "cry: db: error by updating local bundle " + bundle.id + " :: " + ex.getMessage());
        }
    }

    // Stores the server id of a freshly created bundle; the status is set on the request's original result
    static Result applyCreatedKeyBundleId(Result res, Result input) {
        Result.ResultStatus error = Result.ResultStatus.ERROR;
        if (input.status != error) {
            input.status = error;
            JsonValue json = input.getAs("json");
            Log.d(TAG, "cry: got createKeyBundle json: " + json.toString());
            Long bundleId = json.getChild("key_bundle").getChild("id").getLong();
            if (bundleId != null) {
                Log.d(TAG, "cry: got server id result: " + bundleId);
                ((CryptoKeyBundle) input.getAs("key_bundle")).id = bundleId;
                res.status = Result.ResultStatus.SUCCESS;
            }
        }
        return input;
    }

    /**
     * All five response fields are required, otherwise the message is "error_bundle_inconsistent".
     * The wrapped key must belong to the patient's own public key id in the Result, because only
     * that copy can be used here. A mismatch, including a null own id, logs and leaves ERROR
     * without changing the message.
     */
    static Result parseDownloadedKeyBundle(Result input) {
        Result.ResultStatus error = Result.ResultStatus.ERROR;
        if (input.status != error) {
            input.status = error;
            JsonValue json = input.getAs("json");
            Log.d(TAG, "cry: got downloadKeyBundle json: " + json.toString());
            JsonValue wrappedKey = json.getChild("wrapped_key");
            String keyEnc = wrappedKey.getChild("key_enc").getString();
            String updatedAt = wrappedKey.getChild("updated_at").getString();
            Long bundleId = wrappedKey.getChild("key_bundle_id").getLong();
            String ownerType = json.getChild("key_bundle").getChild("owner_type").getString();
            Long publicKeyId = wrappedKey.getChild("public_key_id").getLong();
            if (keyEnc != null && updatedAt != null && bundleId != null && ownerType != null && publicKeyId != null) {
                Long myPublicKeyId = input.getAs(patientPublicKeyIdTag);
                if (publicKeyId.equals(myPublicKeyId)) {
                    CryptoKeyBundle bundle = new CryptoKeyBundle();
                    bundle.id = bundleId;
                    bundle.encryptedKey = keyEnc;
                    bundle.userType = ownerType;
                    bundle.my_pk_id = myPublicKeyId;
                    // If the timestamp fails to parse, bundle.date keeps whatever the new
                    // CryptoKeyBundle had.
                    Date date = DateUtils.parseDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
                    if (date != null) {
                        bundle.date = date;
                    }
                    // The bundle is saved and SUCCESS is set only when its key can be obtained, so
                    // an unusable bundle never reaches the local table from this path.
                    byte[] key = bundle.getKey();
                    if (key != null) {
                        Log.d(TAG, "cry: key parced successfully: " + key.length + " bytes");
                        saveBundleLocally(bundle);
                        input.put("key_bundle", bundle);
                        input.status = Result.ResultStatus.SUCCESS;
                    }
                } else {
                    Log.e(TAG, "downloaded key cannot be checked, skipping");
                }
            } else {
                input.message = "error_bundle_inconsistent";
            }
        }
        return input;
    }

    /**
     * Unlike parseDownloadedKeyBundle, this checks neither the owner type nor the public key id
     * against the patient's own id. It takes the type from the Result and does not save the
     * bundle, because refreshKeyBundleIfRequired saves it.
     */
    static Result parseLatestKeyBundle(Result input) {
        Result.ResultStatus error = Result.ResultStatus.ERROR;
        if (input.status != error) {
            input.status = error;
            JsonValue json = input.getAs("json");
            Log.d(TAG, "cry: got json: " + json.toString());
            Long bundleId = json.getChild("wrapped_key").getChild("key_bundle_id").getLong();
            String keyEnc = json.getChild("wrapped_key").getChild("key_enc").getString();
            String updatedAt = json.getChild("wrapped_key").getChild("updated_at").getString();
            Long publicKeyId = json.getChild("wrapped_key").getChild("public_key_id").getLong();
            if (bundleId != null && keyEnc != null && updatedAt != null && publicKeyId != null) {
                Date date = DateUtils.parseDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
                Log.d(TAG, "cry: try to parse date " + updatedAt + " -> " + date);
                CryptoKeyBundle bundle = new CryptoKeyBundle();
                bundle.encryptedKey = keyEnc;
                bundle.id = bundleId;
                UserType bundleType = input.getAs("type");
                bundle.userType = bundleType.getValue();
                bundle.my_pk_id = publicKeyId;
                // An unparseable date falls back to now, so such a bundle is treated as fresh and
                // passes the validity check for a full bundleValidDays.
                bundle.date = date == null ? new Date() : date;
                Log.d(TAG, "cry: bundle downloaded");
                input.status = Result.ResultStatus.SUCCESS;
                input.put("key_bundle", bundle);
            } else {
                Log.d(TAG, "cry: data is wrong");
            }
        }
        return input;
    }

    /**
     * Saves the bundle only on SUCCESS, after applyCreatedKeyBundleId has written the server id
     * into it.
     */
    static Result onKeyBundleUploaded(Result input) {
        if (input.status == Result.ResultStatus.SUCCESS) {
            CryptoKeyBundle bundle = input.getAs("key_bundle");
            Log.d(TAG, "cry: successfully uploaded, id: " + bundle.id);
            saveBundleLocally(bundle);
        }
        return input;
    }

    /**
     * Acts only when prepare() succeeded and the local check asked for a new key. The downloaded
     * bundle is saved before its age is checked, so a stale one is stored too. The date check
     * still rejects it on the next local lookup.
     */
    private ObservableSource<Result> refreshKeyBundleIfRequired(Result input) {
        Log.d(TAG, "cry: checking bundle from db: " + input.message + " type: " + input.status);
        if (input.status == Result.ResultStatus.SUCCESS && input.message.equals("crypto_new_key_required")) {
            return ServiceLocator.getInstance().getService(CryptoService.class)
                    .downloadLatestKeyBundle(UserType.PATIENT, input)
                    .doOnNext(res -> {
                        if (res.status == Result.ResultStatus.SUCCESS) {
                            CryptoKeyBundle bundle = res.getAs("key_bundle");
                            Log.d(TAG, "cry: downloaded bundle with id: " + bundle.id);
                            saveBundleLocally(bundle);

                            Date dueDate = DateUtils.addDays(bundle.date, bundleValidDays);
                            Date now = new Date();

                            // A stale or undecryptable server bundle is turned into ERROR, which
                            // uploadNewKeyBundle reads as the signal to create a new one. A failed
                            // download also reaches that step as ERROR.
                            if (dueDate.getTime() < now.getTime()) {
                                Log.d(TAG, "cry: bundle from server is too old, request new one");
                                res.message = "crypto_new_key_required";
                                res.status = Result.ResultStatus.ERROR;
                            } else {
                                Log.d(TAG, "cry: this bundle from server is " + DateUtils.daysBetween(now, dueDate) + " days valid, try to use this one");
                                byte[] key = bundle.getKey();
                                if (key != null) {
                                    Log.d(TAG, "cry: got key from bundle, " + key.length + " bytes");
                                } else {
                                    Log.d(TAG, "cry: cannot use key from this server bundle, this is probably an unrecoverable error, request new bundle");
                                    res.message = "crypto_new_key_required";
                                    res.status = Result.ResultStatus.ERROR;
                                }
                            }
                        }
                    })
                    .flatMap(res -> uploadNewKeyBundle(res));
        }
        return Observable.just(input);
    }

    /**
     * Runs on any ERROR status. A fresh symmetric key is encrypted once with the patient's public
     * key and once with the doctor's public key, both base64 encoded, then posted through
     * createKeyBundle and mapped through EntityPurger. The key ids come from the Result, not from
     * storage.
     */
    private ObservableSource<Result> uploadNewKeyBundle(Result input) {
        if (input.status == Result.ResultStatus.ERROR) {
            CryptoKeyBundle bundle = new CryptoKeyBundle();
            bundle.date = new Date();
            bundle.userType = UserType.PATIENT.getValue();
            bundle.my_pk_id = input.getAs(patientPublicKeyIdTag);
            bundle.partner_pk_id = input.getAs(doctorPublicKeyIdTag);
            byte[] keyBytes = SymmCipher.generateKey();
            PublicKey my_pk = storage.getPublicKey(patientPublicKeyTag);
            PublicKey partner_pk = storage.getPublicKey(doctorPublicKeyTag);
            // Without both public keys in storage, or if either encryption fails, the input is
            // returned unchanged and still ERROR.
            if (my_pk != null && partner_pk != null) {
                byte[] encryptedPartnerBytes = cryptor.encrypt(keyBytes, partner_pk);
                byte[] encryptedKeyBytes = cryptor.encrypt(keyBytes, my_pk);
                if (encryptedPartnerBytes != null && encryptedKeyBytes != null) {
                    bundle.encryptedKey = CryptoUtils.toBase64(encryptedKeyBytes);
                    bundle.encryptedPartnerKey = CryptoUtils.toBase64(encryptedPartnerBytes);
                    Log.d(TAG, "cry: new key created, upload");
                    input.put("key_bundle", bundle);
                    return ServiceLocator.getInstance().getService(CryptoService.class)
                            .createKeyBundle(input)
                            .map(EntityPurger.INSTANCE);
                } else {
                    Log.d(TAG, "cry: cannot encrypt bundle key");
                }
            } else {
                Log.d(TAG, "cry: cannot get public keys");
            }
        }
        return Observable.just(input);
    }
    // *** END Key Bundle HELPERS ***

    // Waits for a usable secret key, asking the keystore to refresh outdated states first
    private static Observable<Result> combineWithSymmetricKey(Result res) {

        // OK passes the filter. SECRETKEYPRESENT, SECRETKEYMISSING and OKOLD ask the keystore to
        // check its remote status and are dropped, in the expectation that a later event arrives.
        // Any other state passes, and attachSecretKey then marks the Result as an error.
        Observable<KeystoreService.Event> symmetricKeyStorageObservable = ServiceLocator.getInstance().getService(KeystoreService.class).getSubject()
                .filter(state -> {
                    Log.d(TAG, "cry: got symm key state: " + state.state);

                    if (state.state == KeystoreService.State.OK) {
                        return true;
                    }
                    if (state.state == KeystoreService.State.SECRETKEYPRESENT || state.state == KeystoreService.State.SECRETKEYMISSING || state.state == KeystoreService.State.OKOLD) {
                        Log.d(TAG, "cry: previous state: " + state.state + ", requesting new");
                        ServiceLocator.getInstance().getService(KeystoreService.class).checkRemoteStatus();
                        return false;
                    }
                    return true;
                }).take(1L);

        // zipWith pairs the single Result with that one keystore event, so the Result is held
        // until a usable or final state arrives.
        return Observable.just(res).zipWith(symmetricKeyStorageObservable, new KeystoreEventHandler(res));
    }

    /**
     * The secret key or the error is written to res, while input is what is returned.
     */
    static Result attachSecretKey(Result res, Result input, KeystoreService.Event event) {
        Log.d(TAG, "cry: get kse: " + event.state);
        if (event.state == KeystoreService.State.OK) {
            res.put("secret_key", ServiceLocator.getInstance().getService(KeystoreService.class).secureKey);
        } else {
            res.status = Result.ResultStatus.ERROR;
            res.message = "error_cannot_get_secret_key";
        }
        return input;
    }

}
