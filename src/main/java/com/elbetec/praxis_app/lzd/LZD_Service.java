/*
 * Supplies the diary entries of a services list and handles taps and long presses on them.
 * getListInfos builds the rows: an optional add row, a subheader, one row per stored logbook and a
 * summary row counting logbooks whose encrypted metadata could not be decrypted; stored encrypted
 * logbooks that do decrypt are rewritten with plain metadata on the way. onItemClick creates a
 * logbook on the spot, launches the type or patient selection screens with request code 31033,
 * opens a logbook, or checks the key state for the summary row. onItemLongClick asks for
 * confirmation and then deletes a logbook locally, or remotely and then locally, on an IO thread
 * before refreshing the ServicesFragment.
 */
package com.elbetec.praxis_app.lzd;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.KeyMissingPopupActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.services.ServicesFragment;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.SymmCipher;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.AppHelper;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.greendao.query.QueryBuilder;

public class LZD_Service implements ServiceListItem {

    protected static final String TAG = "lbs: svc:";

    /**
     * Result is patients times allowed types times the per-patient limit; the loop variables only
     * count iterations. With 2 patients, types "a b" and a limit of 3 the result is 12; a
     * non-integer or missing limit string makes parseInt throw and keeps the default of 1000.
     */
    private int getPossibleLogbooksCount(Account acc) {
        int maxlogbooks = 1000;
        try {
            maxlogbooks = Integer.parseInt(AppHelper.getString("lzd_logbooks_per_patient"));
        } catch (NumberFormatException e) {
        }

        // Types are split on single spaces here, so each space-separated element counts as one
        // type.
        String[] typeyo = AppHelper.getString("lzd_allowed_manually_types").split(" ");
        int rval = 0;
        for (Patient pat : acc.patients) {
            for (String typ : typeyo) {
                rval += maxlogbooks; // number of logbooks
            }
        }
        return rval;
    }
    /**
     * Returns true as soon as any patient and type pair has fewer logbooks than the limit, and
     * false when every pair is full or the account has no patients. With a limit of 1, patients P1
     * and P2, type "a", and one "a" logbook for P1, the P2 pair counts 0 and yields true.
     */
    private boolean isAddingPossible(Account acc, List<Logbook> logbooks) {
        int maxlogbooks = 1000;
        try {
            maxlogbooks = Integer.parseInt(AppHelper.getString("lzd_logbooks_per_patient"));
        } catch (NumberFormatException e) {
        }

        String[] typeyo = AppHelper.getString("lzd_allowed_manually_types").split(" ");
        for (Patient pat : acc.patients) {
            for (String typ : typeyo) {
                int count = 0;
                for (Logbook lb : logbooks) {
                    // Logbooks without a patient never count toward any pair.
                    if (lb.patient != null && lb.patient.ID.equals(pat.ID) && lb.type.equals(typ))
                        count++;
                }
                if (count < maxlogbooks)
                    return true;
            }
        }

        return false;
    }

