/*
 * Decodes Base64 bytes with a Decoder writing into a buffer, then reads the outcome from the
 * static fields and returns it trimmed to the decoded length.
 */
package com.rentalix.rvpd.data;

class Base64Decoder {

    // Output of the last decode
    protected static byte[] decodedBytes;
    protected static int decodedLength;

    public static byte[] decodeBase64(byte[] input) {

        // Four input characters yield three bytes, so 8 input bytes give a 6-byte buffer.
        byte[] buffer = new byte[input.length * 3 / 4];
        Decoder decoder = new Decoder(buffer);

        if (!decoder.decode(input, input.length))
            throw new IllegalArgumentException("bad base-64");

        if (decodedLength == decodedBytes.length) return decodedBytes;

        buffer = new byte[decodedLength];

        System.arraycopy(decodedBytes, 0, buffer, 0, decodedLength);

        return buffer;
    }
}
