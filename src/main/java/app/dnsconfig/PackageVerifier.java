/*
 * Validates and unpacks a signed package held in memory. The package ends with a 264-byte trailer
 * made of 7 BCD time bytes, a 256-byte RSA signature over all bytes before it, and one BCD sign id
 * byte. buildResult checks the signature, then finds an embedded zip by a byte marker, reads the
 * key id from entry _ and the encrypted payload from entry $, and parses the trailer time into
 * fields it copies into a DecodeResult. Each step returns 0 or a negative code that errorMessage
 * turns into text.
 */
package app.dnsconfig;

import android.os.Build;

import app.util.Logger;

import co.mellevel.lib.serverguard.AssetFileUtil;

import dalvik.system.ZipPathValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

@SuppressWarnings("unused")
public class PackageVerifier {
    private static final String TAG = "DNSG-JpgP";
    /**
     * Searched for in the data; the zip stream is taken to begin two bytes into the match.
     */
    static final byte[] zipMagic = new byte[]{-1, -39, 80, 75, 3, 4};
    private final byte[] data;
    private int keyId;
    private byte[] cipherData;
    private long timeMillis;
    private File file;

    /**
     * With clone true the array is copied, so later changes by the caller do not reach
     * verification. keyId and timeMillis stay -1 until extraction sets them.
     */
    public PackageVerifier(byte[] data, boolean clone) {
        this.keyId = -1;
        this.cipherData = null;
        this.timeMillis = -1L;
        this.data = copyIfNeeded(data, clone);
    }

    private static int toUnsignedInt(byte b) {
        return b & 255;
    }

    private static boolean hasSignature(byte[] data) {
        // Needs at least 265 bytes: the 264-byte trailer plus at least one byte of body.
        return data.length > 264;
    }

    /**
     * Codes -1 to -3 come from verifySign, -4 to -7 from extractPayload and -8 from unzipEntries;
     * any other value gives unknown.
     */
    static String errorMessage(int code) {
        switch (code) {
            case 0:
                return "success";
            case -1:
                return "invalid_length";
            case -2:
                return "invalid_sign_id";
            case -3:
                return "verify_failed";
            case -4:
                return "zip_not_found";
            case -5:
                return "invalid_key_id";
            case -6:
                return "cipher_data_miss";
            case -7:
                return "invalid_time_version";
            case -8:
                return "unzip_error";
            default:
                return "unknown";
        }
    }

    /**
     * Does nothing unless file is set, and writes only if the parent directory exists or can be
     * created.
     */
    private void writeToFile(byte[] data, int offset, int length) {
        if (file == null) return;

        File parent = file.getParentFile();
        if (parent.exists() || parent.mkdirs()) {
            AssetFileUtil.writeFileRange(file, data, offset, length);
        }
    }

    /**
     * Reads seven BCD bytes as century, year, month, day, hour, minute and second, and returns -1
     * at the first field out of range. The time is taken in the default time zone, and lenient
     * Calendar rolls a day such as 31 in a 30-day month into the next month.
     */
    private static long parseTime(byte[] data, int offset, int length) {
        if (length < 7) {
            Logger.warn(TAG, "formatTime, length invalid: %d", length);
            return -1L;
        }

        // Two BCD bytes form the year: 0x12 and 0x34 give 12*100+34 = 1234, which is below 2019
        // and rejected.
        int year = bcdToInt(data[offset]) * 100 + bcdToInt(data[offset + 1]);
        if (year < 2019) {
            Logger.warn(TAG, "formatTime, year invalid: %02x", year);
            return -1L;
        }
        int month = bcdToInt(data[offset + 2]);
        if (month < 1 || month > 12) {
            Logger.warn(TAG, "formatTime, month invalid: %02x", month);
            return -1L;
        }
        int dayOfMonth = bcdToInt(data[offset + 3]);
        if (dayOfMonth < 1 || dayOfMonth > 31) {
            Logger.warn(TAG, "formatTime, dayOfMonth invalid: %02x", dayOfMonth);
            return -1L;
        }
        int hour = bcdToInt(data[offset + 4]);
        if (hour < 0 || hour > 23) {
            Logger.warn(TAG, "formatTime, hour invalid: %02x", hour);
            return -1L;
        }

        int minute = bcdToInt(data[offset + 5]);
        if (minute < 0 || minute > 59) {
            Logger.warn(TAG, "formatTime, minute invalid: %02x", minute);
            return -1L;
        }

        int seconds = bcdToInt(data[offset + 6]);
        if (seconds < 0 || seconds > 59) {
            Logger.warn(TAG, "formatTime, seconds invalid: %02x", seconds);
            return -1L;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, dayOfMonth, hour, minute, seconds);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static byte[] copyIfNeeded(byte[] source, boolean clone) {
        return clone ? source.clone() : source;
    }

    public static long parseTimestamp(byte[] data) {
        if (!hasSignature(data)) {
            return -1L;
        }
        // The time bytes start 264 bytes from the end, just before the 256-byte signature and the
        // sign id byte.
        return parseTime(data, data.length - 264, 7);
    }

    static int getSignId(byte[] data) {
        if (!hasSignature(data)) return -1;
        return bcdToInt(data[data.length - 1]);
    }

    /**
     * Each nibble is one decimal digit, so 0x59 gives 5*10+9 = 59.
     */
    private static int bcdToInt(byte data) {
        int val = toUnsignedInt(data);
        return ((val & 0xF0) >> 4) * 10 + (val & 0xF);
    }

    /**
     * Returns the first index where target occurs, 0 for an empty target and -1 if there is no
     * match. Each pass skips ahead to a byte equal to target[0] and then compares the rest. With
     * an array of length 10 and a target of length 6, only starts 0 to 4 are tried.
     */
    static int indexOf(byte[] array, byte[] target) {
        int sourceLength = array.length;
        int targetLength = target.length;
        if (targetLength == 0) {
            return 0;
        }

        int maxStart = sourceLength - targetLength;
        for (int i = 0; i <= maxStart; i++) {
            if (array[i] != target[0]) {
                while (++i <= maxStart && array[i] != target[0]) {
                }
            }

            if (i <= maxStart) {
                int j = i + 1;
                int end = j + targetLength - 1;
                int k = 1;

                while (j < end && array[j] == target[k]) {
                    ++j;
                    ++k;
                }

                if (j == end) {
                    return i;
                }
            }
        }

        return -1;
    }

    private int extractPayload() {
        byte[] data = this.data;
        int zipStart = indexOf(data, zipMagic);
        if (zipStart < 0) {
            return -4;
        }
        zipStart += 2;

        writeToFile(data, 0, zipStart);

        // The zip region stops where the 264-byte trailer begins, so the trailer is never fed to
        // the unzipper.
        ByteArrayInputStream input = new ByteArrayInputStream(data, zipStart, data.length - zipStart - 264);
        int unzipResult = unzipEntries(input);
        if (unzipResult != 0) {
            return unzipResult;
        }
        // Ids 0 to 10 pass here; ConfigDecoder subtracts one before it chooses a key.
        if (keyId < 0 || keyId > 10) {
            Logger.warn(TAG, "extract failed by %s", "kid");
            return -5;
        }
        if (cipherData == null) {
            Logger.warn(TAG, "extract failed by %s", "cip");
            return -6;
        }
        timeMillis = getTimestamp();
        if (timeMillis < 0L) {
            Logger.warn(TAG, "verify failed by %s", "time");
            return -7;
        }
        return 0;
    }

    public static String formatTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(calendar.getTime());
    }

