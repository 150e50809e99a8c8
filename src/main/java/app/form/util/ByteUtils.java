/*
 * Joins two byte arrays into a new one, first then second; if writing throws, as on a null array,
 * it returns null.
 */
package app.form.util;

import java.io.ByteArrayOutputStream;

public class ByteUtils {
    public static byte[] concat(byte[] array1, byte[] array2) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(array1);
            outputStream.write(array2);

            return outputStream.toByteArray();

        } catch (Throwable throwable)
        {
            return null;
        }
    }
}
