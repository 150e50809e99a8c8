/*
 * Plain holder for one HTTP call's outcome; error is set when the call failed, and toString
 * decodes body as UTF-8.
 */
package de.elbetec.libs.common.network;

import java.nio.charset.StandardCharsets;

public class HttpResponse {
    public byte[] body;
    public int code;
    public String message;
    public RuntimeException error;

    @Override
    public String toString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
