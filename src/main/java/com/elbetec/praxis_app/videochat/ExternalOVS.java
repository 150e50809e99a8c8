/*
 * Service list entry that opens an external video consultation in the browser. getObservable
 * builds an Rx chain around one shared, mutable Result. The account is zipped in, PatientResolver
 * picks the patient, and InternetChecker checks the first reachability state. A POST to "tans.xml"
 * then returns XML, and TokenAssigner writes its token into that same Result. onItemClick runs the
 * chain with no patient and opens a URL carrying the token and the encoded name; on the error code
 * shared with PatientResolver it starts the patient selection screen instead.
 */
package com.elbetec.praxis_app.videochat;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.AppException;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.activities.ExternalOVSSelectPatientActivity;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.network.ReachabilityMonitor;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/*
 * ovs call:
 * 1. request token.
 * 2. launch link videosprechstunde/patient/direct?userTAN=TOKEN&name=PATIENT_NAME
 * */
public class ExternalOVS implements ServiceListItem {

    /**
     * Matches the code PatientResolver throws when an account whose role is not "myself" has other
     * than exactly one patient.
     */
    private static final int MORE_PATIENTS_CODE = 222;
    public static final int REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS_NEW = 0x4D5 /*1237*/;

    private static final String TAG = "ovs: newovs:";

    /**
     * Builds the token request. patient may be null: PatientResolver then takes the patient from the
     * account, or fails with code 222. The emitted Result holds "patient", "acc" and "token".
     */
    public Observable<Result> getObservable(Patient patient)
    {
        // The status and name only mark the start; each later step adds keys to this one object
        // instead of building a new Result.
        Result init_state = new Result("run", Result.ResultStatus.WAIT);
        init_state.put("patient", patient);
        // Zipping the single initial item with the account stream means the chain yields at most
        // one Result, however many accounts that stream emits.
        return Observable.just(init_state)
                .zipWith(ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount(),
                        AccountStorer.INSTANCE)
                .map(PatientResolver.INSTANCE)
                .zipWith(ServiceLocator.getInstance().getService(ReachabilityMonitor.class).getState().take(1L), InternetChecker.INSTANCE)
                .flatMap((r) -> {
                    // Both keys are filled by now: "acc" by AccountStorer and "patient" either by
                    // the caller or by PatientResolver.
                    Account acc = r.getAs("acc");
                    Patient p = r.getAs("patient");
                    Log.d(TAG, "doing request. got patient: " + p.getFullName() + " "+ Utils.currentThreadName());

                    // The account's own user id and token go into every request; for a role other
                    // than "myself", the chosen patient's ID is added as kid_id.
                    HttpQueryBuilder qb = new HttpQueryBuilder()
                            .param("patient_id", acc.userId)
                            .param("patient_token", acc .token);

                    if (!acc.role.equals("myself"))
                        qb.param("kid_id", p.ID);

                    // TokenAssigner wraps this Result, so the token from the XML reply lands next
                    // to "acc" and "patient".
                    return NetworkManager.performSyncRequest("tans.xml", "", "post", qb).map(new TokenAssigner(r));
                });
    }


    @Override
    public List<ListInfo> getListInfos() {
        // InternalOVS returns an identical entry apart from classname, and the two isAllowed
        // checks differ only in hasNewOVS, so for one account at most one of them passes.
        List<ListInfo> list = new ArrayList<>();
        ListInfo item = new ListInfo();
        item.icon = "\ue04b";
        item.name = "OVS_Section_name";
        item.group = "general_services_group";
        item.classname = this.getClass().getName();
        list.add(item);
        return list;
    }

    @Override
    public boolean isAllowed() {
        Account account = MyApplication.instance.getLastAccountVersion();
        // A null doctor counts as not allowed; the check short-circuits before it reads hasNewOVS.
        return account.isReady && account.isOVSAllowed && (account.doctor != null && account.doctor.hasNewOVS);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        ToolbarActivity activity = (ToolbarActivity) fragment.getActivity();
        // Prevents a second token request while one is running; both the success and the error
        // handler clear the busy state.
        if (activity.isBusy()) return;
        activity.showBusy(null, AppHelper.getString("ovs_external_getting_token"));

        // A null patient makes PatientResolver take the patient from the account. The work runs on
        // the I/O scheduler, and results arrive on the main thread, where the activity is used.
        Disposable s =
                getObservable(null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> {
                    String token = result.getAs("token");
                    Account acc = result.getAs("acc");
                    Patient patient = result.getAs("patient");
                    // Example: account "A B" with a role other than "myself" and patient "C D"
                    // gives "A B, C D", which URLEncoder turns into A+B%2C+C+D.
                    String name = acc.getFullName();
                    if (!acc.role.equals("myself"))
                        name = name+", "+patient.getFullName();

                    name = URLEncoder.encode(name, "UTF-8");
                    Log.d(TAG, "got result: "+ result+" "+name+" thread: "+ Utils.currentThreadName());

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://videocall.example/videosprechstunde/patient/direct?userTAN=" + token + "&name=" + name + "&agb=1"));
                    activity.hideBusy();
                    activity.startActivity(intent);
                }, (err)->{
                    activity.hideBusy();

                    String msg = err.getMessage();
                    // Code 222 means the account has zero patients or more than one; the selection
                    // screen calls getObservable again with the patient the user picks.
                    if (err instanceof AppException && ((AppException)err).code == MORE_PATIENTS_CODE) {
                        activity.startActivity(new Intent(activity, ExternalOVSSelectPatientActivity.class));
                        return;
                    }

                    Log.d(TAG, "got error: "+msg);
                    // Any other error, including the no-internet AppException from
                    // InternetChecker, is shown with its message.
                    activity.showAlert("error", msg);
                }, ()->{
                    Log.d(TAG, "finished");
                });
        // The subscription goes into the application-wide container, not one tied to this
        // fragment.
        MyApplication.instance.disposables.add(s);
    };

}
