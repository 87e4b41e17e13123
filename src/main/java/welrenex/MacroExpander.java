/*
 * Replaces time macros in tracking strings with current values: wall-clock time, playback position
 * from a time source, a start time and the time elapsed since it. The macro text for each is read
 * from the params once, at construction. markStart records the start; expand uses it if set, or
 * else treats now as the start.
 */
package welrenex;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MacroExpander {
    private static final Logger log = LoggerFactory.getLogger(MacroExpander.class);
    private final String unixTimeMacro;
    private final String playbackTimeMsMacro;
    private final String playbackTimeSMacro;
    private final String startTimeSMacro;
    private final String timeSinceStartMsMacro;
    private final String timeSinceStartSMacro;
    private final ConfigProvider<Long> timeSource;
    private final String startTimeMsMacro;
    /**
     * 0 means markStart has not run.
     */
    private long startTimeMs = 0;

    /**
     * Each macro text is later passed to replaceAll as a regular expression, so characters such as
     * . or $ in it act as regex syntax.
     */
    public MacroExpander(Map<String, String> params, ConfigProvider<Long> timeSource) {
        this.timeSource = timeSource;
        // a macro missing from the params falls back to a pattern that never occurs in a template
        if(!StringUtils.isEmpty(params.get("UNIX_TIME_MS_PLACEHOLDER"))) {
            unixTimeMacro = params.get("UNIX_TIME_MS_PLACEHOLDER");
        } else {
            unixTimeMacro = "aksaldsdaskmdlasdmslkdmalkmdslaksmlUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERamslksamdlasmd";
        }
        if(!StringUtils.isEmpty(params.get("PLAYBACK_TIME_MS_PLACEHOLDER"))) {
            playbackTimeMsMacro = params.get("PLAYBACK_TIME_MS_PLACEHOLDER");
        } else {
            playbackTimeMsMacro = "aksaldsdaskmdlasdmslkdmalkmdslaksmlUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERamslksamdlasmd";
        }
        if(!StringUtils.isEmpty(params.get("PLAYBACK_TIME_S_PLACEHOLDER"))) {
            playbackTimeSMacro = params.get("PLAYBACK_TIME_S_PLACEHOLDER");
        } else {
            playbackTimeSMacro = "aksaldsdaskmdlasdmslkdmalkmdslaksmlUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERamslksamdlasmd";
        }
        if(!StringUtils.isEmpty(params.get("START_TIME_MS_PLACEHOLDER"))) {
            startTimeMsMacro = params.get("START_TIME_MS_PLACEHOLDER");
        } else {
            startTimeMsMacro = "aksaldsdaskmdlasdmslkdmalkmdslaksmlUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERamslksamdlasmd";
        }
        if(!StringUtils.isEmpty(params.get("START_TIME_S_PLACEHOLDER"))) {
            startTimeSMacro = params.get("START_TIME_S_PLACEHOLDER");
        } else {
            startTimeSMacro = "aksaldsdaskmdlasdmslkdmalkmdslaksmlUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERamslksamdlasmd";
        }
        if(!StringUtils.isEmpty(params.get("TIME_SINCE_START_MS_PLACEHOLDER"))) {
            timeSinceStartMsMacro = params.get("TIME_SINCE_START_MS_PLACEHOLDER");
        } else {
            timeSinceStartMsMacro = "aksaldsdaskmdlasdmslkdmalkmdslaksmlUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERamslksamdlasmd";
        }
        if(!StringUtils.isEmpty(params.get("TIME_SINCE_START_S_PLACEHOLDER"))) {
            timeSinceStartSMacro = params.get("TIME_SINCE_START_S_PLACEHOLDER");
        } else {
            timeSinceStartSMacro = "aksaldsdaskmdlasdmslkdmalkmdslaksmlUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERUNDEFINED_PLACEHOLDERamslksamdlasmd";
        }

    }

    public void markStart() {
        startTimeMs = System.currentTimeMillis();;
    }
    /**
     * Null comes back as is. Wall-clock time is read afresh for each replacement, so values in one
     * string can differ slightly.
     */
    public String expand(String toExpand) {
        if (toExpand == null) {
            return toExpand;
        }
        String toReturn = toExpand.replaceAll(unixTimeMacro, String.valueOf(System.currentTimeMillis()));
        try {
            // Seconds are truncated, so 12999 ms gives 12. If the time source throws AdException,
            // both playback macros stay unexpanded and the other replacements still run.
            long playbackTimeMs = timeSource.get();
            toReturn = toReturn.replaceAll(playbackTimeMsMacro, String.valueOf(playbackTimeMs));
            toReturn = toReturn.replaceAll(playbackTimeSMacro, String.valueOf(playbackTimeMs / 1000));
        } catch (AdException e) {
            log.error("ERROR", e);
        }
        // After markStart at 5000 ms, a call at 12500 ms gives a start of 5000 ms and 5 s, and an
        // elapsed time of 7500 ms and 7 s. Without markStart the start macros get now and the
        // elapsed ones 0.
        if(startTimeMs != 0) {
            toReturn = toReturn.replaceAll(startTimeSMacro, String.valueOf(startTimeMs / 1000)).replaceAll(startTimeMsMacro, String.valueOf(startTimeMs)).replaceAll(timeSinceStartMsMacro, String.valueOf(System.currentTimeMillis() - startTimeMs)).replaceAll(timeSinceStartSMacro, String.valueOf((System.currentTimeMillis() - startTimeMs) / 1000));
        }
        else {
            toReturn = toReturn.replaceAll(startTimeSMacro, String.valueOf(System.currentTimeMillis() / 1000)).replaceAll(startTimeMsMacro, String.valueOf(System.currentTimeMillis())).replaceAll(timeSinceStartMsMacro, String.valueOf(0)).replaceAll(timeSinceStartSMacro, String.valueOf(0));
        }
        return toReturn;
    }

    /**
     * Results go into a HashSet, so strings that expand to the same text collapse into one and
     * input order is lost.
     */
    public Collection<String> expandAll(Collection<String> toExpand) {
        Set<String> toReturn = new HashSet<>();
        for (String temp : toExpand) {
            toReturn.add(expand(temp));
        }
        return toReturn;
    }
}
