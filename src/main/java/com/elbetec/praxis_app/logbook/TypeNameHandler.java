package com.elbetec.praxis_app.logbook;

import io.reactivex.rxjava3.functions.Function;

public final class TypeNameHandler implements Function {
   public final LogbookSource.Type type;

   public TypeNameHandler(LogbookSource.Type type) {
      this.type = type;
   }

   @Override
   public final Object apply(Object input) {
      LogbookSource.Type type = this.type;
      LogbookSource.handleTypeName(type, (String)input);
      // The name string is not passed on; the captured Type is returned.
      return type;
   }
}
