// Stand-in for code-scanner (budiyev) com.budiyev.android.codescanner.DecodeCallback (unserved).
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
