// The host stand-in's runner core, not the host: it does the host's part for one scenario. It lays the
// scenario's rows into the store, sets the current user and organisation and the replies of other apps'
// services, creates the plugin, task or service class the scenario names, fires a form's opening events
// in the host's order, runs the steps and records what each step shows.
package stub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.AbstractOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class Host {
    private static final Map<String, Object> REPLIES = new HashMap<>();
    /** What the views and host services showed since the last step, in order: {page or null, line}. */
    private static final List<Object[]> ELSEWHERE = new ArrayList<>();
    public final JSONObject scenario;
    public final List<String> out = new ArrayList<>();
    public Object target;
    public IFormView view;
    private int shownLog;

    private Host(JSONObject scenario) {
        this.scenario = scenario;
    }

    /** The reply another app's service gives in this run, or null when the scenario gives none. */
    @SuppressWarnings("unchecked")
    public static <T> T reply(String key, Object[] args) {
        return (T) REPLIES.get(key);
    }

    /** Sets the reply of another app's service for the rest of the run (a step may give it typed). */
    public static void putReply(String key, Object value) {
        REPLIES.put(key, value);
    }

    /** Records a line that a page's view (page) or a host service (page null) shows; the step prints it. */
    public static void shown(Object page, String line) {
        ELSEWHERE.add(new Object[] {page, line});
    }

    /** Lays the scenario's data, creates its class and, for a form plugin, opens the form. */
    public static Host start(String json) {
        Host h = new Host(JSON.parseObject(json, Feature.OrderedField));
        h.prepare();
        h.open();
        return h;
    }

    private void prepare() {
        Store.reset();
        kd.bos.cache.CacheFactory.reset();
        REPLIES.clear();
        ELSEWHERE.clear();
        Controls.OVERRIDES.clear();
        RequestContext.get().setUserId(scenario.getLongValue("user") == 0 ? 1L : scenario.getLongValue("user"));
        RequestContext.get().setOrgId(scenario.getLongValue("org") == 0 ? 1L : scenario.getLongValue("org"));
        if (scenario.containsKey("replies")) {
            REPLIES.putAll(scenario.getJSONObject("replies"));
        }
        if (scenario.containsKey("controls")) {
            for (Map.Entry<String, Object> e : scenario.getJSONObject("controls").entrySet()) {
                Controls.OVERRIDES.put(e.getKey(), e.getValue().toString());
            }
        }
        JSONObject rows = scenario.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                for (Object r : rows.getJSONArray(entity)) {
                    Orm.save(row(entity, (JSONObject) r));
                }
            }
        }
        JSONObject dist = scenario.getJSONObject("distCache");
        if (dist != null) {
            // "distCache": {type: {key: value}} lays entries into the host's distributed cache, as other pages left them
            for (String type : dist.keySet()) {
                for (Map.Entry<String, Object> e : dist.getJSONObject(type).entrySet()) {
                    kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(type, e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        JSONArray sql = scenario.getJSONArray("sql");
        if (sql != null) {
            for (Object s : sql) {
                Store.execute(s.toString());
            }
        }
    }

    private static DynamicObject row(String entity, JSONObject json) {
        DynamicObject o = Orm.newObject(entity);
        fill(o, json);
        return o;
    }

    private static void fill(DynamicObject o, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (e.getValue() instanceof JSONArray && o.getDynamicObjectType().isEntry(e.getKey())) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(e.getKey());
                for (Object r : (JSONArray) e.getValue()) {
                    fill(c.addNew(), (JSONObject) r);
                }
            } else {
                o.set(e.getKey(), e.getValue() instanceof JSONArray || e.getValue() instanceof JSONObject
                        ? JSON.toJSONString(e.getValue()) : e.getValue());
            }
        }
    }

    private void open() {
        String cls = scenario.getString("plugin");
        try {
            target = Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
        boolean form = target instanceof AbstractFormPlugin;
        if (!form && !scenario.containsKey("form")) {
            return;
        }
        // "bill": true opens a list plugin's class on a bill form (the plugin is registered on the bill)
        boolean list = target instanceof AbstractListPlugin && !scenario.getBooleanValue("bill");
        FormShowParameter p = list ? new kd.bos.list.ListShowParameter() : new FormShowParameter();
        p.setFormId(scenario.getString("form"));
        p.setAppId(scenario.getString("app"));
        if (p instanceof kd.bos.list.ListShowParameter) {
            // a list lists the bill of its form (the scenario's "billFormId" when it names another)
            ((kd.bos.list.ListShowParameter) p).setBillFormId(scenario.containsKey("billFormId") ? scenario.getString("billFormId") : p.getFormId());
            // "lookup": true opens the list as a lookup list (a list shown to pick rows from)
            ((kd.bos.list.ListShowParameter) p).setLookUp(scenario.getBooleanValue("lookup"));
        }
        if (scenario.containsKey("params")) {
            p.getCustomParams().putAll(scenario.getJSONObject("params"));
        }
        if (scenario.containsKey("status")) {
            p.setStatus(kd.bos.bill.OperationStatus.valueOf(scenario.getString("status")));
        }
        view = list ? new kd.bos.mvc.list.ListView(p) : new IFormView(p);
        if (scenario.containsKey("parent")) {
            // "parent": {"form", "pk", "values", "cache"} is the form that opened this one (a child form shown in its parent)
            JSONObject ps = scenario.getJSONObject("parent");
            FormShowParameter pp = new FormShowParameter();
            pp.setFormId(ps.getString("form"));
            IFormView parent = new IFormView(pp);
            if (ps.get("pk") != null) {
                parent.getModel().setDataEntity(Orm.loadSingle(pp.getFormId(), ps.get("pk")));
            }
            if (ps.containsKey("values")) {
                fill(parent.getModel().getDataEntity(), ps.getJSONObject("values"));
            }
            if (ps.containsKey("cache")) {
                for (Map.Entry<String, Object> e : ps.getJSONObject("cache").entrySet()) {
                    parent.getPageCache().put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            view.setParentView(parent);
        }
        if (!form) {
            return; // a service called from the form: the form's view, page cache and filter panel are its page's
        }
        AbstractFormPlugin plugin = (AbstractFormPlugin) target;
        view.addPlugin(plugin);
        out.add("> open " + cls.substring(cls.lastIndexOf('.') + 1));
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        plugin.preOpenForm(pre);
        if (pre.isCancel()) {
            view.log("open cancelled: " + pre.getCancelMessage());
            flush();
            return;
        }
        if (list) {
            flush();
            return;
        }
        view.getModel().beginInit();
        Object pk = scenario.get("pk");
        if (pk != null) {
            view.getModel().setDataEntity(Orm.loadSingle(p.getFormId(), pk));
        }
        if (scenario.containsKey("values")) {
            fill(view.getModel().getDataEntity(), scenario.getJSONObject("values"));
        }
        view.getModel().endInit();
        if (pk != null) {
            plugin.afterLoadData(new EventObject(view));
        } else {
            plugin.afterCreateNewData(new EventObject(view));
        }
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        flush();
    }

    /** Moves what the screen showed since the last step into the output, in order with what the parent or
     *  another page showed and what went to host services (MQ, messages, operation logs, indicators, flowcharts). */
    private void flush() {
        for (Object[] e : ELSEWHERE) {
            if (e[0] == null) {
                out.add("  " + e[1]);
            } else if (e[0] != view) {
                out.add("  " + (view != null && e[0] == view.getParentView() ? "parent" : "page " + ((IFormView) e[0]).getEntityId()) + ": " + e[1]);
            } else if (shownLog < view.log.size()) {
                out.add("  " + view.log.get(shownLog++));
            }
        }
        ELSEWHERE.clear();
        if (view != null) {
            for (; shownLog < view.log.size(); shownLog++) {
                out.add("  " + view.log.get(shownLog));
            }
        }
    }

    /** Runs every step, then prints the rows the scenario asks for. */
    public Host run() {
        JSONArray steps = scenario.getJSONArray("steps");
        if (steps != null) {
            for (Object s : steps) {
                step((JSONObject) s);
            }
        }
        JSONArray prints = scenario.getJSONArray("print");
        if (prints != null) {
            for (Object p : prints) {
                print((JSONObject) p);
            }
        }
        return this;
    }

    public Host step(String json) {
        return step(JSON.parseObject(json, Feature.OrderedField));
    }

    public Host step(JSONObject s) {
        out.add("> " + s.toJSONString());
        try {
            runStep(s);
        } catch (Exception e) {
            Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            out.add("  exception: " + t);
        }
        flush();
        return this;
    }

    private AbstractFormPlugin plugin() {
        return (AbstractFormPlugin) target;
    }

    private void runStep(JSONObject s) throws Exception {
        String kind = s.keySet().iterator().next();
        switch (kind) {
            case "set":
                if (s.containsKey("row")) {
                    view.getModel().focus(s.getString("set"), s.getIntValue("row"));
                    view.getModel().setValue(s.getString("set"), s.get("value"), s.getIntValue("row"));
                } else {
                    view.getModel().setValue(s.getString("set"), s.get("value"));
                }
                break;
            case "click": {
                Control c = view.getControl(s.getString("click"));
                for (Object l : new ArrayList<>(c.listeners("click"))) {
                    ((ClickListener) l).click(new EventObject(c));
                }
                break;
            }
            case "itemClick": {
                Control c = view.getControl(s.containsKey("toolbar") ? s.getString("toolbar") : "toolbarap");
                ItemClickEvent e = new ItemClickEvent(c, s.getString("itemClick"), s.getString("op"));
                for (Object l : itemClickListeners(c)) {
                    ((ItemClickListener) l).itemClick(e);
                }
                break;
            }
            case "operation":
                operation(s);
                break;
            case "closed":
                plugin().closedCallBack(new ClosedCallBackEvent(view, s.getString("closed"), s.get("data")));
                break;
            case "confirm":
                plugin().confirmCallBack(new MessageBoxClosedEvent(view, s.getString("confirm"),
                        MessageBoxResult.valueOf(s.containsKey("result") ? s.getString("result") : "Yes")));
                break;
            case "setFilter": {
                SetFilterEvent e = new SetFilterEvent(view);
                ((AbstractListPlugin) target).setFilter(e);
                for (QFilter f : e.getQFilters()) {
                    out.add("  filter " + f);
                }
                if (Store.hasEntity(view.getEntityId())) {
                    Store.Table t = Orm.query(view.getEntityId(), s.getString("setFilter"),
                            e.getQFilters().toArray(new QFilter[0]), e.getOrderBy(), 0);
                    out.add("  list " + t.names);
                    for (Object[] r : t.rows) {
                        out.add("    " + Show.text(r));
                    }
                }
                break;
            }
            case "execute": {
                Method m = find(target.getClass(), "execute", 2);
                m.invoke(target, RequestContext.get(), s.getJSONObject("execute") == null ? new HashMap<>() : s.getJSONObject("execute"));
                break;
            }
            case "call": {
                call(s.getString("call"), s.getJSONArray("args") == null ? new JSONArray() : s.getJSONArray("args"));
                break;
            }
            case "sql":
                Store.execute(s.getString("sql"));
                break;
            default:
                String cls = "stub.steps." + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
                ((Step) Class.forName(cls).getDeclaredConstructor().newInstance()).run(this, s);
        }
    }

    /** A toolbar's item-click listeners; a list plugin gets its list's toolbar clicks without registering. */
    public List<Object> itemClickListeners(Control c) {
        List<Object> ls = new ArrayList<>(c.listeners("itemClick"));
        if (target instanceof AbstractListPlugin && view instanceof kd.bos.list.IListView && !ls.contains(target)) {
            ls.add(0, target);
        }
        return ls;
    }

    private void operation(JSONObject s) {
        String key = s.getString("operation");
        AbstractOperate op = new Donothing(key);
        JSONObject vars = s.getJSONObject("variables");
        if (vars != null) {
            for (String k : vars.keySet()) {
                op.getOption().setVariableValue(k, vars.getString(k));
            }
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugin().beforeDoOperation(before);
        if (before.isCancel()) {
            view.log("operation " + key + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return;
        }
        OperationResult result = new OperationResult();
        DynamicObject data = view.getModel().getDataEntity();
        // Only save and submit write to the store here, with no validation and only when the
        // entity has metadata; other keys such as delete or audit leave every row as it was,
        // unlike the platform, which runs the operation's own work between the before and after
        // events.
        if (("save".equals(key) || "submit".equals(key)) && data.getDynamicObjectType().meta() != null) {
            Orm.save(data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        if (s.containsKey("success")) {
            result.setSuccess(s.getBooleanValue("success"));
        }
        view.log("operation " + key + " " + result);
        plugin().afterDoOperation(new AfterDoOperationEventArgs(op, key, result));
    }

    /**
     * Calls a method of the scenario's class with JSON arguments turned into its parameter types and prints
     * the result, the arguments it changed (a message it appended to, rows it dropped) and the filter fields
     * built for it.
     */
    public void call(String name, JSONArray args) throws Exception {
        Method m = find(target.getClass(), name, args);
        filters.clear();
        Object[] vals = new Object[args.size()];
        String[] before = new String[vals.length];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = arg(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
            before[i] = vals[i] instanceof CharSequence || vals[i] instanceof java.util.Collection ? Show.text(vals[i]) : null;
        }
        m.setAccessible(true);
        out.add("  result: " + Show.text(m.invoke(target, vals)));
        for (int i = 0; i < vals.length; i++) {
            if (before[i] != null && !before[i].equals(Show.text(vals[i]))) {
                out.add("  arg " + i + ": " + Show.text(vals[i]));
            }
        }
        for (kd.bos.filter.FilterColumn c : filters) {
            out.add("  filter " + c);
        }
    }

    /** The filter fields that the arguments of the last call hold. */
    private final List<kd.bos.filter.FilterColumn> filters = new ArrayList<>();

    /**
     * A JSON argument as the parameter type: {"load": entity, "id": pk} is that row loaded from the store,
     * {"load": entity, "ids": [...]} those rows (an array or a list); a JSON object a bean, in which a view,
     * page cache or filter panel written {} is the scenario form's and a common filter field is {"fieldName"}.
     */
    private Object arg(Object a, Class<?> type, java.lang.reflect.Type generic) {
        if (a instanceof JSONObject && ((JSONObject) a).containsKey("load")) {
            JSONObject l = (JSONObject) a;
            if (!l.containsKey("ids")) {
                return Orm.loadSingle(l.getString("load"), l.get("id"));
            }
            List<DynamicObject> rows = Orm.load(l.getString("load"), l.getJSONArray("ids"));
            return type.isArray() ? rows.toArray(new DynamicObject[0]) : rows;
        }
        com.alibaba.fastjson.parser.ParserConfig config = new com.alibaba.fastjson.parser.ParserConfig();
        if (view != null) {
            config.putDeserializer(IFormView.class, new Given(view));
            config.putDeserializer(kd.bos.form.IPageCache.class, new Given(view.getPageCache()));
            config.putDeserializer(kd.bos.filter.FilterContainer.class, new Given(view.getControl("filtercontainerap")));
        }
        config.putDeserializer(kd.bos.filter.CommonFilterColumn.class, new Given(null));
        return JSON.parseObject(JSON.toJSONString(a), generic, config);
    }

    /** Reads a JSON value in place of a host object: the given one, or a common filter field by its name. */
    private final class Given implements com.alibaba.fastjson.parser.deserializer.ObjectDeserializer {
        private final Object value;

        Given(Object value) {
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T deserialze(com.alibaba.fastjson.parser.DefaultJSONParser parser, java.lang.reflect.Type type, Object field) {
            JSONObject json = parser.parseObject();
            if (value != null) {
                return (T) value;
            }
            kd.bos.filter.CommonFilterColumn c = new kd.bos.filter.CommonFilterColumn(json.getString("fieldName"));
            filters.add(c);
            return (T) c;
        }

        @Override
        public int getFastMatchToken() {
            return com.alibaba.fastjson.parser.JSONToken.LBRACE;
        }
    }

    public static Method find(Class<?> type, String name, int args) {
        return find(type, name, java.util.Collections.nCopies(args, ANY));
    }

    private static final Object ANY = new Object();

    /**
     * The method of that name whose parameters take the given JSON arguments (ANY: whatever type): a public
     * one before others, the subclass's first; among overloads that all take them, the same one every run
     * (by signature).
     */
    public static Method find(Class<?> type, String name, List<Object> args) {
        Method found = null;
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            List<Method> ms = new ArrayList<>(java.util.Arrays.asList(c.getDeclaredMethods()));
            ms.sort(java.util.Comparator.comparing(Method::toGenericString));
            for (Method m : ms) {
                if (m.getName().equals(name) && m.getParameterCount() == args.size() && !m.isSynthetic() && takes(m, args)) {
                    // a public method wins over a private one of the same name and arity
                    if (java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
                        return m;
                    }
                    found = found == null ? m : found;
                }
            }
        }
        if (found != null) {
            return found;
        }
        throw new IllegalArgumentException(type.getName() + " has no method " + name + " taking " + args.size() + " arguments " + args);
    }

    private static boolean takes(Method m, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Class<?> p = m.getParameterTypes()[i];
            Object a = args.get(i);
            boolean many = p.isArray() || java.util.Collection.class.isAssignableFrom(p);
            boolean plain = p.isPrimitive() || Number.class.isAssignableFrom(p) || p == String.class || p == Boolean.class
                    || p.isEnum() || java.util.Date.class.isAssignableFrom(p);
            if (a == ANY) {
                continue;
            }
            if (a instanceof JSONObject && ((JSONObject) a).containsKey("load")) {
                if (((JSONObject) a).containsKey("ids") ? !many : !p.isAssignableFrom(DynamicObject.class)) {
                    return false;
                }
            } else if (a == null ? p.isPrimitive() : a instanceof JSONArray ? !many && p != Object.class
                    : a instanceof JSONObject ? many || plain
                    : a instanceof Number || a instanceof Boolean ? !plain && p != Object.class
                    : many || java.util.Map.class.isAssignableFrom(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prints rows: {"entity": e, "select": fields, "filter": [[prop, cp, value], ...], "order": o} or {"sql": s};
     * or {"pageCache": [key, ...]}: those entries of the form's page cache.
     */
    public List<String> print(JSONObject p) {
        List<String> lines = new ArrayList<>();
        if (p.containsKey("pageCache")) {
            for (Object k : p.getJSONArray("pageCache")) {
                lines.add("pageCache " + k + " = " + view.getPageCache().get(k.toString()));
            }
            out.addAll(lines);
            return lines;
        }
        Store.Table t;
        if (p.containsKey("sql")) {
            t = Store.select(p.getString("sql"));
        } else {
            List<QFilter> fs = new ArrayList<>();
            JSONArray filter = p.getJSONArray("filter");
            if (filter != null) {
                for (Object f : filter) {
                    JSONArray a = (JSONArray) f;
                    fs.add(new QFilter(a.getString(0), a.getString(1), a.get(2)));
                }
            }
            t = Orm.query(p.getString("entity"), p.getString("select"), fs.toArray(new QFilter[0]), p.getString("order"), 0);
        }
        lines.add("rows " + (p.containsKey("sql") ? p.getString("sql") : p.getString("entity")) + ": " + t.names);
        for (Object[] r : t.rows) {
            lines.add("  " + Show.text(r));
        }
        out.addAll(lines);
        return lines;
    }

    /** The output so far as one text. */
    public String text() {
        return String.join("\n", out);
    }
}
