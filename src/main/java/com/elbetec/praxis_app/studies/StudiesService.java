/*
 * Keeps a patient's studies and their forms in a JSON file in app storage, lists those forms as
 * rows, and syncs them with the backend. syncAllForms fetches the account's studies, collects the
 * key bundle ids of encrypted forms, fetches each bundle and saves the resulting list to the file.
 * uploadFormData can encrypt form data with the latest key bundle first, then sends it by POST or
 * PUT and writes the server's id back into the stored form. Both pipelines pass state between
 * steps in a Result keyed by strings. The layout that saveStudies writes, a "kids" array whose
 * first entry holds kid_id and studies, is the one loadStudiesFromJSON reads.
 */
package com.elbetec.praxis_app.studies;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.SymmCipher;

import de.elbetec.libs.common.AppHelper;
import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;
import de.elbetec.libs.common.json.JsonBuilder;
import de.elbetec.libs.common.json.JsonValue;

import app.form.util.CollectionUtils;
import app.form.util.MapUtils;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StudiesService implements ServiceListItem {

    private static final String TAG = "ss:";
    /**
     * Name of the file inside the app's files directory; getPathToFile resolves it there, and
     * clean deletes it.
     */
    public static String filename = "studies.json";

    // replaces the content of every encrypted form with its decrypted content, using the fetched key bundle
    static Result decryptStudyForms(Result result){
        if(result.status == Result.ResultStatus.SUCCESS){
            CryptoKeyBundle bundle = (CryptoKeyBundle) result.getAs("key_bundle");
            List<Study> studies = (List<Study>) result.getAs("studies");
            byte[] key = bundle.getKey();
            // A null or empty key leaves every form untouched, and the status stays SUCCESS.
            if(key != null && key.length != 0){
                for(Study s : studies){
                    // Only forms flagged encrypted are touched; their content must be an object
                    // holding a base64 "encrypted" string.
                    for(Form f : CollectionUtils.filterList(s.formulars, form -> form.encrypted)){
                        String encrypted = f.content.getChild("encrypted").getString();
                        if(encrypted != null){
                            SymmCipher.DecryptResult decrypted = SymmCipher.decryptBase64(encrypted, key);
                            if(decrypted != null){
                                // The decrypted UTF-8 text is parsed as JSON and replaces the
                                // wrapper object. When decryption fails, the wrapper stays and
                                // only an error is logged.
                                f.content = JsonValue.parse(decrypted.getMessageAsUtf8String());
                                Log.d(TAG, TAG+" decrypted form content");
                            }else{
                                Log.e(TAG, TAG+" cannot decrypt form");
                            }
                        }else{
                            Log.e(TAG, TAG+" form is encrypted, but there is no encrypted key in json");
                        }
                    }
                }
            }
        }
        return result;
    }

    // replaces the form data with its encrypted form, using the latest key bundle
    static Result encryptFormData(Result result){
        // Needs "key_bundle" and "data". On success, "data" becomes {"encrypted": base64 of the
        // cipher compound} and "key_bundle_id" holds the bundle's id, which uploadFormData reads.
        // A null key or a failed encryption sets status ERROR with
        // "error_cannot_encrypt_study_form", and the upload step then returns the Result without
        // sending a request.
        if(result.status == Result.ResultStatus.SUCCESS){
            Log.d(TAG, TAG+" data can be encrypted!");
            CryptoKeyBundle bundle = (CryptoKeyBundle) result.getAs("key_bundle");
            JsonValue data = (JsonValue) result.getAs("data");
            byte[] key = bundle.getKey();
            if(key != null){
                SymmCipher.EncryptResult encrypted = SymmCipher.encrypt(data.toString(), key);
                if(encrypted != null){
                    JsonBuilder builder = JsonBuilder.newObject();
                    builder.put("encrypted", encrypted.getCompoundAsBase64String());
                    result.put("data", builder.build());
                    result.put("key_bundle_id", bundle.id);
                }else{
                    result.status = Result.ResultStatus.ERROR;
                    result.message = "error_cannot_encrypt_study_form";
                }
            }else{
                result.status = Result.ResultStatus.ERROR;
                result.message = "error_cannot_encrypt_study_form";
            }
        }
        return result;
    }

    /**
     * Absolute path of the studies file, or null if resolving it throws; loadStudiesFromFile and
     * saveStudies skip the file on null.
     */
    private String getPathToFile(){

        String path = null;
        try {
            File dataPath =  AppHelper.getCurrentApplication().getApplicationContext().getFilesDir();
            File file = new File(dataPath,filename);
            path = file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    public void clean(){
        FileUtils.deleteAppFile(getPathToFile());
    }

    @Override
    public List<ListInfo> getListInfos(){
        List<ListInfo> result = new ArrayList<>();
        Log.d(TAG, TAG+" finding paths");

        List<Study> studies = loadStudiesFromFile();
        Log.d(TAG, TAG+" got "+studies.size()+" studies");

        for(Study s : studies){
            for(Form f : s.formulars){
                StudyListInfo li = new StudyListInfo();
                li.name = f.title;
                li.formId = f.id;
                li.templateId = f.template_id;
                li.kidId = f.getStudy().kidId;
                li.group = "forms_group";
                li.classname = getClass().getName();
                li.icon = "\ue616";
                if(f.sent){
                  li.icon = "\ue5ca";
                }
                result.add(li);
            }
        }

        return result;
    }

    /**
     * Returns an empty list when the path is null or readFile returns null. Otherwise the file is
     * parsed as JSON and read through loadStudiesFromJSON(JsonValue).
     */
    public List<Study> loadStudiesFromFile(){
        List<Study> result = new ArrayList<>();
        String path = getPathToFile();

        if(path != null) {
            String contents = FileUtils.readFile(path);
            if(contents != null) {
                JsonValue root = JsonValue.parse(contents);
                List<Study> studies = loadStudiesFromJSON(root);
                result.addAll(studies);
            }
        }else{
            Log.e(TAG, "cannot get studies file path");
        }
        return result;
    }

    /**
     * Accepts two layouts. When the first "kids" entry is not a JSON null, studies come from that
     * entry, using its kid_id (default -1). Otherwise they come from "studies" at the root, with
     * kid id -1. Only the first kid entry is ever read. This method serves both the saved file and
     * the backend response in syncAllForms.
     */
    private List<Study> loadStudiesFromJSON(JsonValue root){
        List<Study> result = new ArrayList<>();

        JsonValue kidsNode = root.getChild("kids");
        JsonValue kiddo = kidsNode.getItem(0);
        List<Study> studies;
        long kidId = -1;

        if(kiddo.type != JsonValue.JsonType.NULL){
            kidId = kiddo.getChild("kid_id").optLong(-1);
            studies = loadStudiesFromJSON(kiddo, kidId);
        }else{
            studies = loadStudiesFromJSON(root, kidId);
        }

        result.addAll(studies);

        return result;
    }

    /**
     * Studies without a name string are skipped, along with their forms. Missing form fields fall
     * back to "" for text, -1 for ids and false for encrypted, and "content" keeps the raw JSON
     * node. For example, "sent": 1 gives sent true, while 0 or a missing value gives false.
     */
    private List<Study> loadStudiesFromJSON(JsonValue root, long kidId) {
        List<Study> result = new ArrayList<>();


        JsonValue studiesNode = root.getChild("studies");
        List<JsonValue> nodes = studiesNode.getItems();
        for(JsonValue sn : nodes){

            String studyName = sn.getChild("name").getString();

            if(studyName != null){
                Study s = new Study();
                s.name = studyName;

                Integer studyStatus = sn.getChild("status").getInt();
                // Status is overwritten only when present; otherwise the Study keeps its default.
                if(studyStatus != null) s.status = studyStatus;


                Log.d(TAG, TAG+" study "+studyName+" status: "+s.status);

                s.kidId = kidId;
                result.add(s);

                JsonValue formsNode = sn.getChild("formulars");
                List<JsonValue> forms = formsNode.getItems();
                for(JsonValue fn : forms ){

                    Form f = new Form();
                    s.formulars.add(f);

                    f.title = fn.getChild("title").optString("");
                    f.template_id = fn.getChild("template_id").optLong(-1);
                    f.id = fn.getChild("id").optLong(-1);
                    f.keyBundleId = fn.getChild("key_bundle_id").optLong(-1);
                    f.encrypted = fn.getChild("encrypted").optBoolean(false);
                    f.xml_template = fn.getChild("xml_template").optString("");
                    f.content = fn.getChild("content");

                    Long ss = fn.getChild("sent").optLong(-1);
                    f.sent = ss == 1;

                    // Links each form back to its study, so getListInfos can read kidId through
                    // getStudy.
                    f.setStudy(s);

                }
            }
        }

        return result;
    }




    @Override
    public void onItemClick(Fragment f, ListInfo info) {
        if(info instanceof StudyListInfo){
            //открыть раздел с собранными данными

            StudyListInfo sci = (StudyListInfo)info;
            Intent intent = new Intent(f.getContext(), FormOverviewController.class);
          intent.putExtra("template_id", sci.templateId);
            intent.putExtra("kid_id", sci.kidId);
            f.getActivity().startActivity(intent);


        }
    }

    @Override
    public boolean isAllowed() {
        return true;
    }




    @Override
    public void onItemLongClick(Fragment f, ListInfo info) {
    }

    /**
     * Writes the list as {"kids":[{"kid_id":…, "studies":[…]}]}, the layout loadStudiesFromJSON
     * reads back. kid_id comes from the last study in the list, so all studies end up under one
     * kid, and an empty list writes kid_id -1 with no studies. Forms store sent as the number 1 or
     * 0.
     */
    public void saveStudies(List<Study> studies){

        JsonValue st = JsonBuilder.newArray().build();
        long kidId = -1;
        for(Study i : studies){
            kidId = i.kidId;
            JsonValue s = JsonBuilder.newObject()
                    .put("name", i.name)
                    .put("status", i.status)
                    .build();
            JsonValue forms = JsonBuilder.newArray().build();
            for(Form f: i.formulars){
                JsonValue form = JsonBuilder.newObject()
                        .put("title", f.title)
                        .put("template_id", f.template_id)
                        .put("id", f.id)
                        .put("encrypted", f.encrypted)
                        .put("xml_template", f.xml_template)
                        .put("content", f.content)
                        .put("sent", f.sent ? 1: 0)
                        .put("key_bundle_id", f.keyBundleId)
                        .build();
                forms.add(form);
            }
            s.put("formulars", forms);
            st.add(s);
        }
        JsonValue root = JsonBuilder.newObject().build();
        JsonValue kids = JsonBuilder.newArray()
                        .add(JsonBuilder.newObject().put("kid_id", kidId).put("studies", st).build())
                        .build();
        root.put("kids", kids);

        String pathToFile = getPathToFile();
        if(pathToFile != null){
          FileUtils.writeFile(pathToFile, root.toString());
            Log.d(TAG, TAG+" saved successfully");
        }
    }

    /**
     * Sets "studies_sync_required" first and removes it only after a 200 response has been turned
     * into parcels, so a failed sync leaves it set. Only one account emission is taken. Without a
     * ready account that has a token, the network call is skipped and the stream still emits "ok"
     * with nothing saved. Errors carried as a Result status also end in "ok".
     */
    public Observable<String> syncAllForms(){

        Log.d(TAG, TAG+" syncing");

        FileUtils.getDefaultPreferences().edit().putBoolean("studies_sync_required", true).apply();


        return
                ServiceLocator.getInstance()
                        .getService(AccountSource.class)
                        .getSubject()
                        .take(1)
                        .flatMap(acc -> {
                            // patient_id and patient_token go into the Result under "request" for
                            // the networking service.
                            if(acc.isReady && acc.token != null){
                                Map<String, Object> request =  MapUtils.<String, Object>builder()
                                        .put("patient_id", acc.userId)
                                        .put("patient_token", acc.token)
                                        .build();
                                Result result = new Result("", Result.ResultStatus.WAIT);
                                result.put("request", request);
                                return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequest("GET", "studies/index_patient.json", null, result);
                            }else{
                                Log.d(TAG, "cannot get ready user account, skipping");
                                return Observable.empty();
                            }
                        })
                        .flatMap( res -> {

                            if(res.status == Result.ResultStatus.SUCCESS){
                                JsonValue root = (JsonValue)res.getAs("json");
                                int code = (Integer) res.getAs("code");
                                // Any code other than 200 sets status ERROR with
                                // "wrong_response_code"; later steps pass it along, and nothing is
                                // saved.
                                if(code == 200){
                                    StudiesService ss = ServiceLocator.getInstance().getService(StudiesService.class);
                                    List<Study> studies = ss.loadStudiesFromJSON(root);
                                        // A set, so forms that share a key bundle lead to one
                                        // fetch per bundle; forms with bundle ids 4, 4 and 7 give
                                        // two parcels.
                                        Set<Long> keyBundleIds = new HashSet<>();
                                        for (Study s : studies) {
                                            for (Form f : s.formulars) {
                                                if (f.encrypted) {
                                                    Log.d(TAG, TAG+" form is encrypted, try to decrypt");
                                                    keyBundleIds.add(f.keyBundleId);
                                                }
                                            }
                                        }

                                        // Every parcel holds the same studies list, so changes
                                        // made to its forms while handling one parcel are visible
                                        // through all of them.
                                        List<Result> results = CollectionUtils.mapList(new ArrayList<>(keyBundleIds), id -> {
                                            Result parcel = new Result("", Result.ResultStatus.WAIT);
                                            parcel.put("studies", studies);
                                            parcel.put("key_bundle_id", id);
                                            return parcel;
                                        });

                                            // With no encrypted forms, a single parcel with key
                                            // bundle id -1 is still emitted, so the studies get
                                            // saved.
                                            if(results.size() == 0) {
                                                Result parcel = new Result("", Result.ResultStatus.WAIT);
                                                parcel.put("studies", studies);
                                                parcel.put("key_bundle_id", (long)-1);

                                                results.add(parcel);
                                            }

                                            FileUtils.getDefaultPreferences().edit().remove("studies_sync_required").apply();

                                        return Observable.fromIterable(results);
                                }else{
                                    Log.d(TAG, TAG+" wrong response code");
                                    res.status = Result.ResultStatus.ERROR;
                                    res.message = "wrong_response_code";

                                    return Observable.just(res);
                                }
                            }else{
                                return Observable.just(res);
                            }
                        })
                        .flatMap((r) -> {
                            // Parcels with id -1 skip the key fetch. Other parcels fetch that
                            // bundle into the Result and pass through StudyLoader.INSTANCE, while
                            // ERROR Results pass unchanged.
                            if(r.status != Result.ResultStatus.ERROR) {
                                Long keyBundleId = (Long) r.getAs("key_bundle_id");

                                if (keyBundleId != -1) {
                                    return ServiceLocator.getInstance().getService(CryptoService.class).getKeyBundle(keyBundleId, r).map(StudyLoader.INSTANCE);
                                }else{
                                    return Observable.just(r);
                                }
                            }else{
                                return Observable.just(r);
                            }
                        })
                        .toList()
                        .toObservable()
                        .map(arr->{
                            Log.d(TAG, TAG+" processed "+arr.size()+" parcels");
                            // Only the first Result is used, which works because all parcels share
                            // one studies list. An error Result holds no "studies", so nothing is
                            // saved then. After saving, a "studies_updated" message of type
                            // "account" is posted.
                            if(arr.size() > 0){

                             Result res = arr.get(0);
                             Object studies = res.get("studies");
                             if(studies instanceof List){
                                 StudiesService ss = ServiceLocator.getInstance().getService(StudiesService.class);
                                 ss.saveStudies((List<Study>)studies);
                                 ServiceLocator.getInstance()
                                         .getService(AppMessageService.class)
                                         .post(new AppMessageEvent("studies_updated").type("account"));
                             }
                            }
                          return "ok";
                        });
    }



    /**
     * Works from the last ready account. A null result is replaced by a new one, and kidId,
     * templateId, the account and the data are added for later steps. With encrypt true, the data
     * first passes through the latest key bundle and StudySaver.INSTANCE. formId -1 creates a form
     * by POST to form_contents.json with form_template_id. Any other id updates it by PUT; formId
     * 12 gives "form_contents/12.json".
     */
    public Observable<Result> uploadFormData(JsonValue data, long formId, long templateId, long kidId, boolean sent, boolean encrypt, Result result){

        return ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .flatMap(acc -> {
        Result r = result;
        if(r == null){
            r = new Result("autocreated", Result.ResultStatus.WAIT);
        }
        r.put("kidId", kidId);
        r.put("templateId", templateId);
        r.put("acc", acc);
        r.put("data", data);

        if(encrypt){
            return ServiceLocator.getInstance()
                    .getService(CryptoService.class)
                    .getLatestKeyBundle(r)
                    .map(StudySaver.INSTANCE);
        }else{
            return Observable.just(r);
        }
    }).
                flatMap((r) -> {
                    if(r.status == Result.ResultStatus.ERROR) return Observable.just(r);
                    Account acc = (Account) r.getAs("acc");

                    JsonValue jsonData = (JsonValue) r.getAs("data");


                    Object kbi = r.get("key_bundle_id");
                    // Stays 0 when no key bundle id was stored, as in an upload without
                    // encryption.
                    long keyBundleId = 0;
                    if(kbi instanceof Long) keyBundleId = (long)kbi;


                    String method = "PUT";
                    String path = "form_contents/"+formId+".json";
                    // Here sent goes as the string "1" or "0", unlike the number stored in the
                    // local file.
                    JsonBuilder formBuilder = JsonBuilder.newObject()
                            .put("sent", sent ? "1" : "0")
                            .put("content", jsonData)
                            .put("patient_id", acc.userId)
                            .put("key_bundle_id", keyBundleId);
                    // kid_id is sent only for positive ids, so the default -1 leaves it out.
                    if(kidId > 0L) formBuilder.put("kid_id", kidId);

                    if(formId == -1){
                        formBuilder.put("form_template_id", templateId);
                        method = "POST";
                        path = "form_contents.json";
                    }
                    JsonValue json = JsonBuilder.newObject()
                            .put("form_content", formBuilder.build())
                            .put("patient_token", acc.token)
                            .put("patient_id", acc.userId)
                            .build();
                    Log.d(TAG, TAG+" got request: "+method+" "+path);
                    r.put("request", json);
                        return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendJSONRequest(method, path, null, r);
                }).doOnNext(res -> {

                    // After a successful response, the server's form id is stored under "formId"
                    // and written into the local file. The study is matched by kid id and the form
                    // by template id, first match in each case. If either is not found, the file
                    // is left as it was.
                    if(res.status != Result.ResultStatus.SUCCESS) return;
                   JsonValue json = (JsonValue)res.getAs("json");
                    Long fid = json.getChild("form_content").getChild("id").getLong();
                   if(fid != null){
                        Log.d(TAG, TAG+" form saved successfully, got id: "+fid);
                        res.put("formId", fid);
                        Long savedKidId = (Long)res.getAs("kidId");
                       Long savedTemplateId = (Long)res.getAs("templateId");
                       Log.d(TAG, TAG+" trying to update local form: kid: "+savedKidId+", template: "+savedTemplateId);

                       StudiesService ss = ServiceLocator.getInstance().getService(StudiesService.class);

                        List<Study> studies = ss.loadStudiesFromFile();
                        Study study = CollectionUtils.findFirst(studies, s -> s.kidId == savedKidId.longValue());
                        if(study != null){

                            Form form = CollectionUtils.findFirst(study.formulars, f -> f.template_id == savedTemplateId.longValue());
                            if(form != null){
                                Log.d(TAG, TAG+" found form, old id is: "+form.id+". new id: "+fid);
                                form.id = fid;
                                ss.saveStudies(studies);
                            }
                        }
                   }
                });

    }
}
