// Stand-in of the host platform's API (kd.bos.*), not the host: a field column of a report.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    public static final String TYPE_TEXT = "text";
    private String fieldKey;
    private LocaleString caption;
    private String fieldType;

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public String toString() {
        return fieldKey + "(" + caption + ")";
    }
}
