/*
 * Deep-copies an object by Java serialization: the whole object graph is written to a byte buffer
 * and a new graph is read back, so every reachable object must be Serializable.
 */
package kd.ssc.task.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象深拷贝
 */
public class ObjectCloneUtil {

    /**
     * A deep copy of a serializable object made by writing and reading it back; null stays null.
     */
    public static Object cloneObject(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before reading so its buffered bytes reach the byte
            // array.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(obj);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // A non-serializable member raises NotSerializableException, an IOException, which
            // surfaces here as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
