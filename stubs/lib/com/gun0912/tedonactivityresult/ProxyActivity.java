// Stand-in for TedOnActivityResult com.gun0912.tedonactivityresult.ProxyActivity (unserved): starts an intent for a result and hands the result to a listener.
package com.gun0912.tedonactivityresult;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.gun0912.tedonactivityresult.listener.OnActivityResultListener;

public class ProxyActivity extends Activity {

    private static final String EXTRA_INTENT = "intent";
    private static final String EXTRA_KEY = "listener_key";
    private static final int REQUEST_CODE = 1;
    private static final SparseArray<OnActivityResultListener> listeners = new SparseArray<>();
    private static int nextKey;

    public static void startActivityForResult(Context context, Intent intent, OnActivityResultListener listener) {
        int key;
        synchronized (listeners) {
            key = ++nextKey;
            listeners.put(key, listener);
        }
        Intent proxy = new Intent(context, ProxyActivity.class);
        proxy.putExtra(EXTRA_INTENT, intent);
        proxy.putExtra(EXTRA_KEY, key);
        if (!(context instanceof Activity)) {
            proxy.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(proxy);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent target = getIntent().getParcelableExtra(EXTRA_INTENT);
            if (target == null) {
                deliver(RESULT_CANCELED, null);
                return;
            }
            startActivityForResult(target, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        deliver(resultCode, data);
    }

    private void deliver(int resultCode, Intent data) {
        int key = getIntent().getIntExtra(EXTRA_KEY, 0);
        OnActivityResultListener listener;
        synchronized (listeners) {
            listener = listeners.get(key);
            listeners.remove(key);
        }
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
        }
        finish();
    }
}
