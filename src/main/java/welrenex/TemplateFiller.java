/*
 * Fills ${name} placeholders in a string from a value map; names may not contain whitespace, and
 * null or empty input comes back unchanged.
 */
package welrenex;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateFiller {
    private static final Logger log = LoggerFactory.getLogger(TemplateFiller.class);
    public static String fillTemplate(String url, Map<String, String> values) {
        if (url == null) {
            return url;
        }
        if (url.equals("")) {
            return url;
        }
        // Names are collected first as a set, so each distinct name is replaced once at all its
        // occurrences: "a=${x}&b=${x}" with x=1 gives "a=1&b=1".
        Set<String> toFill = new HashSet<>();
        Pattern p = Pattern.compile("\\$\\{[\\S]*?\\}");
        Matcher m = p.matcher(url);
        while (m.find()) {
            String needle = url.substring(m.start() + 2, m.end() - 1);
            toFill.add(needle);
        }
        for (String needle : toFill) {
            String fullNeedle = "\\$\\{" + needle + "\\}";
            String value = values.get(needle);
            // A name with no value is logged and its placeholder left in the text.
            if (value == null ) {
                log.error("COULDN'T REPLACE FOR " + fullNeedle + " Because it was null");
                continue;
            }
            // quoteReplacement keeps $ and \ in values literal.
            url = url.replaceAll(fullNeedle,Matcher.quoteReplacement(value));
        }
        return url;
    }
}
