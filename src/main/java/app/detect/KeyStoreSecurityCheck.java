/*
 * AliasEntryCheck that treats the stored key as available only when its KeyInfo reports one of
 * three secure security levels. Whether the key exists is left to the base class's checkExists.
 */
package app.detect;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

public class KeyStoreSecurityCheck extends AliasEntryCheck {

    public KeyStoreSecurityCheck(
            SecretKeyEntryHandler.SecretKeyParams params,
            KeyStore keyStore) {
        super(params, keyStore);
    }

    @Override
    public boolean isAvailable() throws CodedException {
        KeyInfo mKeyInfo = super.loadKeyInfo();
        int mSecurityLevel = mKeyInfo.getSecurityLevel();
        // Every other level, including software and unknown, gives false.
        return mSecurityLevel == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE
                || mSecurityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                || mSecurityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX;
    }

    @Override
    public boolean exists() throws CodedException {
        return checkExists();
    }
}
