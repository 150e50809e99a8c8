package app.form.validator;

import app.form.Field2;
import app.form.Validator2;

/**
 * checks for min and max length of a field
 */
public class LengthValidator2 extends Validator2 {

   @Override
   public String check(Field2 f) {
      // The min starts at 0 and the max at 100; an unparsable min or max keeps that default.
      int iMin = 0;
      int iMax = 100;
      // check minimum length
      if (params.containsKey("min")) {
         try {
            String s = params.get("min");
            iMin = Integer.parseInt(s);
         } catch (Exception x) {
            // cannot parse value or no value at all, we ignore this
         }
      }
      // A field without a value passes, as in the other validators. The minimum is tested before
      // max is parsed, so a short value reports too_short first.
      if (f.value == null) {
         return null;
      }
      if (f.value.length() < iMin) {
         return messageOr("too_short");
      }
      // check maximum length
      if (params.containsKey("max")) {
         try {
            String s = params.get("max");
            iMax = Integer.parseInt(s);
         } catch (Exception x) {
            // cannot parse value or no value at all, we ignore this
         }
      }
      if (f.value.length() > iMax) {
         return messageOr("too_long");
      }
      // all went fine...
      return null;
   }

}
