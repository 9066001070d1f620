// Stands in for the start-up SDK initialiser the Application calls after the push SDK; it has
// nothing to set up on this host.
package startup;

import android.content.Context;

public class Bootstrap {
    public static void init(Context context) {
    }
}
