// Stand-in of the host platform's API (kd.bos.*), not the host: reads a serialized data entity (JSON) back
// into an object of the given class-backed type.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DataEntitySerializer {
    public static Object deSerializerFromString(String text, IDataEntityType type) {
        return JSON.parseObject(text, ((OrmUtils.ClassType) type).getJavaType());
    }
}
