package com.github.melrevia.util;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Strips markup that can run script from text.
 */
public final class XssUtils {

    /**
     * Script and style elements, removed with their content.
     */
    private static final Pattern SCRIPT_OR_STYLE = Pattern.compile("<(script|style)\\b[^>]*>.*?(</\\1\\s*>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Any other start, end or empty tag, comment or declaration; a tag left open at the end counts too.
     */
    private static final Pattern TAG = Pattern.compile("<(/?[a-zA-Z]|!)[^>]*(>|$)");

    private static final Pattern SCRIPT_URL = Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE);

    private static final Pattern EVENT_HANDLER = Pattern.compile("\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE);

    private XssUtils() {
    }

    /**
     * Null stays null and text without markup comes back unchanged; the text between other tags
     * stays.
     */
    public static String strip(String value) {
        if (Objects.isNull(value)) {
            return null;
        }
        String result = SCRIPT_OR_STYLE.matcher(value).replaceAll("");
        result = TAG.matcher(result).replaceAll("");
        result = SCRIPT_URL.matcher(result).replaceAll("");
        return EVENT_HANDLER.matcher(result).replaceAll("");
    }
}
