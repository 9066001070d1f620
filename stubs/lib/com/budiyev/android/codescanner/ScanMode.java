// Stand-in for code-scanner (budiyev) com.budiyev.android.codescanner.ScanMode (unserved).
package com.budiyev.android.codescanner;

public enum ScanMode {
    SINGLE
}
