/*
 * Fails a field whose value is null or the empty string, reporting is_empty; any other value,
 * whitespace included, passes.
 */
package app.form.validator;

import app.form.Field2;
import app.form.Validator2;

/**
 * used in compulsory fields
 */
public class RequiredValidator extends Validator2 {

   @Override
   public String check(Field2 f) {
      if ((f.value == null) || (f.value.isEmpty())) {
         return messageOr("is_empty");
      }
      return null;
   }

}
