/*
 * Restricts login input to characters that each, on their own, fully match the supplied regex,
 * compiling the pattern again for every character checked.
 */
package com.torverel.libbase.utils;

import android.text.LoginFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternLoginFilter extends LoginFilter.UsernameFilterGMail {

    private String pattern;
    public PatternLoginFilter(String pattern) {

        this.pattern = pattern;

    }

    @Override
    public boolean isAllowed(char c) {

        Pattern mPattern = Pattern.compile(pattern);
        Matcher matcher = mPattern.matcher(String.valueOf(c));
        return matcher.matches();
    }
}
