/*
 * Looks up Android string resources through a static context and fills their placeholders. One
 * argument replaces the first "%@", two arguments fill numbered "%1@" and "%2@" markers, and any
 * other count returns the string unfilled. setAppContext must be called before any lookup, because
 * every lookup reads appContext.
 */
package com.elmelin.util.resources;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过资源ID填充字符串
 *
 */
public class ResourceStrings {

    public static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * The choice depends only on the argument count. With no arguments, or three or more, no
     * placeholder is filled.
     */
    public static String getFormattedById(int formatId, Object... arguments) {
        switch (arguments.length) {
            case 1:
                return replacePlaceholder(getStringById(formatId), arguments);
            case 2:
                return replaceNumberedPlaceholder(getStringById(formatId), arguments);
        }

        return getStringById(formatId);
    }

    private static String replacePlaceholder(String format, Object... arguments) {

        if (arguments != null && arguments.length >= 1) {

            Pattern pattern = Pattern.compile("(%@)");
            Matcher matcher = pattern.matcher(format);

            if (matcher.find()) {
                // quoteReplacement keeps any "$" or "\" in the argument literal. A null argument
                // throws on toString.
                return matcher.replaceFirst(Matcher.quoteReplacement(arguments[0].toString()));
            }
        }

        return format;
    }

    public static String getStringById(int id) {
        return appContext.getString(id);
    }

    public static String getStringByName(String name) {
        // getIdentifier returns 0 when no string resource has that name, and then the name itself
        // is returned.
        int id = appContext.getResources().getIdentifier(name, "string", appContext.getPackageName());

        if (id != 0) {
            try {
                return appContext.getString(id);
            } catch (Exception exp) {
                return name;
            }
        }

        return name;
    }

    // Replaces "%1@", "%2@", ... with the argument at that 1-based position
    private static String replaceNumberedPlaceholder(String format, Object... arguments) {
        Pattern pattern = Pattern.compile("(%\\d@)");
        Matcher matcher = pattern.matcher(format);

        if (matcher.find()) {

            // The marker's digits minus one give the array index, so "%2@" maps to index 1. \d
            // matches a single digit, so only %1@ to %9@ are recognised.
            int position = Integer.valueOf(Pattern.compile("[^0-9]").matcher(matcher.group()).replaceAll("").trim()) - 1;

            // A placeholder with no matching argument is kept as is and the rest is filled.
            if (position < 0 || position >= arguments.length) {
                // Only the tail after the kept marker is searched again, so the recursion ends.
                // For example, with two arguments "%3@ %1@" keeps "%3@" and fills "%1@".
                return format.substring(0, matcher.end())
                        + replaceNumberedPlaceholder(format.substring(matcher.end()), arguments);
            }

            for (int i = 0; i < arguments.length; i++) {
                if (position == i) {
                    format = matcher.replaceFirst(Matcher.quoteReplacement(arguments[i].toString()));
                }
            }

            // Searching the whole updated string again fills every marker, including repeats of
            // the same number.
            return replaceNumberedPlaceholder(format, arguments);
        }

        return format;
    }
}
