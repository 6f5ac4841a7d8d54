// Stand-in of the host platform's API (kd.bos.*), not the host: the data-entity type of a plain Java class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new ClassType(type);
    }

    /** A data-entity type backed by a Java class. */
    public static final class ClassType implements IDataEntityType {
        private final Class<?> type;

        ClassType(Class<?> type) {
            this.type = type;
        }

        public Class<?> getJavaType() {
            return type;
        }

        @Override
        public String getName() {
            return type.getSimpleName();
        }
    }
}
