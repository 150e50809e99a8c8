package app.form.validator;

import app.form.Field2;
import app.form.Validator2;

/**
 * checks for min and max range of a field
 */
public class RangeValidator extends Validator2 {

   @Override
   public String check(Field2 f) {
      // Defaults accept 0 up to Integer.MAX_VALUE, so negative values fail unless a lower min is
      // given.
      int iMin = 0;
      Integer iMax = Integer.MAX_VALUE;
      // check minimum value
      if (params.containsKey("min")) {
         try {
            String s = params.get("min");
            iMin = Integer.parseInt(s);
         } catch (Exception x) {
            // cannot parse value or no value at all, we ignore this
         }
      }
      // check maximum value
      if (params.containsKey("max")) {
         try {
            String s = params.get("max");
            iMax = Integer.parseInt(s);
         } catch (Exception x) {
            // cannot parse value or no value at all, we ignore this
         }
      }
      // no value? -> ok
      if ((f.value == null) || (f.value.isEmpty())) {
         return null;
      }
      // parse the field value to integer and compare it to our ranges
      try {
         // Text such as "4.5", or a number beyond int range, ends in invalid_format.
         int iVal = Integer.parseInt(f.value);
         // check for range
         if (iVal < iMin) {
            // Out-of-range numbers reuse the length message keys too_short and too_long.
            return messageOr("too_short");
         }
         if (iVal > iMax) {
            return messageOr("too_long");
         }
         // all went fine..
         return null;
      } catch (Exception x) {
         // cannot parse - we have a format error
         return messageOr("invalid_format");
      }
   }

}
