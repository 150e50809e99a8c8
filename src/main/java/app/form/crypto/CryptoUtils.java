package app.form.crypto;

import android.util.Base64;

/**
 * Base64 for keys and wrapped keys: single-line text for storage and JSON, 64-character lines
 * for the body of a PEM block.
 */
public class CryptoUtils {
    private static final int PEM_LINE_LENGTH = 64;

    public static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Line breaks and other whitespace are skipped. Text that is not Base64 gives null.
     */
    public static byte[] fromBase64(String base64) {
        try {
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Base64 body of a PEM block, without the BEGIN and END lines.
     */
    public static String toPemBase64(byte[] data) {
        String base64 = toBase64(data);
        StringBuilder pem = new StringBuilder();
        for (int start = 0; start < base64.length(); start += PEM_LINE_LENGTH) {
            if (start > 0) {
                pem.append('\n');
            }
            pem.append(base64, start, Math.min(base64.length(), start + PEM_LINE_LENGTH));
        }
        return pem.toString();
    }
}
