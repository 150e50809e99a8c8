package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import g.a.a.d.e_2;

public final class EntityCleaner implements e_2 {
  public static final EntityCleaner INSTANCE = new EntityCleaner();

  private EntityCleaner() {}

  @Override
  public final Object apply(Object p1) {
      Result entity = (Result) p1;
      CryptoService.cleanEntity(entity);
      return entity;
    }

}
