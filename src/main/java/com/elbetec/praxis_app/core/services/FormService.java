/*
 * Wraps form backend calls as Observables. Each call starts from the form id as a string, moves to
 * the io scheduler, and sends the request through NetworkingService.performBackendJSONRequest.
 * That service fills a Result with status, "code" and "json", and the last step reads the JSON.
 * getFormValues and uploadFormValues first join the id with the latest value of
 * AccountSource.getLastReadyAccount via withLatestFrom. If that source has not emitted by the time
 * the id arrives, the id is dropped and the chain completes without emitting.
 */
package com.elbetec.praxis_app.core.services;

import android.util.Log;

import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.UserCredentials;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.json.JsonValue;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class FormService {

	public Observable<Result> getFormById(int formId)
	{

		return Observable.just(formId + "")
				.observeOn(Schedulers.io())
				.flatMap(id -> {

					// A fresh Result that the networking service fills in and emits back as item.
					Result item = new Result("");

					NetworkingService netService = ServiceLocator.getInstance().getService(NetworkingService.class);
					return netService.performBackendJSONRequest("GET", "form_templates/" + id + ".json", null, item);
				})
				.flatMap((item) -> {

					JsonValue json = (JsonValue) item.getAs("json");

					// The status is only overwritten when the backend reports success. Otherwise
					// the status set by the networking service stays, for example ERROR when
					// offline.
					if (json != null && json.getChild("success").optBoolean(false)) {

						JsonValue templateTemp = json.getChild("form_template");

						XmlNode xmlContent = XmlNode.parseString(templateTemp.getChild("content").optString(""));

						// A successful response whose content does not parse as XML still ends as
						// ERROR, and no "form" entry is added.
						if (xmlContent != null) {
							item.status = Result.ResultStatus.SUCCESS;
							item.put("form", xmlContent);
						} else {
							item.status = Result.ResultStatus.ERROR;
						}
					}

					return Observable.just(item);
				});
	}

	public Observable<Result> getFormValues(int formId)
	{
		return Observable.just(formId + "")
				       .observeOn(Schedulers.io())
				       .doOnNext((idString) -> Log.d("nw:", "got form id: " + idString))
				       .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class)
						           .getLastReadyAccount(), (idString, account) -> {

						// The combined Result carries the id under "formId" and the account under
						// "acc" to the next step.
						Log.d("nw:", "combined with user");
						Result result = new Result("");
						result.put("formId", idString);
						result.put("acc", account);

						return result;
				       })
				       .flatMap((result) -> {

					       String formIdValue = (String) result.getAs("formId");

					       // The token and user id come from the AccountInfo singleton, not from
					       // the account stored under "acc".
					       UserCredentials credentials = AccountInfo.getInstance().getCredentials();
					       Map<String, String> request = new HashMap<String, String>();
					       request.put("patient_token", credentials.getToken());
					       request.put("patient_id", credentials.getUserId());
					       request.put("form_template_id", formIdValue);

					       // NetworkingService reads the "request" entry as the request data.
					       result.put("request", request);

					       NetworkingService netService = ServiceLocator.getInstance().getService(NetworkingService.class);

					       Log.d("nw:", "trying to request");
					       return netService.performBackendJSONRequest("GET",
											       "form_contents/by_template.json",
											       null,
											       result);
				       })
				       .flatMap((item) -> {

					       JsonValue json = (JsonValue) item.getAs("json");

					       // This only logs. The item is emitted unchanged whatever the JSON says.
					       if (json != null && json.getChild("success").optBoolean(false)) {

						       Log.d("nw:", "got json: " + json);
					       }

					       return Observable.just(item);
				       });
	}

	public Observable<Result> uploadFormValues(int formId, Result initialResult)
	{
		return Observable.just(formId + "")
				       .observeOn(Schedulers.io())
				       .doOnNext((idString) -> Log.d("nw:", "got form id: " + idString))
				       .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class)
						           .getLastReadyAccount(), new FormAccountBinder(initialResult))
				       .flatMap((result) -> {

					       UserCredentials credentials = AccountInfo.getInstance().getCredentials();

					       // The combined Result must already hold a String map under "request".
					       // The credentials are added to that map before it is sent as the POST
					       // data.
					       Map<String, String> request = (Map<String, String>) result.getAs("request");
					       request.put("patient_token", credentials.getToken());
					       request.put("patient_id", credentials.getUserId());
					       result.put("request", request);

					       NetworkingService netService = ServiceLocator.getInstance().getService(NetworkingService.class);

					       Log.d("nw:", "trying to request");
					       return netService.performBackendJSONRequest("POST",
											       "form_contents.json",
											       null,
											       result);
				       })
				       .flatMap((item) -> {

					       // This step inspects and emits the caller's initialResult object, not
					       // the item emitted by the request.
					       JsonValue json = (JsonValue) initialResult.getAs("json");

					       if (json != null && json.getChild("success").optBoolean(false)) {

						       Log.d("nw:", "got json: " + json);
					       }

					       return Observable.just(initialResult);
				       });
	}
}
