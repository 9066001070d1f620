// Stands in for the tamper-check library's configuration (expected package, signing hashes,
// alert mail, allowed stores, production flag), under the name the app imports it by.
package security;

public class AppEnvironment {
    final String packageName;
    final String[] signingHashes;
    final String watcherMail;
    final String[] supportedStores;
    final boolean production;

    public AppEnvironment(String packageName, String[] signingHashes, String watcherMail, String[] supportedStores, boolean production) {
        this.packageName = packageName;
        this.signingHashes = signingHashes;
        this.watcherMail = watcherMail;
        this.supportedStores = supportedStores;
        this.production = production;
    }
}
