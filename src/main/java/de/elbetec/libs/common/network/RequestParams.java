/*
 * Fluent map of string parameters, where a later put replaces an earlier value for the same key;
 * HttpRequester unwraps it through getValues and sends it as query or form fields.
 */
package de.elbetec.libs.common.network;

import java.util.HashMap;
import java.util.Map;

public class RequestParams {
    private final Map<String, String> values = new HashMap<>();

    public RequestParams put(String key, String  value) {
        values.put(key, value);
        return this;
    }

    public Map<String, String>  getValues() {
        return values;
    }
}
