// Stand-in for TedOnActivityResult com.gun0912.tedonactivityresult.listener.OnActivityResultListener (unserved).
package com.gun0912.tedonactivityresult.listener;

import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(int resultCode, Intent data);
}
