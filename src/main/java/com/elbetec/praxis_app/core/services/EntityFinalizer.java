package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import g.a.a.d.e_2;

public final class EntityFinalizer implements e_2 {
  public static final EntityFinalizer INSTANCE = new EntityFinalizer();

  private EntityFinalizer() {}

  @Override
  public final Object apply(Object p1) {
      Result entity = (Result) p1;
      CryptoService.finalizeEntity(entity);
      return entity;
  }

}
