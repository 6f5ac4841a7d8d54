// Stand-in of the host platform's API (kd.bos.*), not the host: the field a filter row compares; a field
// of an entry is written "entry.field".
package kd.bos.entity.filter;

public class FilterField {
    private final String fullFieldName;
    private final String entityKey;
    private final String fieldName;

    public FilterField(String fullFieldName, String entityKey, String fieldName) {
        this.fullFieldName = fullFieldName;
        this.entityKey = entityKey;
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    /** The entry the field belongs to, or "" for a header field. */
    public String getEntityKey() {
        return entityKey;
    }

    public String getFieldName() {
        return fieldName;
    }
}
