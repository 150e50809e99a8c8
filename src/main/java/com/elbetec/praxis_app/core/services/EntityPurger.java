package com.elbetec.praxis_app.core.services;

import de.elbetec.libs.common.Result;
import g.a.a.d.e_2;

public final class EntityPurger implements e_2 {
  public static final EntityPurger INSTANCE = new EntityPurger();

  private EntityPurger() {}

  @Override
  public final Object apply(Object p1) {
      Result entity = (Result) p1;
      CryptoService.purgeEntity(entity);
      return entity;
  }

}
