/*
 * Reads and writes files whose contents are AES-encrypted under the 24-character key rules of
 * CryptoUtils, plus readers and writers for plain files and assets. There are two decrypt paths.
 * One streams through a CipherOutputStream into memory (decryptAssetFile, decryptFileToString,
 * decryptFileToList). The other memory-maps the whole file and decrypts it in one call
 * (decryptMappedFileToString). The writers mirror them: encryptStringToFile streams through a
 * CipherInputStream, while writeEncryptedString encrypts in one call. ECB with PKCS5 padding adds
 * no header or IV, so both writers produce the same ciphertext and either reader can decode either
 * writer's file. An empty charset argument means the platform default charset.
 */
package app.vpn;

import android.content.Context;
import android.text.TextUtils;

import app.util.DeviceInfo;
import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public abstract class EncryptedFileUtils {
    /**
     * Ignores null and swallows any Throwable from close, so cleanup after a finished operation
     * cannot turn it into a failure.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignored) {
            }

        }
    }

    /**
     * ObjectOutput is AutoCloseable but not Closeable, so closeQuietly cannot take it and it needs
     * this separate helper.
     */
    private static void closeOutputQuietly(ObjectOutput output) {
        if (output != null) {
            try {
                output.close();
            } catch (Throwable ignored) {
            }

        }
    }

    /**
     * Decrypts a file from the app's assets and decodes it as UTF-8. A missing asset, an unusable
     * key or any other failure returns null.
     */
    public static String decryptAssetFile(Context context, String absPath, String key) {
        Logger.warn("FileUtils", "decrypt asset file %s", new Object[]{absPath});
        try {
            InputStream input = context.getAssets().open(absPath);
            Cipher cipher = CryptoUtils.createDecryptCipher24(key);
            if (cipher == null) {
                Logger.warn("FileUtils", "null cipher to decrypt file %s, stop...", new Object[]{absPath});
                return null;
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Decrypted bytes collect in the in-memory buffer as ciphertext is written. The last
            // block, with its padding stripped, is produced only when cos is closed, so output
            // must not be read before that close.
            CipherOutputStream cos = new CipherOutputStream(output, cipher);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                cos.write(buffer, 0, bytesRead);
            }

            closeQuietly(input);
            cos.flush();
            closeQuietly(cos);
            byte[] decrypt = output.toByteArray();
            closeQuietly(output);
            Logger.warn("FileUtils", "succeed to decrypt asset file %s", new Object[]{absPath});
            if (decrypt != null) {
                return new String(decrypt, "UTF-8");
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable("FileUtils", e, "fail to decrypt asset file %s", absPath);
        }
        return null;
    }

    /**
     * Decrypts through decryptFileToBytes, then decodes with the named charset, or the default one
     * when charset is empty. An unknown charset name throws UnsupportedEncodingException to the
     * caller.
     */
    public static String decryptFileToString(String absPath, String charset, String key) throws UnsupportedEncodingException {
        byte[] decrypt = decryptFileToBytes(absPath, key);
        if (decrypt == null) {
            return null;
        } else {

            return TextUtils.isEmpty(charset) ? new String(decrypt, Charset.defaultCharset()) : new String(decrypt, charset);
        }
    }

    /**
     * Returns the full plaintext. Returns null when the file is absent, the key is unusable,
     * reading fails, or the cipher's final step fails.
     */
    private static byte[] decryptFileToBytes(String absPath, String key) {
        Logger.warn("FileUtils", "decrypt file %s", new Object[]{absPath});
        File file = new File(absPath);
        if (!file.exists()) {
            return null;
        } else {
            try {
                InputStream input = new FileInputStream(file);
                Cipher cipher = CryptoUtils.createDecryptCipher24(key);
                if (cipher == null) {
                    Logger.warn("FileUtils", "null cipher to decrypt file %s, stop...", new Object[]{absPath});
                    return null;
                }

                ByteArrayOutputStream output = new ByteArrayOutputStream();
                CipherOutputStream cos = new CipherOutputStream(output, cipher);
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    cos.write(buffer, 0, bytesRead);
                }

                cos.flush();

                // close() runs the cipher's final step, so a wrong key or a truncated file
                // typically surfaces here as an IOException. Every such failure is logged, but
                // only one whose message names a padding or block-size error is also sent to
                // DeviceInfo.reportError.
                try {
                    cos.close();
                } catch (IOException e) {
                    Logger.errorWithThrowable("FileUtils", e, "fail to decrypt file %s", absPath);
                    String msg = e.getMessage();
                    if (!TextUtils.isEmpty(msg) && (msg.contains("BadPaddingException") || msg.contains("IllegalBlockSizeException"))) {
                        DeviceInfo.reportError(e);
                    }
                    closeQuietly(input);
                    closeQuietly(output);
                    return null;
                }

                closeQuietly(input);
                byte[] decrypt = output.toByteArray();
                closeQuietly(output);
                Logger.warn("FileUtils", "succeed to decrypt file %s", new Object[]{absPath});
                return decrypt;
            } catch (Throwable e) {
                Logger.errorWithThrowable("FileUtils", e, "fail to decrypt file %s", absPath);
                return null;
            }
        }
    }

    /**
     * Deserialises the decrypted bytes as the ArrayList written by encryptListToFile. It always
     * returns a list, never null: every error is caught and logged, so a missing file, a failed
     * decryption or data that is not an ArrayList gives an empty list.
     */
    public static ArrayList decryptFileToList(String absPath, String key) {
        Logger.warn("FileUtils", "decrypt list %s", new Object[]{absPath});
        ArrayList list = new ArrayList();

        try {
            byte[] decrypt = decryptFileToBytes(absPath, key);
            if (decrypt != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(decrypt);
                ObjectInputStream ois = new ObjectInputStream(input);
                ArrayList read = (ArrayList)ois.readObject();
                list.addAll(read);
                closeQuietly(ois);
                closeQuietly(input);
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable("FileUtils", e, "fail to read decrypted list %s", absPath);
        }

        return list;
    }

    /**
     * Encodes content in the named or default charset and passes it to the streaming encryptor,
     * which writes nothing for empty content.
     */
    public static void encryptStringToFile(String absPath, String content, String charset, String key) throws UnsupportedEncodingException {
        if(!TextUtils.isEmpty(charset)){
            encryptBytesToFile(absPath, content.getBytes(charset), key);
        }else{
            encryptBytesToFile(absPath, content.getBytes(Charset.defaultCharset()), key);
        }
    }

    /**
     * Writes nothing when content or key is empty, or when the parent directory is missing and
     * cannot be created. For a bare file name parentFile is null, and the file is created relative
     * to the working directory. Errors are logged, not thrown.
     */
    private static void encryptBytesToFile(String absPath, byte[] content, String key) {
        Logger.warn("FileUtils", "encryptFile %s", new Object[]{absPath});
        if (content != null && content.length != 0 && !TextUtils.isEmpty(key)) {
            try {
                File file = new File(absPath);
                File parentFile = file.getParentFile();
                if (parentFile == null || parentFile.exists() || parentFile.mkdirs()) {
                    InputStream input = new ByteArrayInputStream(content);
                    OutputStream out = new FileOutputStream(file);
                    Cipher cipher = CryptoUtils.createEncryptCipher24(key);
                    if (cipher == null) {
                        Logger.warn("FileUtils", "null cipher to encrypt %s, stop...", new Object[]{absPath});
                        return;
                    }

                    // Each read from cin yields ciphertext for more of the plaintext, and end of
                    // stream comes only after the padded final block has been returned.
                    InputStream cin = new CipherInputStream(input, cipher);
                    byte[] buffer = new byte[4096];

                    int bytesRead;
                    while ((bytesRead = cin.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }

                    out.flush();
                    closeQuietly(input);
                    closeQuietly(out);
                    closeQuietly(cin);
                    Logger.warn("FileUtils", "succeed to encrypt file %s", new Object[]{absPath});
                }
            } catch (Throwable e) {
                Logger.errorWithThrowable("FileUtils", e, "encrypt exception for %s", absPath);
            }
        }
    }

    /**
     * Uses Java serialisation, so the list and all its elements must be Serializable. Otherwise
     * writeObject throws, the error is logged and no file is written.
     */
    public static void encryptListToFile(String absPath, List list, String key) {
        Logger.warn("FileUtils", "encrypt a serializable list %s", new Object[]{absPath});

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput out = new ObjectOutputStream(bos);
            out.writeObject(list);
            // ObjectOutputStream buffers block data, and without this flush that data would be
            // missing from bos when toByteArray is called.
            out.flush();
            closeOutputQuietly(out);
            byte[] bytes = bos.toByteArray();
            closeQuietly(bos);
            encryptBytesToFile(absPath, bytes, key);
        } catch (Throwable e) {
            Logger.errorWithThrowable("FileUtils", e, "fail to encrypt list %s", absPath);
        }
    }

    /**
     * Reads a UTF-8 asset as text and returns null after printing the stack trace on any failure.
     * The finally block closes both streams on every path.
     */
    public static String readAssetText(Context context, String absPath) {
        InputStream in = null;
        InputStreamReader isr = null;

        String text;
        try {
            in = context.getAssets().open(absPath);
            isr = new InputStreamReader(in, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] temp = new char[4096];

            int readCount;
            // With a non-empty buffer, read blocks until it has data or returns -1 at the end, so
            // the > 0 test stops the loop only at end of data.
            while ((readCount = isr.read(temp, 0, temp.length)) > 0) {
                sb.append(temp, 0, readCount);
            }

            text = sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(isr);
        }

        return text;
    }

    /**
     * Whole-file counterpart of decryptFileToString with the same null and charset rules, but
     * decryption is a single call to CryptoUtils.decryptBytes24.
     */
    public static String decryptMappedFileToString(String absPath, String charset, String key) throws UnsupportedEncodingException {
        byte[] decrypt = decryptMappedFileToBytes(absPath, key);
        if (decrypt == null) {
            return null;
        } else {
            return TextUtils.isEmpty(charset) ? new String(decrypt, Charset.defaultCharset()) : new String(decrypt, charset);
        }
    }

    /**
     * Returns null if the file is missing or cannot be opened or mapped, and also when
     * decryptBytes24 rejects the key or the data.
     */
    private static byte[] decryptMappedFileToBytes(String absPath, String key) {
        File file = new File(absPath);
        if (!file.exists()) {
            return null;
        } else {
            byte[] bytes;
            try {
                FileInputStream fis = new FileInputStream(new File(absPath));
                FileChannel fc = fis.getChannel();
                // Maps the whole file read-only and copies it into a heap array, because
                // decryptBytes24 takes a byte array. The entire file is therefore held in memory
                // at once.
                ByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0L, fc.size());
                bytes = new byte[(int)fc.size()];
                byteBuffer.get(bytes);
                fis.close();
            } catch (Exception e) {
                return null;
            }

            byte[] decrypt = CryptoUtils.decryptBytes24(bytes, key);
            return decrypt;
        }
    }

    /**
     * Returns the file bytes unchanged as text. Unlike the decrypt readers, a missing file throws
     * FileNotFoundException instead of returning null.
     */
    public static String readPlainFileToString(String absPath, String charset) throws IOException {
        return TextUtils.isEmpty(charset) ? new String(readPlainFileBytes(absPath), Charset.defaultCharset()) : new String(readPlainFileBytes(absPath), charset);
    }

    /**
     * Uses the same map-and-copy read as decryptMappedFileToBytes, but I/O errors propagate to the
     * caller.
     */
    private static byte[] readPlainFileBytes(String absPath) throws IOException {
        Logger.warn("FileUtils", "read plain file %s", new Object[]{absPath});
        FileInputStream fis = new FileInputStream(absPath);
        FileChannel fc = fis.getChannel();
        ByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0L, fc.size());
        byte[] bytes = new byte[(int)fc.size()];
        byteBuffer.get(bytes);
        closeQuietly(fis);
        return bytes;
    }

    /**
     * Encrypts in one call to CryptoUtils.encryptBytes24. For the same input and key, the file it
     * writes matches what encryptStringToFile writes.
     */
    public static void writeEncryptedString(String absPath, String content, String charset, String key) throws UnsupportedEncodingException {
        if (!TextUtils.isEmpty(charset)) {
            writeEncryptedBytes(absPath, content.getBytes(charset), key);
        } else {
            writeEncryptedBytes(absPath, content.getBytes(Charset.defaultCharset()), key);
        }
    }

    /**
     * Skips null or empty content. Errors inside the try, such as a failed write, are logged by
     * message only and not thrown.
     */
    private static void writeEncryptedBytes(String absPath, byte[] content, String key) {
        if (content != null && content.length != 0) {
            (new File(absPath)).getParentFile().mkdirs();

            try {
                FileOutputStream fos = new FileOutputStream(absPath);
                byte[] encrypt = CryptoUtils.encryptBytes24(content, key);
                if (encrypt != null) {
                    fos.write(encrypt);
                }

                fos.close();
            } catch (Exception e) {
                Logger.error("FileUtils", e.getMessage());
            }

        }
    }

    /**
     * Writes content unencrypted in the named or default charset; readPlainFileToString reads it
     * back.
     */
    public static void writePlainString(String absPath, String content, String charset) throws IOException {
        if (!TextUtils.isEmpty(charset)) {
            writePlainBytes(absPath, content.getBytes(charset));
        } else {
            writePlainBytes(absPath, content.getBytes(Charset.defaultCharset()));
        }
    }

    /**
     * Writes nothing for empty content or when the parent directory cannot be created. Errors
     * opening or writing the file propagate as IOException.
     */
    private static void writePlainBytes(String absPath, byte[] content) throws IOException {
        if (content != null && content.length != 0) {
            File parentFile = (new File(absPath)).getParentFile();
            if (parentFile == null || parentFile.exists() || parentFile.mkdirs()) {
                FileOutputStream fos = new FileOutputStream(absPath);
                fos.write(content);
                closeQuietly(fos);
                Logger.warn("FileUtils", "write plain file %s", new Object[]{absPath});
            }

        }
    }
}
