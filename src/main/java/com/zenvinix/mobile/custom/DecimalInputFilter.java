package com.zenvinix.mobile.custom;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only if the field stays a decimal number: digits, at most one point and at
 * most two digits after it ("12.50" yes, "1.2.3" and "1.234" no).
 */
public class DecimalInputFilter implements InputFilter {

    private static final Pattern DECIMAL = Pattern.compile("\\d*(\\.\\d{0,2})?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return DECIMAL.matcher(result).matches() ? null : "";
    }
}
