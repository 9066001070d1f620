package com.zenvinix.mobile.custom;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only if the field stays a size: at most six whole digits, then optionally a
 * point and at most two decimals ("1250", "1250.5" yes; "1234567" and "12.345" no).
 */
public class SizeInputFilter implements InputFilter {

    private static final Pattern SIZE = Pattern.compile("\\d{0,6}(\\.\\d{0,2})?");

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return SIZE.matcher(result).matches() ? null : "";
    }
}
