/*
 * Checks whether an entity number has entity metadata by asking MetadataDao for its id; an empty
 * id means there is none.
 */
package kd.ssc.task.formplugin.util;

import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.util.StringUtils;

/**
 * 元数据工具
 */
public class MetadataUtil {

    /**
     * 实体的元数据是否存在（所属应用已部署）
     */
    public static boolean existEntity(String entityNumber) {
        return StringUtils.isNotEmpty(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity));
    }
}
