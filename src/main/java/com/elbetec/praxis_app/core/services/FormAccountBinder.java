/*
 * A BiFunction that combines a form id string with an Account by writing them into the Result
 * given at construction under "formId" and "acc", then returns that stored Result. Each call
 * therefore writes into the same instance.
 */
package com.elbetec.praxis_app.core.services;

import com.elbetec.praxis_app.account.model.Account;
import de.elbetec.libs.common.Result;
import android.util.Log;
import io.reactivex.rxjava3.functions.BiFunction;

public final class FormAccountBinder implements BiFunction<String, Account, Result> {

    public final Result entity;

  public FormAccountBinder(Result entity) {
    this.entity = entity;
  }

    @Override
    public final Result apply(String idString, Account account) {
        Log.d("nw:", "combined with user");
        entity.put("formId", idString);
        entity.put("acc", account);
        return entity;
    }

}
