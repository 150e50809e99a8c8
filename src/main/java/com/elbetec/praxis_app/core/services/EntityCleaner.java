/*
 * A singleton RxJava Function that runs the static CryptoService.parseDownloadedKeyBundle on the
 * incoming Result and returns that Result.
 */
package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import io.reactivex.rxjava3.functions.Function;

public final class EntityCleaner implements Function<Result, Result> {
  public static final EntityCleaner INSTANCE = new EntityCleaner();

  private EntityCleaner() {}

  @Override
  public final Result apply(Result entity) {
      CryptoService.parseDownloadedKeyBundle(entity);
      return entity;
    }

}