    @Override
    public List<ListInfo> getListInfos() {
        String classname = this.getClass().getName();
        List<ListInfo> rval = new ArrayList<>();

        // This account may be null; the decryption step below checks for that.
        Account acc = MyApplication.instance.getLastAccountVersion();

        List<Logbook> logbooks = Logbook.loadLZDLogbooks();
        List<ListInfo> logbook_listinfos = new ArrayList<>();
        if( logbooks.size() != 0 ) {
            int encrypted_count = 0;

            // One key is read up front and used for every encrypted logbook in the loop.
            byte[] secretkey =
                    ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;

            for (Logbook lb : logbooks) {
                Log.d(TAG, "got lb type: " + lb.type);
                // Logbooks of type "encrypted" hold Base64 ciphertext in metadata. On success the
                // plaintext replaces it, the logbook is rebuilt from it with the account and
                // saved, then listed like any other; a failed decryption or a missing account only
                // raises the counter and skips the row.
                if ( lb.type.equals("encrypted") ) {
                    SymmCipher.DecryptResult res =
                            SymmCipher.decryptBase64(lb.metadata, secretkey);
                    if( res != null && acc != null) {

                        Log.d(TAG, "decrypt successfull");
                        lb.metadata = res.getMessageAsUtf8String();
                        lb.restoreFromMetadata(acc);
                        lb.saveLZD();
                    }
                    else {
                        encrypted_count += 1;
                        continue;
                    }
                }

                // Each logbook's component factory supplies its row object, which is then filled
                // with the shared fields.
                LZD_ListInfo info = lb.getComponentFactory().getListInfo();
                info.icon = "\ue616";
                info.logbook = lb;
                info.group = "lzd_services_group";
                info.classname = classname;
                info.isLongClickable = true;
                info.last_Entry_text = AppHelper.getString("lzd_lastentry_none");
                // The patient name is shown only when the account has patients.
                info.showPatientName = (acc.patients.size() != 0);

                // load event using logbook_id <- logbook.uid
                // found data - join it with logbook values:
                try {
                    // Selects the newest event of this logbook not marked as locally deleted, by
                    // Start descending with a limit of 1; any exception is only printed and the
                    // row keeps the "no entry" text.
                    QueryBuilder<Event> qb = DBHolder.getInstance().getDefSession().getEventDao().queryBuilder();
                    qb.where(
                            EventDao.Properties.IsLocalDeleted.eq("false"),
                            EventDao.Properties.Logbook_id.eq(lb.uid)
                    );
                    qb.orderDesc(
                            EventDao.Properties.Start
                    );
                    qb.limit(1);
                    List<Event> evlist = qb.list();
                    if (!evlist.isEmpty()) {

                        Event ev = evlist.get(0);
                        // The start time is formatted as two-digit day, two-digit month and
                        // four-digit year in the device's default time zone, then inserted into
                        // the "lzd_lastentry" string.
                        String datestring = DateHelper.format(ev.start, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault());
                        String[] fmtargs = {datestring};
                        info.last_Entry_text = AppHelper.formatString("lzd_lastentry", fmtargs);
                        // last_date holds the same one-element array as the formatted text.
                        info.last_date = fmtargs;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                logbook_listinfos.add(info);
            }

            // One summary row covers every logbook that could not be decrypted; with 3 failures
            // the "lzd_got_encrypted" string is formatted with "3".
            if (encrypted_count != 0) {

                Log.d(TAG, "got encrypted count: " + encrypted_count);

                // This logbook is never saved; it only carries the summary text as its name.
                Logbook fakeb = new Logbook();
                String[] formatargs = { "" + encrypted_count };
                fakeb.name = AppHelper.formatString("lzd_got_encrypted", formatargs);
                LZD_ListInfo fakeinfo = new LZD_ListInfo();
                fakeinfo.icon = "\ue616";
                fakeinfo.logbook = fakeb;
                fakeinfo.group = "lzd_services_group";
                fakeinfo.classname = classname;
                fakeinfo.isLongClickable = false;
                // encrypted marks the row so a tap checks the key state instead of opening a
                // logbook.
                fakeinfo.encrypted = true;
                fakeinfo.last_Entry_text = "";
                fakeinfo.showPatientName = false;
                logbook_listinfos.add(fakeinfo);
            }
        }

        // The total is computed from the account alone, independent of how many logbooks exist.
        int total_logbooks = getPossibleLogbooksCount(acc);
        Log.d(TAG, "allowed logbooks: " + total_logbooks);
        boolean isAddingLogbooksAllowed = isAddingPossible(acc, logbooks);

        // 1. is more than 1 logbook allowed in total OR not only one patient
        // show "Tagebücher" logbooks wenn allowed
        if (isAddingLogbooksAllowed) {
            // A total of 1 means one patient, one type and a limit of 1; in that case a
            // ready-to-create row for that type replaces the generic add row.
            if (total_logbooks == 1) {
                // only 1 type and only 1 patient
                String[] typeyo = AppHelper.getString("lzd_allowed_manually_types").split(" ");
                if (typeyo.length == 1) {
                    String tyyp = typeyo[0];
                    Log.d(TAG, "type only " + tyyp);
                    // The factory class is looked up by the name "lzd.<type>.LogbookFactory"; when
                    // none is created, no add row appears at all.
                    LogbookComponentFactory factory = (LogbookComponentFactory) Utils.newInstance("lzd." + tyyp + ".LogbookFactory");
                    if (factory != null) {
                        LZD_ListInfo info = factory.getListInfo();
                        // This logbook has no uid or patient yet; onItemClick fills both when
                        // autoCreate is set.
                        Logbook fakeb = new Logbook();
                        fakeb.type = tyyp;
                        fakeb.name = AppHelper.getString("lzd_type_" + tyyp);
                        info.icon = "\ue616";
                        info.logbook = fakeb;
                        info.group = "lzd_services_group";
                        info.classname = classname;
                        info.isLongClickable = false;
                        info.last_Entry_text = AppHelper.getString("lzd_lastentry_start");
                        info.showPatientName = false;
                        info.autoCreate = true;
                        rval.add(info);
                    }
                }
            } else {
                // In every other allowed case a generic add row is shown, which onItemClick
                // recognises by its name "lzd_service_name".
                ListInfo listInfo = new ListInfo();
                listInfo.icon = "\ue148";
                listInfo.name = "lzd_service_name";
                listInfo.group = "lzd_services_group";
                listInfo.classname = classname;
                rval.add(listInfo);
            }
        }

        // The subheader appears only when there are logbook rows and an add row above them;
        // otherwise logbook rows are listed without it.
        if( logbook_listinfos.size() != 0 && isAddingLogbooksAllowed) {
            ListInfo subheader = new ListInfoSubheader();
            subheader.icon = "\ue855";
            subheader.name = "lzd_logbook_list";
            subheader.group = "lzd_services_group";
            subheader.classname = classname;
            rval.add(subheader);
        }
        rval.addAll(logbook_listinfos);

        return rval;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        // Matching the add row by name comes first, so it never reaches the LZD_ListInfo branch
        // below.
        if (listInfo.name.equals("lzd_service_name")) {
            // 1. check number of allowed types / number of patients

            Account acc = MyApplication.instance.getLastAccountVersion();
            // Here types are split on runs of whitespace. One type with one patient creates the
            // logbook in place and refreshes the fragment; one type with any other patient count
            // goes to patient selection; several types go to type selection.
            String[] typeyo = AppHelper.getString("lzd_allowed_manually_types").split("\\s+");
            if (typeyo.length == 1) {

                if (acc.patients.size() == 1) {
                    // create logbook here...
                    String ID = Logbook.generateUniqueId();
                    Logbook logbook = new Logbook();
                    logbook.uid = ID;
                    logbook.type = typeyo[0];
                    logbook.patient = acc.patients.get(0);
                    logbook.name = AppHelper.getString("lzd_type_" + typeyo[0]);
                    logbook.metadata = "{}";
                    logbook.saveLZD();

                    ServiceLocator.getInstance()
                            .getService(LogbookSource.class)
                            .scheduleSync(LogbookSource.Type.LOGBOOKS);

                    if (fragment instanceof ServicesFragment) {
                        ((ServicesFragment) fragment).update();
                    }

                    return;
                } else {
                    Intent intent = new Intent(fragment.getContext(), LZD_SelectPatientActivity.class);
                    intent.putExtra("type", typeyo[0]);
                    // The hosting activity, not the fragment, starts the screen, so the 31033
                    // result goes to that activity.
                    fragment.getActivity().startActivityForResult(intent, 31033);
                    return;
                }
            }

            Intent intent = new Intent(fragment.getContext(), LZD_SelectTypeActivity.class);
            fragment.getActivity().startActivityForResult(intent, 31033);
        }
        else if (listInfo instanceof LZD_ListInfo) {
            LZD_ListInfo info = (LZD_ListInfo) listInfo;

            // Rows from the single-type case carry an unsaved logbook; it gets an ID, the
            // account's first patient and empty metadata, is saved and synced, and is then opened.
            if( info.autoCreate ) {

                // TODO - show an error message if more than 1 patient in account
                Account acc = MyApplication.instance.getAccount();

                String ID = Logbook.generateUniqueId();
                // The uid is set on the row's own logbook object, which is why the intent below
                // can read it.
                info.logbook.uid = ID;
                info.logbook.patient = acc.patients.get(0);
                info.logbook.metadata = "{}";
                info.logbook.saveLZD();

                ServiceLocator.getInstance()
                        .getService(LogbookSource.class)
                        .scheduleSync(LogbookSource.Type.LOGBOOKS);

                Intent intent = new Intent(fragment.getActivity(), LZD_LogbookActivity.class);
                intent.putExtra("logbook_id", info.logbook.uid);
                fragment.startActivity(intent);
                return;
            }

            // The summary row opens nothing; it takes the first key state the keystore emits and
            // shows the key popup only when that key cannot be used.
            if( info.encrypted ) {
                KeystoreService kss = ServiceLocator.getInstance().getService(KeystoreService.class);
                kss.getSubject()
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(secureble -> {
                    if( !secureble.canBeUsed() ) {
                        fragment.startActivity(new Intent(fragment.getContext(), KeyMissingPopupActivity.class));
                    }
                });
                return;
            }

            // Regular rows open the logbook screen with the logbook's uid.
            Intent intent = new Intent(fragment.getActivity(), LZD_LogbookActivity.class);
            intent.putExtra("logbook_id", info.logbook.uid);
            fragment.startActivity(intent);
        }
    }


    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {
        // Only logbook rows offer deletion; the plain add row and subheader are ignored.
        if (listInfo instanceof LZD_ListInfo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(AppHelper.getString("lzd_confirm_logbook_deletion"));
            builder.setPositiveButton(AppHelper.getString("yes"), (dialogInterface, i) -> {
                Log.d(TAG, "confirm deletion");

                dialogInterface.dismiss();

                // The progress dialog stays up until the delete stream emits or fails.
                ProgressDialog progressDialog = ProgressDialog.show(
                        fragment.getActivity(),
                        "",
                        AppHelper.getString("lzd_logbook_delete_progress")
                );

                LZD_ListInfo info = (LZD_ListInfo) listInfo;
                if (info.logbook != null) {

                    LogbookSource source = ServiceLocator.getInstance()
                            .getService(LogbookSource.class);

                    Observable<Logbook> obs;

                    // A logbook with a null or empty remote ID is deleted locally only; otherwise
                    // flatMap runs the local delete on the logbook the remote delete emits, so
                    // local removal follows a successful remote one.
                    if( info.logbook.remote_id == null || info.logbook.remote_id.equals("")) {
                        Log.d(TAG, "deleting only local");
                        obs = source.deleteLocal(info.logbook);
                    }
                    else {

                        Log.d(TAG, "deleting remotely");
                        obs = source.deleteLogbookRX(info.logbook)
                                .flatMap(b -> {
                                    return source.deleteLocal(b);
                                });
                    }

                    // The deletion runs on the IO scheduler and its results arrive on the main
                    // thread, where each emitted logbook closes the dialog and refreshes the list,
                    // and an error shows its message in an alert.
                    obs.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(logbook -> {
                        progressDialog.dismiss();
                        ((ServicesFragment) fragment).update();
                    }, error -> {
                        progressDialog.dismiss();
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(fragment.getActivity());
                        builder1.setTitle(AppHelper.getString("dialog_delete_diary_error"));
                        builder1.setMessage(error.getMessage());
                        builder1.setPositiveButton(AppHelper.getString("ok"), (dialogInterface1, which) -> dialogInterface1.dismiss());
                        builder1.show();
                    }, () -> {
                        // on finish complete
                        Log.d(TAG, "delete logbook finished");
                    });

                }
            });
            builder.setNegativeButton(AppHelper.getString("cancel"), (dialogInterface, i) -> dialogInterface.cancel());
            builder.show();
        }
    }

    /**
     * Always true, so the service is offered for every account.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }
}
