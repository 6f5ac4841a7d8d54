// Stand-in of the host platform's API (kd.bos.*), not the host: a message posted to the page inside an iframe.
package kd.bos.entity;

public class IFrameMessage {
    private String type;
    private String origin;
    private Object content;

    public IFrameMessage() {
    }

    public IFrameMessage(String type, String origin, Object content) {
        this.type = type;
        this.origin = origin;
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return type + " " + origin + " " + content;
    }
}
