// Stand-in of the host platform's API (kd.bos.*), not the host: multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    java.util.Set<java.util.Map.Entry<String, String>> entrySet();
}
