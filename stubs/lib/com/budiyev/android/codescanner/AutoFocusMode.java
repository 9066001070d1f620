// Stand-in for code-scanner (budiyev) com.budiyev.android.codescanner.AutoFocusMode (unserved).
package com.budiyev.android.codescanner;

public enum AutoFocusMode {
    SAFE
}
