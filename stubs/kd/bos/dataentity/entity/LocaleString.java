// Stand-in of the host platform's API (kd.bos.*), not the host: multi-language text kept in one language.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
    private String text;

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    public void setLocaleValue(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text == null ? "" : text;
    }

    /** The text by language: the stand-in keeps one language. */
    @Override
    public java.util.Set<java.util.Map.Entry<String, String>> entrySet() {
        return java.util.Collections.singletonMap(kd.bos.context.RequestContext.get().getLang().toString(), text).entrySet();
    }
}
