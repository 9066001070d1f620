package app.detect;

/**
 * Configuration values used by the detection modules.
 */
public interface SecurityConfig {
    AppInfoHolder getHashConfig();

    EventLog getPolicy();

    String getKeyAlias();

    String getSignature();

    String getServerUrl();

    String getToken();

    TextSource getReporter();
}
