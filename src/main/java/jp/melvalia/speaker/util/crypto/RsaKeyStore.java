/*
 * Keeps short text encrypted under an RSA key pair in the Android keystore, one pair per alias.
 * The constructor loads the keystore once and leaves it null on failure; isAvailable reports this,
 * and encrypt, decrypt and decryptFile check it first. encrypt creates the pair for an alias on
 * first use, then writes the UTF-8 text through an RSA/ECB/PKCS1Padding cipher using the
 * certificate's public key. decrypt reads that output back with the private key of the same alias,
 * so it needs a pair that encrypt created. The file variants only open a stream on the given file
 * and hand it on.
 */
package jp.melvalia.speaker.util.crypto;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import jp.melvalia.speaker.util.AppLog;

public class RsaKeyStore {
  private final static String TAG = AppLog.getTag(RsaKeyStore.class);
  private KeyStore keyStore;

  public RsaKeyStore() {
    try {
      // load(null) must run before containsAlias, getCertificate or getKey can be used on this
      // keystore.
      this.keyStore = KeyStore.getInstance("AndroidKeyStore");
      this.keyStore.load(null);
    } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
      AppLog.logThrowable(TAG, e);
      // A null keyStore is how every later method learns that the store cannot be used.
      this.keyStore = null;
    }
  }

  public final boolean isAvailable() {
    return this.keyStore != null;
  }

  /**
   * Returns false if the file cannot be opened for writing, otherwise whatever encrypt returns.
   */
  public final boolean encryptFile(Context context, String alias, String data, File output) {
    if (!isAvailable()) {
      AppLog.logError(TAG, "Is not available");
    }

    try {
      FileOutputStream outputStream = new FileOutputStream(output);
      return encrypt(context, alias, data, outputStream);
    } catch (FileNotFoundException ignore) {
    }

    return false;
  }

  /**
   * Encrypt the data with the public key of the alias, creating the key pair if needed.
   * @return success or not.
   */
  public final boolean encrypt(Context context, String alias, String data, OutputStream outputStream) {
    if (!isAvailable()) {
      AppLog.logError(TAG, "Is not available");
      return false;
    }

    try {
      // A pair is generated only when the alias is absent, so later calls reuse the stored pair
      // and the same alias keeps encrypting with the same public key.
      if (!this.keyStore.containsAlias(alias)) {
        // Create new key if needed
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        // API 23 and up take KeyGenParameterSpec; older versions need the Context-based
        // KeyPairGeneratorSpec instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          //New API since M.
          generator.initialize(
              new KeyGenParameterSpec.Builder(
                  alias,
                  KeyProperties.PURPOSE_DECRYPT)
                  .setCertificateSubject(new X500Principal("CN=nain"))
                  .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                  .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                  .build());
        } else {
          //Legacy API on before M.
          generator.initialize(
              new KeyPairGeneratorSpec.Builder(context)
                  .setAlias(alias)
                  .setStartDate(new Date(0L))
                  .setEndDate(new Date(2461449600000L))
                  .setSerialNumber(BigInteger.valueOf(1))
                  .setSubject(new X500Principal("CN=nain")).build());
        }
        // The returned pair is not kept because the generator stores it in the keystore under the
        // alias, where the next line reads it back.
        generator.generateKeyPair();
      }

      // The public key is taken from the self-signed certificate that was stored together with the
      // pair.
      PublicKey publicKey = this.keyStore.getCertificate(alias).getPublicKey();

      Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      input.init(Cipher.ENCRYPT_MODE, publicKey);
      CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
      cipherOutputStream.write(data.getBytes("UTF-8"));
      // Closing runs the cipher's final step, which emits the RSA block; without it nothing is
      // written. It also closes the caller's stream. PKCS#1 padding caps the input at the key size
      // minus 11 bytes, for example 245 bytes with a 2048-bit key.
      cipherOutputStream.close();

      return true;
    } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException
        | InvalidAlgorithmParameterException | NoSuchPaddingException | IOException
        | InvalidKeyException e) {
      AppLog.logThrowable(TAG, e);
    }

    return false;
  }

  /**
   * Yields null when the store is unavailable or the file cannot be opened.
   */
  public final String decryptFile(String alias, File input) {
    String result = null;

    if (!isAvailable()) {
      AppLog.logError(TAG, "Is not available");
    } else {
      try {
        FileInputStream fileInputStream = new FileInputStream(input);
        result = decrypt(alias, fileInputStream);
      } catch (FileNotFoundException ignore) {
      }
    }

    return result;
  }

  /**
   * Decrypt the data with the private key of the alias.
   * @return the decrypted text, or null on failure.
   */
  public final String decrypt(String alias, InputStream inputStream) {
    if (!isAvailable()) {
      AppLog.logError(TAG, "Is not available");
    } else {
      try {
        // Keystore entries here have no password, hence null.
        PrivateKey key = (PrivateKey) this.keyStore.getKey(alias, null);
        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        output.init(Cipher.DECRYPT_MODE, key);
        // The cipher decrypts while the stream is read; the plaintext is produced once the input
        // ends.
        CipherInputStream cipherInputStream = new CipherInputStream(inputStream, output);
        ArrayList<Integer> list = new ArrayList<>();
        int b;
        // Each decrypted byte is collected as an int from 0 to 255 until read returns -1.
        while ((b = cipherInputStream.read()) != -1) {
          list.add(b);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < list.size(); i++) {
          buffer.write(list.get(i));
        }
        buffer.close();

        // Decoding as UTF-8 mirrors the getBytes("UTF-8") call in encrypt.
        return buffer.toString("UTF-8");
      } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchPaddingException
          | UnrecoverableKeyException | InvalidKeyException | IOException e) {
        AppLog.logThrowable(TAG, e);
      }
    }

    return null;
  }
}
