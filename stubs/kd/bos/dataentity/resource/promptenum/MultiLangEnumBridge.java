// Stand-in of the host platform's API (kd.bos.*), not the host: a text with its resource id, shown in the current language (the stand-in keeps the given text).
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
    /** The text in the current language. */
    public String getDescription() {
        return loadKDString();
    }
}
