// Stand-in of the host platform's API (kd.bos.*), not the host: the day types of a working plan's
// special dates, by their numeric code.
package kd.bos.i18n.api.enums;

public enum DateType {
    WORKING(1),
    REST_DAY(2),
    HALF_WORKING(3);

    private final int code;

    DateType(int code) {
        this.code = code;
    }

    /** The type with this code, or null. */
    public static DateType getByCode(int code) {
        for (DateType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }
}
