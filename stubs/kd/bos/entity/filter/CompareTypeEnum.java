// Stand-in of the host platform's API (kd.bos.*), not the host: the compare types of a filter field (the id is what a
// filter value holds).
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    /**
     * Only this constant exists here; the platform's enum has many compare types.
     */
    THISMONTH("63");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
