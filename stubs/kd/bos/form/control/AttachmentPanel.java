// Stand-in of the host platform's API (kd.bos.*), not the host: an attachment panel; its files (name,
// url) are those the user uploaded on the page (the page cache "<key>.attachments" JSON list).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class AttachmentPanel extends Control {
    /** Shows the given files in the panel. */
    public void bindData(List<Map<String, Object>> data) {
        view.log("attachments " + key + " " + data);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        String json = view.getPageCache().get(key + ".attachments");
        List<Map<String, Object>> data = new ArrayList<>();
        if (json != null) {
            for (Object o : JSON.parseArray(json)) {
                data.add((Map<String, Object>) o);
            }
        }
        return data;
    }
}
