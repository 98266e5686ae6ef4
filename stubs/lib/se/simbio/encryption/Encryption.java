/*
 * Stand-in for se.simbio.encryption (not served by any registry here), written for this project:
 * AES/CBC with a PBKDF2 key from the given key and salt, Base64 text in and out.
 */
package se.simbio.encryption;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 256;

    private final SecretKeySpec mKey;
    private final byte[] mIv;

    private Encryption(SecretKeySpec key, byte[] iv) {
        mKey = key;
        mIv = iv;
    }

    /**
     * The library's getDefault uses one iteration, a 128-bit key and Base64.DEFAULT. This stub
     * uses 1000 iterations, 256 bits and NO_WRAP, so text encrypted by one does not decrypt in the
     * other.
     */
    public static Encryption getDefault(String key, String salt, byte[] iv) {
        try {
            KeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes("UTF-8"), ITERATIONS, KEY_BITS);
            byte[] secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return new Encryption(new SecretKeySpec(secret, "AES"), iv);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encrypt(String data) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public String decrypt(String data) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.NO_WRAP)), "UTF-8");
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, mKey, new IvParameterSpec(mIv));
        return cipher;
    }
}
