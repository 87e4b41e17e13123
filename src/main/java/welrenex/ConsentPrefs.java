/*
 * Stores two consent values as strings in the app's default shared preferences: the consent
 * string, and the GDPR-subject status, which is saved as its getValue text and turned back into a
 * GdprStatus by fromValue.
 */
package welrenex;

import android.content.Context;
import android.preference.PreferenceManager;

public class ConsentPrefs {

    /**
     * Returns an empty string when nothing was stored.
     */
    public static java.lang.String getConsentString(final Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("IABConsent_ConsentString", "");
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after this call sees the new string.
     */
    public static void setConsentString(final Context context, final java.lang.String consentString) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("IABConsent_ConsentString", consentString)
                .apply();
    }

    /**
     * An unset key reads as the CMPGDPRUnknown value, so an app that never stored a status gets
     * that status back.
     */
    public static GdprStatus getSubjectToGdpr(final Context context) {
        return GdprStatus.fromValue(PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("IABConsent_SubjectToGDPR", GdprStatus.CMPGDPRUnknown.getValue()));
    }

    public static void setSubjectToGdpr(final Context context, final GdprStatus subjectToGdpr) {
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("IABConsent_SubjectToGDPR", subjectToGdpr.getValue())
                .apply();
    }
}
