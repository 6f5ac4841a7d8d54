/*
 * Holds the default text, resource id and resource project of one enum label, and passes all three
 * to ResManager.loadKDString whenever the text is requested. One immutable bridge per enum
 * constant therefore serves every language.
 */
package kd.ssc.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 多语言枚举桥：枚举的显示文本按当前语言取出
 */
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
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
