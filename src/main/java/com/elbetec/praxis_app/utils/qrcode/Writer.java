package com.elbetec.praxis_app.utils.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;

/**
 * Encodes raw bytes as a QR code in byte mode without an ECI header, so a reader finds the
 * segment "mode (4 bits) | length (8 bits) | bytes" at the start of the raw data, as
 * SettingsSecurityKeyScanActivity expects.
 */
public class Writer {

    /**
     * One matrix cell per module, with the 4-module quiet zone; 32 bytes give a 33 x 33 matrix.
     */
    public BitMatrix encode(byte[] data) throws WriterException {
        // ISO-8859-1 maps every byte to one character and back, and it is ZXing's default byte
        // mode charset, for which no ECI is written.
        return new QRCodeWriter().encode(new String(data, StandardCharsets.ISO_8859_1), BarcodeFormat.QR_CODE, 0, 0);
    }
}
