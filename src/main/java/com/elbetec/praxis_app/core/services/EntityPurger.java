/*
 * A singleton RxJava Function that passes each Result to the static
 * CryptoService.onKeyBundleUploaded and then returns that Result unchanged in identity.
 */
package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import io.reactivex.rxjava3.functions.Function;

public final class EntityPurger implements Function<Result, Result> {
  public static final EntityPurger INSTANCE = new EntityPurger();

  private EntityPurger() {}

  @Override
  public final Result apply(Result entity) {
      CryptoService.onKeyBundleUploaded(entity);
      return entity;
  }

}