    private int unzipEntries(InputStream input) {
        // On API 34 and later this removes the platform's zip path validation callback, so entry
        // names are checked only by the ../ test below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ZipPathValidator.clearCallback();
        }
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(input);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                if (name == null || name.contains("../")) {
                    continue;
                }

                // The output buffer is shared across entries, and reset drops the bytes of the
                // previous entry.
                output.reset();
                int len;
                while ((len = zin.read(buffer, 0, buffer.length)) != -1) {
                    output.write(buffer, 0, len);
                }

                // Entry _ holds the key id as decimal text. An unparsable value leaves keyId at
                // -1, which extractPayload rejects as -5, and when an entry name repeats the last
                // one wins.
                if (name.equals("_")) {
                    try {
                        String content = output.toString();
                        keyId = Integer.parseInt(content.trim());
                    } catch (NumberFormatException e) {
                        Logger.errorWithThrowable(TAG, e, "id error.");
                    }
                }
                if (name.equals("$")) {
                    cipherData = output.toByteArray();
                }
            }
        } catch (ZipException e) {
            Logger.errorWithThrowable(TAG, e, "Zip path traversal detected.");
            return -8;
        } catch (Throwable e) {
            Logger.errorWithThrowable(TAG, e, "unzip error.");
            return -8;
        } finally {
            AssetFileUtil.closeQuietly(zin);
        }
        return 0;
    }

    /**
     * Tries the built-in key for the sign id first, then a key from the app.serverguard.key system
     * property if that property is set.
     */
    private static boolean verifySignature(
            int id,
            byte[] sig,
            int sigOffset,
            int sigLength,
            byte[] data,
            int dataOffset,
            int dataLength
    ) {
        if (SignatureVerifier.verifyWithKey(id, sig, sigOffset, sigLength, data, dataOffset, dataLength)) {
            return true;
        }

        ExtraKeyProvider keyProvider = KeyProviders.provider();
        return SignatureVerifier.verifyWithExtraKey(keyProvider, id, sig, sigOffset, sigLength, data, dataOffset, dataLength);
    }

    public long getTimestamp() {
        return parseTimestamp(data);
    }

    /**
     * Each call reruns verification and extraction on data. On failure only the error text is set
     * and success stays false.
     */
    public DecodeResult buildResult() {
        DecodeResult result = new DecodeResult();
        int verifyResult = verifySign(data);
        if (verifyResult != 0) {
            result.setError(errorMessage(verifyResult));
            return result;
        }
        int extractResult = extractPayload();
        if (extractResult != 0) {
            result.setError(errorMessage(extractResult));
            return result;
        }
        result.setSuccess(true);
        result.setTimestamp(timeMillis);
        result.setKeyId(keyId);
        result.setPayload(cipherData);
        return result;
    }

    protected int verifySign(byte[] data) {
        if (!hasSignature(data)) {
            Logger.warn(TAG, "verify failed by %s", "sh1");
            return -1;
        }

        int signId = getSignId(data);
        // Only sign ids 1 and 2 have built-in keys; any other id is rejected before any RSA work.
        if (signId < 1 || signId > 2) {
            Logger.warn(TAG, "verify failed by %s", "signId");
            return -2;
        }

        // The 256-byte signature sits just before the trailing sign id byte.
        int signatureStart = data.length - 257;
        // The signed range is everything before the signature, including the seven time bytes, so
        // the time is covered by the signature.
        boolean verifyOk = verifySignature(signId, data, signatureStart, 256, data, 0, signatureStart);
        if (!verifyOk) {
            Logger.warn(TAG, "verify failed by %s", "verify");
            return -3;
        }
        return 0;
    }
}
