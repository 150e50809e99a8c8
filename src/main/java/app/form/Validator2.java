/*
 * check returns null when a field passes, else an error text; messageOr prefers a non-empty
 * configured message over the fallback.
 */
package app.form;

import java.util.HashMap;
import java.util.Map;

public class Validator2 {
	public String type;
	public String message = "";
	public boolean stop = false;
	public Map<String,String> params = new HashMap<>();
	
	public String check(Field2 field) {
        return null;
    }
	
	protected String messageOr(String fallback) {
		return (!this.message.isEmpty() ? this.message : fallback);
	}
}
