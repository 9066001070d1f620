package crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.identity.Config;

import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;

/**
 * Stands in for the JustPay identity SDK's payload cipher (crypto CryptoHelper): AES-CBC with a
 * per-request key; a request carries that key wrapped with the key_encipher certificate's RSA key,
 * as "wrappedKey:ivAndCipherText" (Base64 parts).
 */
public class CryptoHelper {
    private static final String AES = "AES/CBC/PKCS5Padding";
    private static CryptoHelper instance;

    public static CryptoHelper getInstance() {
        if (instance == null) {
            instance = new CryptoHelper();
        }
        return instance;
    }

    public SecretKey generateSecretKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    public String encrypt(SecretKey secretKey, String plainText) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(cipherText, 0, payload, iv.length, cipherText.length);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, Config.keyEncipher.getPublicKey());
        return Base64.toBase64String(rsa.doFinal(secretKey.getEncoded())) + ":" + Base64.toBase64String(payload);
    }

    public byte[] decrypt(byte[] secretKey, byte[] ivAndCipherText) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, "AES"), new IvParameterSpec(Arrays.copyOfRange(ivAndCipherText, 0, 16)));
        return cipher.doFinal(ivAndCipherText, 16, ivAndCipherText.length - 16);
    }

    public JSONObject decryptJson(String data, byte[] secretKey) throws Exception {
        return new JSONObject(new String(decrypt(secretKey, Base64.decode(data)), StandardCharsets.UTF_8));
    }
}
