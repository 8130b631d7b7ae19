/*
 * Holds three fixed byte arrays and turns each one into a string on request, using one DesCipher
 * built from a fixed long value. Every getter decrypts again on each call without caching the
 * result. Any encoding, key, parameter, padding or block-size failure from the cipher passes
 * straight to the caller.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import app.widget.DesCipher;

public class SecretStrings {
    /**
     * Static and created once when the class loads; it is shared by every instance and getter.
     */
    private static final DesCipher decryptor = new DesCipher(2014L);

    /**
     * Each of the three arrays is 32 bytes long.
     */
    private static final byte[] firstData = {26,24,93,82,-67,70,101,-39,53,68,-12,-46,-15,99,-107,34,-87,-19,-110,-45,113,124,-73,-114,104,53,-62,-34,3,-102,-37,48};
    private static final byte[] secondData = {-21,-89,50,106,81,53,-123,126,86,70,107,-14,-65,-38,-61,74,-32,-80,-13,38,-59,6,-76,76,-31,-81,-19,-56,27,-106,7,-34};
    private static final byte[] thirdData = {-16,5,17,4,5,127,88,16,127,18,63,-47,13,85,34,-72,40,106,-71,22,127,66,80,-15,-116,94,-20,-58,70,-37,-22,123};

    public String getFirstString() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Reads thirdData. The getter names and array names run in opposite order, so
        // getThirdString reads firstData, while getSecondString is the only one whose name matches
        // its array.
        return decryptor.decrypt(thirdData);
    }

    public String getSecondString() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return decryptor.decrypt(secondData);
    }

    public String getThirdString() throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        return decryptor.decrypt(firstData);
    }
}
