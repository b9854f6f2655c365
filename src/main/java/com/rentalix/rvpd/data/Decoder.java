/*
 * Decodes base64 bytes into one buffer that the caller owns. It then publishes that same array and
 * the decoded length through Base64Decoder's static fields, so every successful call overwrites
 * the previous result.
 */
package com.rentalix.rvpd.data;

import android.util.Base64;

/**
 * Decodes base64 text, line breaks allowed, into the output buffer given at construction and
 * hands the result to Base64Decoder.
 */
class Decoder {

    private final byte[] output;

    Decoder(byte[] output) {
        this.output = output;
    }

    /**
     * Returns false, leaving Base64Decoder untouched, when the input is not base64. The output
     * buffer holds three quarters of the input's length, as much as base64 can decode to.
     */
    boolean decode(byte[] input, int length) {
        byte[] decoded;
        try {
            decoded = Base64.decode(input, 0, length, Base64.DEFAULT);
        } catch (IllegalArgumentException ex) {
            return false;
        }

        // Bytes of output past decoded.length keep whatever an earlier decode left there.
        System.arraycopy(decoded, 0, output, 0, decoded.length);
        Base64Decoder.decodedBytes = output;
        Base64Decoder.decodedLength = decoded.length;
        return true;
    }
}
