// Stand-in for Talsec Security Community com.aheaditec.talsec_security.security.Natives (unserved): answers as a device without threats.
package com.aheaditec.talsec_security.security;

import android.content.Context;
import android.util.Pair;

import java.security.cert.X509Certificate;

public final class Natives {

    public static final Natives INSTANCE = new Natives();

    private Natives() {
    }

    public boolean isCompromised() {
        return false;
    }

    public boolean isDebugged() {
        return false;
    }

    public boolean isEmulated() {
        return false;
    }

    /** The checks below keep the SDK's own (obfuscated) names; each answers null: nothing found. */
    public String d(Context context, String[] values) {
        return null;
    }

    public String e(Context context, String[] values) {
        return null;
    }

    public Pair<String, X509Certificate> a(Context context, String[] values) {
        return null;
    }
}
