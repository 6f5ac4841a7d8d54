// Stand-in of the host platform's API (kd.bos.*), not the host: a message for the parameter form.
package kd.bos.form.plugin.param.dto;

public class AppParamMsgTip {
    public enum MessageType {
        Error, Warning, Success
    }

    private final MessageType messageType;
    private final String message;
    private final String itemKey;
    private final String elementKey;

    public AppParamMsgTip(MessageType messageType, String message, String itemKey, String elementKey) {
        this.messageType = messageType;
        this.message = message;
        this.itemKey = itemKey;
        this.elementKey = elementKey;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getElementKey() {
        return elementKey;
    }
}
