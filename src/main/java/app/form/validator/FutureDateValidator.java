/*
 * Rejects a field whose value, parsed as yyyyMMddHHmmss, lies after the current time, and reports
 * an unparsable value as invalid_format; null or empty values pass.
 */
package app.form.validator;

import app.form.Field2;
import app.form.Validator2;
import app.form.util.DateUtils;

import java.util.Date;

public class FutureDateValidator extends Validator2 {

   @Override
   public String check(Field2 f) {
      if ((f.value != null) && (!f.value.isEmpty())) {
         Date currentDate = new Date();
         Date fieldDate = DateUtils.parseDate(f.value, "yyyyMMddHHmmss");
         if (fieldDate != null) {
            // The after test is strict, so a value equal to the current time passes.
            if (fieldDate.after(currentDate)) {
               return messageOr("not_in_future");
            }
         } else {
            return messageOr("invalid_format");
         }
      }
      return null;
   }

}
