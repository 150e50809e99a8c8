/*
 * Checked exception carrying a numeric code and an ErrorType; the two-argument constructor sets
 * the type to FATAL, and toString includes the code, type and message.
 */
package de.elbetec.libs.common;

public class RuntimeError extends Exception {
    public enum ErrorType {
        RECOVERABLE,
        FATAL
    }

    public int code = 0;
    public ErrorType type = ErrorType.FATAL;
    public RuntimeError(int code, String message) {
        this(code, message, ErrorType.FATAL);
    }

    public RuntimeError(int code, String message, ErrorType type) {
        super(message);
        this.code = code;
        this.type = type;
    }

    public String toString() {
        return "RuntimeError:  code: " + this.code + " type: " + this.type + " message: " + this.getMessage();
    }
}
