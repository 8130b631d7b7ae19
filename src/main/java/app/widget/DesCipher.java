/*
 * Builds a DES key and IV from a numeric seed and decrypts DES/CBC/PKCS5Padding data into a UTF-8
 * string. The same seed always yields the same key and IV, because they come from java.util.Random
 * seeded with it. Each decrypt call re-initialises the cipher, so the IV starts fresh for every
 * message.
 */
package app.widget;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

    private SecretKeySpec keySpec;
    private IvParameterSpec ivSpec;

    private Cipher cipher;
    private Cipher spareCipher;

    public DesCipher(long seed) {
        // Key and IV are derived deterministically from the seed
        Random random = new Random(seed);
        // The key is drawn before the IV from the same Random stream, so swapping these calls
        // would change both values for a given seed.
        byte[] key = new byte[8];
        byte[] salt = new byte[8];
        random.nextBytes(key);
        random.nextBytes(salt);

        init(key, salt);
    }

    private String toUtf8(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "utf8");
    }

    /**
     * If any step throws, the stack trace is printed and the fields not yet assigned stay null.
     */
    private void init(byte[] key, byte[] salt) {
        ivSpec = new IvParameterSpec(salt);
        try {
            DESKeySpec desKeySpec = new DESKeySpec(key);
            keySpec = new SecretKeySpec(desKeySpec.getKey(), "DES");
            cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            spareCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
        }
    }

    public String decrypt(byte[] bytes) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Re-initialising here resets the CBC chain, so each byte array is decrypted as a separate
        // message; the padding is stripped before the bytes are decoded as UTF-8.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return toUtf8(cipher.doFinal(bytes));
    }

}
