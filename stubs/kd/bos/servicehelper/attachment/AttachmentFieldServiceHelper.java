// Stand-in of the host platform's API (kd.bos.*), not the host: attachments uploaded on a page are temporary until saved; the stand-in keeps the pages saved.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;

public class AttachmentFieldServiceHelper {
    public static final List<String> SAVED_PAGES = new ArrayList<>();

    /**
     * Only records and reports the page; the platform persists the page's temporary attachments.
     */
    public static void saveTempAttachments(String pageId) {
        SAVED_PAGES.add(pageId);
        stub.Host.shown(null, "attachments saved " + pageId);
    }
}
