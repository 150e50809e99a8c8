package app.form.validator;

import app.form.Field2;
import app.form.Validator2;

public class FieldMatchValidator extends Validator2 {

   @Override
   public String check(Field2 f) {
      // do we have a field we match against?
      if (params.containsKey("field") && (f.getForm() != null)) {
         String fn = params.get("field");
         String s = f.getForm().getValue(fn);
         if (s == null || s.equals("")) {
            // if the other field is empty or has no value we assume everything is fine
            return null;
         }
         // other field has a value...
         if (s.equals(f.value)) {
            return null;
         }
      }
      // or do we have just a value to match against?
      if (params.containsKey("value")) {
         String s = params.get("value");
         if (s.equals(f.value)) {
            return null;
         }
      }
      // Reached when neither the other field nor the fixed value matches, or when no param was
      // given.
      return messageOr("not_match");
   }
}
