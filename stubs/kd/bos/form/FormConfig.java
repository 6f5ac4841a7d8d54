// Stand-in of the host platform's API (kd.bos.*), not the host: a form's configuration.
package kd.bos.form;

public class FormConfig {
    private final String formId;
    private final String entityTypeId;

    public FormConfig(String formId, String entityTypeId) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
