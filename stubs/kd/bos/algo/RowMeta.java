// Stand-in of the host platform's API (kd.bos.*), not the host: the field names of a DataSet.
package kd.bos.algo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RowMeta {
    private final String[] names;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(List<String> names) {
        this.names = names.toArray(new String[0]);
        for (int i = 0; i < this.names.length; i++) {
            index.putIfAbsent(this.names[i].toLowerCase(), i);
        }
    }

    public RowMeta(Field[] fields) {
        this(fieldNames(fields));
    }

    private static List<String> fieldNames(Field[] fields) {
        List<String> names = new java.util.ArrayList<>();
        for (Field f : fields) {
            names.add(f.getName());
        }
        return names;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public boolean hasField(String name) {
        return index.containsKey(name.toLowerCase());
    }

    public int getFieldIndex(String name) {
        Integer i = index.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("DataSet has no field " + name + " among " + java.util.Arrays.toString(names));
        }
        return i;
    }
}
