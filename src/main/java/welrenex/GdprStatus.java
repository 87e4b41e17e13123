/*
 * Maps the three consent states to their string codes and back. fromValue scans the constants in
 * order and returns null for an unknown or null code.
 */
package welrenex;

public enum GdprStatus {

    CMPGDPRUnknown("-1"),
    CMPGDPRDisabled("0"),
    CMPGDPREnabled("1");

    private final String value;

    GdprStatus(final String value) {
        this.value = value;
    }

    public static GdprStatus fromValue(final String value) {
        for (int i = 0; i < GdprStatus.values().length; i++) {
            if (GdprStatus.values()[i].value.equals(value)) {
                return values()[i];
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
