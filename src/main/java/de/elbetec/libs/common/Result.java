/*
 * Carries the outcome of an operation as a status, a message and a mutable key-value map; put and
 * setData return this so calls can be chained.
 */
package de.elbetec.libs.common;

import java.util.HashMap;
import java.util.Map;

public class Result {

    public enum ResultStatus {ERROR, WAIT, SUCCESS, LOCK;}

    public ResultStatus status;
    public Map<String, Object> data;
    public String message;

    public Result(String message) {
        // Defaults to SUCCESS with an empty HashMap.
        this(message, ResultStatus.SUCCESS);
    }

    public Result(String message, ResultStatus status) {
        this(message, status, new HashMap<String, Object>());
    }

    public Result(String message, ResultStatus status, Map<String, Object> data) {
        this.message = message;
        this.status = status;
        this.data = data;
    }

    public Object get(String key) {
        return this.data.get(key);
    }

    public <T> T getAs(String key) {
        Object resut = get(key);
        if (resut != null) {
            // The cast is unchecked: a wrong type fails with ClassCastException where the caller
            // assigns the result, not here.
            return (T) resut;
        }
        return null;
    }

    public Result put(String key, Object obj) {
        this.data.put(key, obj);
        return this;
    }

    public Result setData(Map<String, Object> data) {
        this.data = data;
        return this;
    }
}
