// Plain stand-in for the Open Measurement SDK (com.iab.omid.library.iqzone), written for this project: only what the project's code uses.
package com.iab.omid.library.iqzone;

import java.util.Locale;

public final class ScriptInjector {

    private ScriptInjector() {
    }

    /**
     * Returns the html with the script put in as an inline script element: right after the
     * opening head tag, else right after the opening html tag, else in front of everything. A null
     * script leaves the html as it is.
     */
    public static String injectScriptContentIntoHtml(String scriptContent, String html) {
        if (scriptContent == null) {
            return html;
        }
        String page = html == null ? "" : html;
        String element = "<script type=\"text/javascript\">" + scriptContent + "</script>";
        int at = endOfOpeningTag(page, "head");
        if (at < 0) {
            at = endOfOpeningTag(page, "html");
        }
        if (at < 0) {
            at = 0;
        }
        return page.substring(0, at) + element + page.substring(at);
    }

    /**
     * Index just past the first opening tag with that name, or -1.
     */
    private static int endOfOpeningTag(String page, String name) {
        String lower = page.toLowerCase(Locale.US);
        int from = 0;
        while (true) {
            int start = lower.indexOf("<" + name, from);
            if (start < 0) {
                return -1;
            }
            int after = start + name.length() + 1;
            if (after < lower.length()) {
                char c = lower.charAt(after);
                if (c == '>' || Character.isWhitespace(c)) {
                    int end = lower.indexOf('>', after);
                    return end < 0 ? -1 : end + 1;
                }
            }
            from = after;
        }
    }
}
