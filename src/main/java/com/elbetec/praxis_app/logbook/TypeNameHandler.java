/*
 * Passes each String emission with the captured Type to LogbookSource.handleTypeName, then returns
 * that Type rather than the String.
 */
package com.elbetec.praxis_app.logbook;

import io.reactivex.rxjava3.functions.Function;

public final class TypeNameHandler implements Function<String, LogbookSource.Type> {
   public final LogbookSource.Type type;

   public TypeNameHandler(LogbookSource.Type type) {
      this.type = type;
   }

   @Override
   public final LogbookSource.Type apply(String input) {
      LogbookSource.Type type = this.type;
      LogbookSource.handleTypeName(type, input);
      return type;
   }
}
