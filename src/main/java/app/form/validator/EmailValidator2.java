package app.form.validator;

import app.form.Field2;
import app.form.Validator2;

/**
 * checks for a well-formed e-mail address
 */
public class EmailValidator2 extends Validator2 {

   @Override
   public String check(Field2 f) {
      // Blank input passes; whether the field is required is left to the notempty validator.
      if ((f.value == null) || (f.value.trim().isEmpty())) {
         return null;
      }
      String check = "^[_A-Za-z0-9!#$%&\\\\'*+\\-\\/=?^_`.{|}~]+(\\.[_A-Za-z0-9!#$%&\\'*+\\-\\\\/=?^_`.{|}~]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,6})$";
      if (f.value.matches(check)) {
         return null;
      }
      return messageOr("email_invalid");
   }

}
