/*
 * Manages a secret key entry in a KeyStore for the AbstractKeyStoreKey base. createEntry wraps a
 * byte array of the configured size in a SecretKeyEntry, and createProtection applies the
 * purposes, block mode and padding. loadKeyInfo reads the stored key back through a
 * SecretKeyFactory, checks its purposes, size and algorithm against SecretKeyParams, and returns
 * its KeyInfo. isAvailable uses that info to tell whether the key is inside secure hardware.
 */
package app.detect;

import android.annotation.SuppressLint;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyEntryHandler extends AbstractKeyStoreKey {

    public final SecretKeyParams keyParams;

    /**
     * The params are kept typed here so this class can read key size, purposes, block mode and
     * padding without casting.
     */
    public SecretKeyEntryHandler(SecretKeyParams params, KeyStore keyStore) {
        super(params, keyStore);
        this.keyParams = params;
    }

    @Override
    public boolean isAvailable() throws CodedException {
        // Throws CodedException, rather than returning false, when the key cannot be loaded, its
        // info cannot be read, or it fails checkKeyInfo.
        return loadKeyInfo().isInsideSecureHardware();
    }

    @Override
    public Key toKey(KeyStore.Entry entry) {
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    @Override
    public KeyStore.Entry createEntry(Date startDate) {
        byte[] secretKeyBytes = new byte[keyParams.getKeySize()];
        SecretKey secretKey = new SecretKeySpec(secretKeyBytes, keyParams.getAlias());
        return new KeyStore.SecretKeyEntry(secretKey);
    }

    @SuppressLint("WrongConstant")
    @Override
    public KeyStore.ProtectionParameter createProtection(Date startDate) {
        KeyProtection.Builder builder = new KeyProtection.Builder(keyParams.getPurposes());
        return builder.setBlockModes(keyParams.getBlockMode())
                .setEncryptionPaddings(keyParams.getPadding())
                .setUserAuthenticationRequired(false)
                .setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE)
                .build();
    }

    @Override
    public void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(StringDecoder.decode("FB630AD7D4FE3F33BAF8D334D6D2D85257"));
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.SecretKeyEntry.class;
    }

    public final KeyInfo getKeyInfo(SecretKey secretKey) throws CodedException {
        try {
            // Exceptions map to two error kinds: an unreadable key spec goes to newError, while a
            // missing algorithm, a missing provider or a provider failure goes to newCryptoError.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(secretKey.getAlgorithm(), StringDecoder.decode("FB90FC7C8FDE893EA920657C2800A6"));
            return (KeyInfo) factory.getKeySpec(secretKey, KeyInfo.class);
        } catch (InvalidKeySpecException e) {
            throw super.newError(e);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | ProviderException e) {
            throw super.newCryptoError(e);
        }
    }

    public final void checkKeyInfo(Key key, KeyInfo keyInfo) throws CodedException {
        int purposes = keyInfo.getPurposes();
        // KeyInfo reports bits, while SecretKeyParams holds bytes, as createEntry's array shows. A
        // 256-bit key therefore gives 32, which must equal getKeySize().
        int keySize = keyInfo.getKeySize() / 8;
        String alias = key.getAlgorithm();
        // All three values must match exactly, including the purposes bit mask. Any difference
        // throws code -7779 with no cause, the code that ValidationController checks for.
        if (purposes != keyParams.getPurposes() ||
                keySize != keyParams.getKeySize() ||
                !keyParams.getAlias().equals(alias)) {
            throw new CodedException(-7779, null);
        }
    }

    /**
     * The order matters: getKey must succeed before its info can be read, and the info is returned
     * only after checkKeyInfo passes.
     */
    public KeyInfo loadKeyInfo() throws CodedException {
        SecretKey secretKey = (SecretKey) getKey();
        KeyInfo keyInfo = getKeyInfo(secretKey);
        checkKeyInfo(secretKey, keyInfo);
        return keyInfo;
    }

    public static class SecretKeyParams extends AbstractKeyStoreKey.KeyAliasPair {

        public final String blockMode;
        public final int keySize;
        public final String padding;
        public final int purposes;

        public SecretKeyParams(String alias, int keySize, String label, int purposes, String blockMode, String padding) {
            super(alias, label);
            // Only positive sizes are accepted, so createEntry never builds an empty array.
            if (keySize <= 0) {
                throw new IllegalArgumentException(StringDecoder.decode("D643379FE3D45C6C95E5E23892DBC44F4447D735137D2CA3855F26C546218584D40669"));
            }
            this.keySize = keySize;
            this.purposes = purposes;
            this.blockMode = blockMode;
            this.padding = padding;
        }

        public int getPurposes() {
            return purposes;
        }

        public String getBlockMode() {
            return blockMode;
        }

        public int getKeySize() {
            return keySize;
        }

        public String getPadding() {
            return padding;
        }
    }
}
