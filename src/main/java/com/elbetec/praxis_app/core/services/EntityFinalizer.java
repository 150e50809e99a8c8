/*
 * A stateless map step that calls the static CryptoService.parseLatestKeyBundle with the Result
 * and returns the same Result downstream.
 */
package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import io.reactivex.rxjava3.functions.Function;

public final class EntityFinalizer implements Function<Result, Result> {
  public static final EntityFinalizer INSTANCE = new EntityFinalizer();

  private EntityFinalizer() {}

  @Override
  public final Result apply(Result entity) {
      CryptoService.parseLatestKeyBundle(entity);
      return entity;
  }

}
