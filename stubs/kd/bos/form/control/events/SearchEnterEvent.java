// Stand-in of the host platform's API (kd.bos.*), not the host: text entered in a search box.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    private java.util.List<java.util.Map<String, Object>> searchFields;

    /** A search on chosen fields: each {"fieldName": [fields], "value": [values]}; null when the box was cleared. */
    public SearchEnterEvent(Object source, String text, java.util.List<java.util.Map<String, Object>> searchFields) {
        this(source, text);
        this.searchFields = searchFields;
    }

    public java.util.List<java.util.Map<String, Object>> getSearchFields() {
        return searchFields;
    }

    public String getText() {
        return text;
    }
}
