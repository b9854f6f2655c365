/*
 * Turns packaged text assets back into strings. The stored bytes are Base64 text; once decoded
 * they hold raw deflate data, which is inflated and read as UTF-8. readAssetText decodes a whole
 * asset, while readZipEntry opens an asset as a zip archive and decodes only the entry with the
 * given name. Both go through decodeText, which calls Base64Decoder and then inflateStream, and
 * copyStream does every byte copy. All methods are static and synchronized, so calls from
 * different threads run one at a time.
 */
package com.rentalix.rvpd.data;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetTextLoader {

    public synchronized static String readAssetText(Context context, String assetName) throws IOException {

        InputStream assetData = context.getAssets().open(assetName);
        String result = decodeText(assetData);

        System.gc();

        return result;
    }

    private synchronized static ByteArrayOutputStream inflateStream(InputStream inputStream) throws IOException {

        // The true flag makes the inflater expect raw deflate data with no zlib header or
        // checksum.
        Inflater inflater = new Inflater(true);
        InflaterInputStream inflatedStream = new InflaterInputStream(inputStream, inflater, 2 * 1024);

        // For the in-memory stream passed by decodeText, available() is the remaining compressed
        // size. It is used only as a starting capacity, and the buffer grows as needed.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(inputStream.available());

        copyStream(inflatedStream, outputStream);

        inflater.end();
        inflatedStream.close();
        inputStream.close();

        return outputStream;
    }

    private synchronized static String decodeText(InputStream stream) throws IOException {

        // available() serves only as a capacity hint here, since a zip entry stream does not
        // report the entry's size.
        ByteArrayOutputStream encodedOutputStream = new ByteArrayOutputStream(stream.available());

        copyStream(stream, encodedOutputStream);

        byte[] bytes = Base64Decoder.decodeBase64(encodedOutputStream.toByteArray());
        ByteArrayInputStream bytesStream = new ByteArrayInputStream(bytes);

        encodedOutputStream.close();

        ByteArrayOutputStream outputStream = inflateStream(bytesStream);

        String resultString = outputStream.toString("UTF-8");

        outputStream.close();
        // In readZipEntry this closes the zip stream itself, so its loop must stop after the first
        // match.
        stream.close();

        return resultString;
    }

    private synchronized static void copyStream(final InputStream src, final OutputStream dst)
            throws IOException {

        byte[] buffer = new byte[2 * 1024];

        int count;

        // Copying stops once read returns -1 at the end of the stream.
        while ((count = src.read(buffer)) > 0)
            dst.write(buffer, 0, count);

        dst.flush();
    }

    public synchronized static String readZipEntry(Context context, String assetName, String entryName)
            throws IOException {

        InputStream stream = context.getAssets().open(assetName);
        ZipInputStream zipStream = new ZipInputStream(stream);
        ZipEntry entry;
        String text = null;

        while ((entry = zipStream.getNextEntry()) != null)

            if (entry.getName().compareTo(entryName) == 0) {
                text = decodeText(zipStream);

                break;
            }

        zipStream.close();
        stream.close();

        System.gc();

        return text;
    }
}
