/*
 * Converts between strings and gzip-compressed byte arrays entirely in memory. Both directions
 * return null for null or empty input and on I/O failure.
 */
package app.vpn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class GzipUtils {
    public GzipUtils() {
    }

    /**
     * Compresses the string's default-charset bytes. The buffer's initial size, the string length,
     * is only a starting estimate and grows as needed.
     */
    public static byte[] gzipCompress(String str) {
        if (str != null && str.length() != 0) {
            ByteArrayOutputStream byteArrayOutputStream = null;

            byte[] compressed;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream(str.length());
                GZIPOutputStream gzip = new GZIPOutputStream(byteArrayOutputStream);
                gzip.write(str.getBytes());
                gzip.flush();
                // close() writes the gzip trailer (CRC and length), so toByteArray must come after
                // it or the result would be an incomplete stream.
                gzip.close();
                compressed = byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                return null;
            } finally {
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return compressed;
        } else {
            return null;
        }
    }

    /**
     * Inflates the bytes and decodes them as UTF-8. Input not in gzip format makes GZIPInputStream
     * throw an IOException, and null comes back because result is set only after a full read.
     */
    public static String gzipDecompress(byte[] bytes) {
        if (bytes != null && bytes.length != 0) {
            ByteArrayInputStream inputStream = null;
            GZIPInputStream gis = null;
            String result = null;

            try {
                inputStream = new ByteArrayInputStream(bytes);
                gis = new GZIPInputStream(inputStream);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] temp = new byte[4096];

                int readCount;
                // Reads until -1. A truncated stream fails here with an IOException instead of
                // returning partial text.
                while ((readCount = gis.read(temp)) != -1) {
                    os.write(temp, 0, readCount);
                }

                os.flush();
                os.close();
                byte[] decompressedBytes = os.toByteArray();
                result = new String(decompressedBytes, "UTF-8");
            } catch (IOException e) {
                return result;
            } finally {
                // Closing gis also closes inputStream, so the second close has no effect on a
                // byte-array stream and is harmless.
                if (gis != null) {
                    try {
                        gis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            return result;
        } else {
            return null;
        }
    }
}
