/*
 * Keeps the patient account in a replaying subject, seeded from a stored account document or an
 * empty Account, and refreshes it from the backend. reloadRX checks connectivity and builds a
 * request from the stored credentials. It then fetches the account document and parses it, or
 * falls back to the stored account when the request fails, checks push registration and publishes
 * through applyNewAccount. create registers a new patient: it waits for the push token, builds
 * form parameters, posts them and returns the backend Result with the parsed account added under
 * 'acc'. parse turns a document into an Account and may, as a side effect, replace the stored
 * credentials.
 */
package com.elbetec.praxis_app.account;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.DoctorAddress;
import com.elbetec.praxis_app.account.model.DoctorLink;
import com.elbetec.praxis_app.account.model.DoctorSchedule;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;
import de.elbetec.libs.common.network.RequestParams;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.List;
import java.util.Locale;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AccountSource {

    private static final String TAG = "acc: src:";
    /**
     * Local file holding an account document; loadLocal parses it and clean deletes it.
     */
    private final String ACCOUNT_FILENAME = "account.xml";
    /**
     * Holds the current account and hands it to every new subscriber; the constructor seeds it, so
     * it never lacks a value, and applyNewAccount and clean push replacements.
     */
    private final BehaviorSubject<Account> subject;
    /**
     * Subscription of the reload started by reload(); while it is still running, reload() starts
     * nothing new. After completion or error the subscription reports itself disposed, so the next
     * reload() starts afresh.
     */
    private Disposable reloadInternalHandler;

    /**
     * Reads and parses the stored file on the constructing thread, so parse's side effects, such
     * as credential updates, also happen here.
     */
    public AccountSource() {
        Account localAcc = loadLocal();
        subject = BehaviorSubject.createDefault(localAcc == null ? new Account() : localAcc);
    }

    /**
     * Used by create. On SUCCESS the 'xml' node is parsed and the same Result comes back with the
     * Account under 'acc'; any other status passes through unchanged and without 'acc', so
     * subscribers must check the status first. An error document makes parse throw, which ends the
     * stream with an error.
     */
    private ObservableSource<Result> handleBackendResult(Result r) {
        if (r.status == Result.ResultStatus.SUCCESS) {
            return parseRX((XmlNode) r.getAs("xml"))
                    .map(new AccountBundler(r));
        } else return Observable.just(r);
    }

    /**
     * Returns null when the file is absent, parses to null, or reading fails. A failure is
     * only logged.
     */
    private Account loadLocal() {
        if (LocalStorage.fileExists(ACCOUNT_FILENAME)) {
            try {
                XmlNode x = XmlNode.parseString(LocalStorage.readString(ACCOUNT_FILENAME));
                if (x != null) {
                    Log.d(TAG, "loaded locally: " + parse(x).isReady);
                    return parse(x);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds a new Account from a response document. An error element with code 100 posts
     * 'account_deleted' and returns the bare new Account; any other error code is thrown. Besides
     * reading, it may overwrite the stored credentials and it sets a crash-report key.
     */
    private Account parse(XmlNode x) {
        Account accData = new Account();
        XMLHelper.XmlException xmlError = XMLHelper.responseError(x);
        if (xmlError != null) {
            // error
            if (!(xmlError.code == 500) && xmlError.code == 100) {
                // user account deleted
                ServiceLocator.getInstance().getService(AppMessageService.class)
                        .post(new AppMessageEvent("account_deleted")
                                .type("account")
                                .desc(xmlError.getMessage())
                                .code(xmlError.code + ""));
                // Returned before isReady is set at the end, so this Account is not marked ready.
                return accData;
            }
            // Any other error code stops parsing; under parseRX it becomes the stream's error.
            throw xmlError;
        }

        // proceed parsing
        List<XmlNode> pList = x.findChildren("patient");
        // Each patient node overwrites the scalar fields, so with several of them the last wins,
        // while the kids of all of them pile up in patients.
        for (XmlNode px : pList) {
            accData.firstName = px.getChildText("first-name");
            accData.lastName = px.getChildText("last-name");
            accData.email = px.getChildText("email");
            accData.birthDay = px.getChildText("formatted-birthday");
            accData.phone = px.getChildText("mobile");
            accData.userId = px.getChildText("id");
            accData.token = px.getChildText("token");
            // Role defaults to 'myself'. A non-empty kids-relation is compared, ignoring case,
            // with the localized text of each space-separated key in 'userPossibleRoles', and the
            // first matching key becomes the role. E.g. keys 'myself child' and a relation equal
            // to the localized text of 'child' give role 'child'; an unmatched relation keeps
            // 'myself'.
            accData.role = "myself";
            String roleString = px.getChildText("kids-relation");
            if (!roleString.isEmpty()) {
                String roleStrings = AppHelper.getString("userPossibleRoles");
                for (String r : roleStrings.split(" ")) {
                    if (roleString.equalsIgnoreCase(AppHelper.getString(r))) {
                        accData.role = r;
                        break;
                    }
                }
            }
            // Flags are true only for the exact texts tested: 'true' for has-account, has-chat and
            // verified, and '1' for ovs; any other text gives false.
            accData.isPasswordSet = px.getChildText("has-account").equals("true");
            accData.isOVSAllowed = px.getChildText("ovs").equals("1");
            accData.isChatAllowed = px.getChildText("has-chat").equals("true");
            accData.pendingEmail = px.getChildText("pending-email");
            // The literal text 'null' is treated as no pending email.
            if (accData.pendingEmail.equals("null"))
                accData.pendingEmail = "";
            accData.isVerified = px.getChildText("verified").equals("true");
            // parse kids info
            List<XmlNode> kidsList = px.findChildren("kids");
            for (XmlNode kids : kidsList) {
                // Each kid under each kids node becomes a Patient; its insurance id stays unset
                // when the kid has no insurance node.
                List<XmlNode> kidList = kids.findChildren("kid");
                for (XmlNode kx : kidList) {
                    Patient another = new Patient();
                    another.firstName = kx.getChildText("first-name");
                    another.lastName = kx.getChildText("last-name");
                    another.birthDay = kx.getChildText("birthday");
                    another.ID = kx.getChildText("id");
                    XmlNode insuranceNode = kx.findChild("insurance");
                    if (insuranceNode != null) {
                        another.insuranceId = insuranceNode.getChildText("id");
                    }
                    another.gender = kx.getChildText("sex");
                    accData.patients.add(another);
                }
            }
            // parse insurance and gender info for main patient
            if (accData.role.equals("myself")) {
                Patient p = accData.getDefaultPatient();
                XmlNode insuranceNode = px.findChild("insurance");
                if (insuranceNode != null) {
                    p.insuranceId = insuranceNode.getChildText("id");
                }
                p.gender = px.getChildText("sex");
                Log.d(TAG, "xml: have initialized default patient: " + p.toString());
            }
        }
        // Each child of each properties node becomes a props entry keyed by its tag; a repeated
        // tag is put again with the later text.
        List<XmlNode> propList = x.findChildren("properties");
        for(XmlNode p: propList){
            List<XmlNode> records = p.getChildren();
            for(XmlNode rec: records){
                String key = rec.tag;
                String value = rec.text;
                accData.props.put(key, value);
            }
        }
        // parse mobile_id info
        accData.mobile_id = null;
        accData.mobile_id = x.getChildText("mobile_id");
        // An empty mobile_id keeps the stored one. A non-empty one replaces the stored credentials
        // with this document's userId, token and mobile_id, taken from the last patient node.
        if (accData.mobile_id.isEmpty()) {
            // read stored mobile id
            accData.mobile_id = AccountInfo.getInstance().getCredentials().getMobileId();
        } else {
            // save recent mobile id and user id
            AccountInfo.getInstance().setCredentials(new UserCredentials(
                    accData.userId,
                    accData.token,
                    accData.mobile_id));
        }
        // Records the device locale as a crash-report key each time a document is parsed.
        FirebaseCrashlytics.getInstance().setCustomKey("locale", Locale.getDefault().getDisplayName());
        // parse and fill doctor info
        accData.doctor = null;
        // Each doctor node is assigned in turn, so the last one decides: if its id is empty, the
        // account ends with no doctor and with chat disabled, even when an earlier node had an id.
        List<XmlNode> dList = x.findChildren("doctor");
        for (XmlNode dx : dList) {
            Doctor d = new Doctor();
            d.ID = dx.getChildText("id");
            d.userID = dx.getChildText("user-id");
            d.name = dx.getChildText("name");
            d.image = dx.getChildText("filename");
            d.phone = dx.getChildText("phone");
            d.position = dx.getChildText("job-title");
            d.url = dx.getChildText("url");
            // An empty url falls back to the homepage-id text.
            if (d.url.isEmpty())
                d.url = dx.getChildText("homepage-id");
            // doctor type
            d.type = dx.getChildText("doctor-type");
            // praxis-id
            d.praxis_id = dx.getChildText("praxis-id");
            // colleagues list
            List<XmlNode> coList = dx.findChildren("colleagues");
            // Colleagues nest as colleagues/colleague; a colleague counts as having the app only
            // for the text 'true', in any case.
            for (XmlNode cos : coList) {
                List<XmlNode> coxList = cos.findChildren("colleague");
                for (XmlNode cox : coxList) {
                    Colleague c = new Colleague();
                    c.name = cox.getChildText("colleague-name");
                    c.hasPraxisApp = cox.getChildText("colleague-praxis-app").equalsIgnoreCase("true");
                    c.colId = cox.getChildText("user-id");
                    c.colFilename = cox.getChildText("filename");
                    d.colleagues.add(c);
                }
            }
            // parse opening information
            List<XmlNode> opList = dx.findChildren("openings");
            // Opening hours come as openings/opening label-value pairs, kept in document order.
            for (XmlNode ops : opList) {
                List<XmlNode> opxList = ops.findChildren("opening");
                for (XmlNode opx : opxList) {
                    DoctorSchedule sc = new DoctorSchedule();
                    sc.day = opx.getChildText("label");
                    sc.text = opx.getChildText("value");
                    d.schedule.add(sc);
                }
            }
            // fallback: read per-day fields
            if (d.schedule.size() == 0) {
                // Used only when no opening entries were found. Each day tag present on the doctor
                // node adds an entry labeled with the localized string for that tag, in this fixed
                // order. E.g. with only mon and fri present there are two entries, the mon entry
                // first.
                String dayStrings = "mon tue wed thu fri sat sun addtext";
                for (String dayX : dayStrings.split(" ")) {
                    XmlNode dayNode = dx.findChild(dayX);
                    if (dayNode != null) {
                        DoctorSchedule sc = new DoctorSchedule();
                        sc.day = AppHelper.getString(dayX);
                        sc.text = dayNode.text;
                        d.schedule.add(sc);
                    }
                }
            }
            // address formatting
            List<XmlNode> adrList = dx.findChildren("addresses");
            // Each nested addresses/address entry becomes one DoctorAddress.
            for (XmlNode all : adrList) {
                List<XmlNode> adrX = all.findChildren("address");
                for (XmlNode adr : adrX) {
                    String zip = adr.getChildText("zip");
                    String street = adr.getChildText("street");
                    String city = adr.getChildText("city");
                    // create new
                    DoctorAddress a = new DoctorAddress(zip, city, street);
                    d.addresses.add(a);
                }
            }
            // Without nested addresses, one address is built from the flat fields, so a doctor
            // always has at least one address, possibly with empty parts.
            if (d.addresses.size() == 0) {
                // fallback to flat address fields
                String city = dx.getChildText("city");
                String street = dx.getChildText("street");
                String zip = dx.getChildText("zip");
                // create new
                DoctorAddress a = new DoctorAddress(zip, city, street);
                d.addresses.add(a);
            }
            // parse doctor web links
            for (int i = 1; i <= 2; i++) {
                String title = dx.getChildText("webtitle" + i),
                        link = dx.getChildText("weblink" + i);
                if (!title.equals("") && !link.equals(""))
                    d.links.add(new DoctorLink(title, link));
            }
            // parse doctor new ovs (vs-id field)
            XmlNode userNode = dx.findChild("user");
            // hasNewOVS is set only when a user node exists, true when its vs-id is non-empty. A
            // non-empty get-key-pub loses its PEM header and footer and is trimmed, leaving only
            // the encoded key body.
            if (userNode != null) {
                d.hasNewOVS = !userNode.getChildText("vs-id").equals("");
                Log.d(TAG, "has new OVS: " + d.hasNewOVS);
                String rawK = userNode.getChildText("get-key-pub");
                if (!rawK.equals(""))
                    d.publicKeyString = rawK
                            .replace("-----BEGIN PUBLIC KEY-----", "")
                            .replace("-----END PUBLIC KEY-----", "")
                            .trim();
            }
            // assign final version to account
            accData.doctor = d;
            // check if doctor ID is empty
            if (accData.doctor.ID == null || accData.doctor.ID.isEmpty()) {
                // A doctor without an id is dropped, and chat is switched off with it.
                accData.doctor = null;
                accData.isChatAllowed = false;
            }
        }

        if (accData.doctor == null) {
            Log.d(TAG, "xml: account without doctor!");
        }

        // Marks the account as fully parsed; getLastReadyAccount waits for accounts with this
        // flag.
        accData.isReady = true;
        // set creds to latest values
        UserCredentials cred = AccountInfo.getInstance().getCredentials();
        // Whatever the document held, token, userId and mobile_id come from the stored
        // credentials, which the mobile_id branch may just have replaced. With an empty mobile_id,
        // the document's userId and token are discarded here.
        accData.token = cred.getToken();
        accData.userId = cred.getUserId();
        accData.mobile_id = cred.getMobileId();
        return accData;
    }

    /**
     * Used by reloadRX, which must always get an account. On SUCCESS the document is parsed;
     * otherwise the stored account, or an empty Account, is emitted in place of an error.
     */
    private ObservableSource<Account> parseOrLoadLocal(Result result) {
        if (result.status == Result.ResultStatus.SUCCESS) {
            return parseRX((XmlNode) result.getAs("xml"));
        } else {
            // The request turns the server's error element into the result, so code 100 (account
            // deleted) is reported here as parse reports it for a document.
            if (Integer.valueOf(100).equals(result.getAs("code"))) {
                ServiceLocator.getInstance().getService(AppMessageService.class)
                        .post(new AppMessageEvent("account_deleted").type("account").desc(result.message).code("100"));
            }
            Account localAcc = loadLocal();
            if (localAcc != null) {
                return Observable.just(localAcc);
            }
            return Observable.just(new Account());
        }
    }

    /**
     * Publishes in this order: the application-wide account, then subject subscribers, then the
     * 'account_reloaded' message, so message listeners find the new account already set. The
     * returned text only feeds reloadRX's String stream.
     */
    private String applyNewAccount(Account acc){
        Log.d(TAG, "got new account instance");
        MyApplication.instance.setAccount(acc);
        subject.onNext(acc);
        ServiceLocator.getInstance().getService(AppMessageService.class)
                .post(new AppMessageEvent("account_reloaded").type("account"));
        return "ook";
    }

    /**
     * Deletes the stored document, so later loadLocal calls return null, and publishes an empty
     * Account to current subscribers.
     */
    public void clean() {
        LocalStorage.delete(ACCOUNT_FILENAME);
        subject.onNext(new Account());
    }

    /**
     * pendingAcc.doctor must be non-null, since its userID is sent. The returned Result carries
     * the backend status and, on success, the parsed account under 'acc'.
     */
    public Observable<Result> create(Account pendingAcc) {
        Result r = new Result("");
        r.put("acc", pendingAcc);
        // zipWith pairs the single Result with the one value getPushDeviceToken emits, which is
        // empty when no token is available, so a failed token call never holds the request back.
        return Observable.just(r)
                // attach push token
                .zipWith(getPushDeviceToken(), PushTokenAttacher.INSTANCE)
                .observeOn(Schedulers.io())
                .doOnNext(pair -> {
                    Account acc = (Account) pair.getAs("acc");
                    String deviceToken = (String) pair.getAs("token");
                    RequestParams p = new RequestParams();
                    p.put("patient[first_name]", acc.firstName);
                    p.put("patient[last_name]", acc.lastName);
                    p.put("patient[email]", acc.email);
                    p.put("patient[mobile]", acc.phone);
                    p.put("patient[user_id]", acc.doctor.userID);
                    p.put("patient[password]", acc.password);
                    p.put("mobile[mobile_token]", deviceToken);
                    p.put("mobile[mobile_type]", "1");
                    p.put("verification", "true");
                    // parse some custom parameters from config
                    String conf = AppHelper.getString("app_var");
                    // 'risk' is sent only when app_var is 'ains' and props holds a risk value.
                    if (conf.equals("ains") && acc.props.get("risk") != null){
                        // ains special field for sending risk factor
                        Log.d(AccountSource.TAG, "Risk: " + acc.props.get("risk"));
                        p.put("patient[risk]", acc.props.get("risk"));
                    }
                    // birthday, kids, relations and sex
                    if (!AppHelper.getString("userPossibleRoles").isEmpty()) {
                        p.put("patient[kids_relation]", AppHelper.getString(acc.role));
                        if (acc.role.equals("myself")) {
                            p.put("kid[insurance_id]", acc.getDefaultPatient().insuranceId);
                            p.put("kid[first_name]", acc.firstName);
                            p.put("kid[last_name]", acc.lastName);
                            p.put("patient[birthday]", acc.birthDay);
                            p.put("kid[sex]", acc.getDefaultPatient().gender);
                        }
                    } else {
                        p.put("patient[birthday]", acc.birthDay);
                        p.put("patient[insurance_id]", acc.getDefaultPatient().insuranceId);
                        p.put("patient[sex]", acc.getDefaultPatient().gender);
                    }
                    Log.d("acc:", "created register query");
                    // The parameters travel in the same Result under 'request', next to 'acc' and
                    // 'token'.
                    pair.put("request", p);
                })
                .flatMap(pair -> ServiceLocator.getInstance().getService(NetworkingService.class).
                        performBackendRequest("POST", "patients/create_with_account.xml", "patient", pair))
                // parse and create Observable stream
                .flatMap(this::handleBackendResult);
    }

    // first ready account, starting from the latest one
    public Observable<Account> getLastReadyAccount() {
        // The subject replays the current account, so this emits at once if that account is ready.
        // Otherwise it waits for the next ready one, and take(1) completes after the first.
        return this.subject
                .filter(account -> account.isReady)
                .take(1);
    }

    /**
     * Emits exactly one token and completes; a failed task or a null result gives an empty string
     * instead of an error. Each subscription asks the messaging service again.
     */
    public Observable<String> getPushDeviceToken() {
        return Observable.create(em -> {
            Log.d("acc:", "waiting for push token");
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            if (token == null)
                                token = "";
                            Log.d("acc:", "got push token result: " + token);
                            em.onNext(token);
                        } else {
                            Log.d("acc:", "getting push token is unsuccessful, returning empty");
                            em.onNext("");
                        }
                        Log.d("acc:", "completing...");
                        em.onComplete();
                    });
        });
    }

    /**
     * Emits the current account on subscribe and every later replacement.
     */
    public Observable<Account> getSubject() {
        return subject;
    }

    /**
     * The string is parsed to a node right away, at call time; only the Account parsing waits for
     * subscription.
     */
    public Observable<Account> parseRX(String xmlString){
        return parseRX(XmlNode.parseString(xmlString));
    }

    /**
     * xmlNode must be non-null, since Observable.just rejects null at call time. parse runs on
     * each subscription, with its side effects each time.
     */
    public Observable<Account> parseRX(XmlNode xmlNode){
        return Observable.just(xmlNode)
                .map(this::parse);
    }

    /**
     * Fire-and-forget reload: its outcome is only logged, and the new account reaches listeners
     * through the subject.
     */
    public void reload() {
        if (reloadInternalHandler == null ||
                reloadInternalHandler.isDisposed()) {
            reloadInternalHandler = reloadRX()
                    .subscribe(s -> Log.d(TAG, "reload successfull"),
                            e -> Log.e(TAG, "reload finished with error: " + e.getMessage()),
                            () -> Log.d(TAG, "reload finished"));
        } else {
            Log.d(TAG, "reload already runs, wait for result");
        }
    }

    /**
     * No connection or no stored userId ends the stream with an error before any request, and so
     * does an error document in parse. A failed request does not, since parseOrLoadLocal
     * substitutes an account. Runs on the io scheduler, so applyNewAccount publishes from there.
     */
    public Observable<String> reloadRX() {
        // Seed value that only starts the chain; InternetErrorChecker returns it unchanged when
        // online.
        final String init = "let's begin";
        return Observable.just(init)
                .subscribeOn(Schedulers.io())
                .flatMap(s -> {
                    ReachabilityMonitor rmon = ServiceLocator.getInstance().getService(ReachabilityMonitor.class);
                    // take(1) checks the first state observeState emits and then stops listening.
                    return rmon.observeState()
                            .take(1)
                            .map(new InternetErrorChecker(init));
                })
                .map(s -> {
                    UserCredentials cred = AccountInfo.getInstance().getCredentials();
                    // create request parameters
                    String userId = cred.getUserId();
                    // A null userId means no stored login, so no request is made.
                    if (userId != null) {
                        Log.d(TAG, "started query. thread: " + Thread.currentThread().toString());
                        RequestParams p = new RequestParams();
                        p.put("id", userId);
                        p.put("patient[token]", cred.getToken());
                        return p;
                    } else {
                        throw new RuntimeException("user is not logged in");
                    }

                })
                .flatMap(p -> {
                    Result r = new Result("");
                    r.put("request", p);
                    return ServiceLocator.getInstance().getService(NetworkingService.class).
                            performBackendRequest("GET", "patients/show_with_account.xml", "patient", r);
                })
                .flatMap(this::parseOrLoadLocal)
                .map(PushRegistrationChecker.INSTANCE)
                .map(n -> applyNewAccount(n));
    }
}
