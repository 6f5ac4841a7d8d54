// Stand-in of the host platform's API (kd.bos.*), not the host: the server's address (a fixed local
// address stands for the deployment's).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return "http://localhost:8080/ierp";
    }

    public static String getAttachmentFullUrl(String url) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + url;
    }

    public static String getAttachmentPreviewUrl(String url) {
        return getDomainContextUrl() + "/attachment/preview.do?path=" + url;
    }
}
