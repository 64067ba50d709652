/*
 * Stores values in files under the no-backup directory whose names are hashed from a random salt
 * and a key, so key names do not appear on disk. getFile lazily creates the encrypted salt file,
 * reads it back and derives the file name. save checks the RSA key store, resolves the file
 * through getFile, creates it empty if needed, and lets the key store encrypt the value into it.
 */
package jp.melvalia.speaker.secure;

import android.content.Context;
import android.util.Log;

import org.apache.commons.lang3.RandomStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.crypto.RsaKeyStore;

public final class SaltedKeyStore {
    private final static String TAG = AppLog.getTag(SaltedKeyStore.class);

    public RsaKeyStore keyStore = new RsaKeyStore();
    private static File getSaltFile(Context context) {
        return new File(context.getNoBackupFilesDir(), "lms");
    }

    private static void createSaltFile(File file) throws IOException {
        if (!file.createNewFile()) {
            AppLog.println(TAG, Log.WARN, null, new Object[]{"createNewFile() error"});
        }
    }

    // The salt is created on first use and stored encrypted; the file name is
    // derived from the salt and the given name with SHA-256.
    public File getFile(Context context, String name) throws IOException, NoSuchAlgorithmException {
        File dir = context.getNoBackupFilesDir();
        StringBuilder sb = new StringBuilder();

        {
            File saltFile = getSaltFile(context);
            if (!saltFile.exists()) {
                createSaltFile(saltFile);
                // The salt is 64 random letters and digits.
                String value = RandomStringUtils.randomAlphanumeric(64);
                keyStore.encrypt(context, "salt", value, new FileOutputStream(saltFile));
            }
        }

        {
            // The salt is read back even right after creation, so both paths use the decrypted
            // salt the same way.
            File saltFile = getSaltFile(context);
            String salt = keyStore.decrypt("salt", new FileInputStream(saltFile));
            sb.append(salt);
        }

        sb.append(name);

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(sb.toString().getBytes("UTF-8"));
        // SHA-256 gives 32 bytes, which are hex-encoded into a 64-character lowercase name.
        String newName = String.valueOf(org.apache.commons.codec.binary.Hex.encodeHex(bytes));

        return new File(dir, newName);
    }

    public boolean save(Context context, String key, String value) {
        // Returns false before any file is touched when the key store reports it is unavailable.
        if (!keyStore.isAvailable()) {
            AppLog.logError(TAG, "KeyStoreHelper is not available");
            return false;
        }

        File saveFile;
        try {
            saveFile = getFile(context, key);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }

        // Ensures an empty file exists before encryptFile writes to it.
        if (!saveFile.exists()) {
            try {
                createSaltFile(saveFile);
            } catch (IOException e) {
                return false;
            }
        }

        return keyStore.encryptFile(context, key, value, saveFile);
    }
}
