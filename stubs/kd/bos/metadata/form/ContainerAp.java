// Stand-in of the host platform's API (kd.bos.*), not the host: the design-time metadata of a container; createControl
// gives the control properties the client is sent.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContainerAp<T> {
    private String key;
    private String visible;

    public void setKey(String key) {
        this.key = key;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("vi", visible);
        return control;
    }
}
