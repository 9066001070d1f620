// Stand-in for RNCryptorNative (tgio) tgio.rncryptor.RNCryptorNative (unserved): RNCryptor v3 password format, handed on to JNCryptor (org.cryptonode.jncryptor).
package tgio.rncryptor;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class RNCryptorNative {

    /** Base64 of the RNCryptor v3 message (AES-256-CBC, PBKDF2-SHA1 10000 rounds, HMAC-SHA256). */
    public String encrypt(String raw, String password) {
        try {
            byte[] message = new AES256JNCryptor().encryptData(raw.getBytes(StandardCharsets.UTF_8), password.toCharArray());
            return Base64.getEncoder().encodeToString(message);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a Base64 RNCryptor v3 message; empty when it does not decrypt with the password. */
    public String decrypt(String encrypted, String password) {
        try {
            byte[] message = Base64.getMimeDecoder().decode(encrypted);
            return new String(new AES256JNCryptor().decryptData(message, password.toCharArray()), StandardCharsets.UTF_8);
        } catch (CryptorException | IllegalArgumentException e) {
            return "";
        }
    }
}
