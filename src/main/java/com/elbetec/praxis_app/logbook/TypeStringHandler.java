/*
 * Hands each String emission with the Type captured at construction to
 * LogbookSource.handleTypeString; the String never becomes the result of apply.
 */
package com.elbetec.praxis_app.logbook;

import io.reactivex.rxjava3.functions.Function;

public final class TypeStringHandler implements Function<String, LogbookSource.Type> {
   public final LogbookSource.Type type;

   public TypeStringHandler(LogbookSource.Type type) {
      this.type = type;
   }

   @Override
   public final LogbookSource.Type apply(String input) {
      LogbookSource.Type type = this.type;
      LogbookSource.handleTypeString(type, input);
      // Returns the captured Type.
      return type;
   }
}
