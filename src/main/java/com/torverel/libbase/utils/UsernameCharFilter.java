package com.torverel.libbase.utils;

import android.text.LoginFilter;

/**
 * Lets through only ASCII letters and digits.
 */
public class UsernameCharFilter extends LoginFilter.UsernameFilterGeneric {

    @Override
    public boolean isAllowed(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }
}
