// Stand-in of the host's form metadata, not the host: which control class a key on a form is, read
// from controls.properties ("form.key=class" or "key=class"); any other key is a plain Control.
package stub;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.form.control.Control;

public final class Controls {
    private static Properties types;
    static final Map<String, String> OVERRIDES = new HashMap<>();

    private Controls() {
    }

    public static Control create(String formId, String key) {
        if (types == null) {
            types = new Properties();
            String text = Store.resource("controls.properties");
            if (text != null) {
                try {
                    types.load(new java.io.StringReader(text));
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        String cls = OVERRIDES.get(key);
        if (cls == null) {
            cls = types.getProperty(formId + "." + key, types.getProperty(key));
        }
        if (cls == null) {
            return new Control();
        }
        try {
            return (Control) Class.forName(cls.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control class " + cls + " for " + key, e);
        }
    }
}
