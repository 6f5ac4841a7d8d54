// Stand-in of the host platform's API (kd.bos.*), not the host: an extension point's proxy. A call runs on
// the extension plugins registered for the point (PLUGINS), or on the default service given at create.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class PluginProxy<T> {
    private final T defaultService;
    private final String extPoint;

    private PluginProxy(T defaultService, String extPoint) {
        this.defaultService = defaultService;
        this.extPoint = extPoint;
    }

    public static <T> PluginProxy<T> create(T defaultService, Class<T> type, String extPoint) {
        return new PluginProxy<>(defaultService, extPoint);
    }

    /** Extension plugins registered for an extension point (tests and scenarios register them). */
    public static final java.util.Map<String, List<Object>> PLUGINS = new java.util.HashMap<>();

    /** The results of the registered extension plugins of the point (none registered: none). */
    @SuppressWarnings("unchecked")
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (Object p : PLUGINS.getOrDefault(extPoint, new ArrayList<>())) {
            results.add(call.apply((T) p));
        }
        return results;
    }

    /** The results of the extension plugins, or of the default service when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = callReplace(call);
        if (results.isEmpty() && defaultService != null) {
            results.add(call.apply(defaultService));
        }
        return results;
    }
}
