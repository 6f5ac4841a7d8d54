/*
 * Reads and builds the per-bill, per-task-type settings that decide which toolbar buttons and menu
 * items a bill form shows. On the read path, getNeedShowButtonAps calls getBillAttributeConfig,
 * which checks the distributed cache under a key built from both ids. On a miss it runs two
 * queries, task_taskbill and then task_taskbill_child, and caches any JSON it finds.
 * parseBillShowButtonConfig then keeps the visible entries of the two allowed control types. The
 * two clear methods evict those same cache keys, so they must run whenever the stored JSON
 * changes. On the build path, getBtnInfoMap walks runtime form metadata and lists visible bar
 * items, their dropdown items and parent menus under dotted keys.
 */
package kd.ssc.task.formplugin.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.cardentry.CardEntryFieldAp;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.mcontrol.MBarItemAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.cache.SscDistributeCache;

/**
 * 托管中心单据属性控制工具类
 *
 */
public class BillAttributeControlUtil {
    private final static Log log = LogFactory.getLog(BillAttributeControlUtil.class);
    /**
     * Only these two control type names pass the filter in parseBillShowButtonConfig, so
     * AdvConBarItemAp entries and parent-menu entries built by getBtnInfoMap are never returned as
     * shown buttons.
     */
    private static final Set<String> ctrlApTypes = new HashSet<>(2);

    static {
        ctrlApTypes.add("BarItemAp");
        ctrlApTypes.add("MBarItemAp");
    }

    /**
     * 获取单据修改权限，用于在单据界面控制操作按钮和菜单的展示
     *
     * @param billTypeId 业务单据id
     * @param taskTypeId 业务单类型
     * @return 需要展示的按钮项信息
     */
    public static Map<String, Map<String, Object>> getNeedShowButtonAps(long billTypeId, long taskTypeId,
                                                                        boolean isQualityTask) {
        // A null result covers both non-positive ids and missing configuration; either way the
        // caller gets an empty, mutable ordered map rather than null.
        String billAttributeConfJson = getBillAttributeConfig(billTypeId, taskTypeId);
        if (StringUtils.isEmpty(billAttributeConfJson)) {
            log.info(String.format("未配置单据修改权限 billTypeId=%s, taskTypeId=%s, billAttributeConfJson=%s", billTypeId,
                    taskTypeId, billAttributeConfJson));
            return new LinkedHashMap<>(8);
        }

        return parseBillShowButtonConfig(billAttributeConfJson, isQualityTask);
    }

    /**
     * 获取单据修改权限，用于在单据界面控制操作按钮和菜单的展示
     *
     * @param billTypeId 业务单据id
     * @param taskTypeId 业务单类型
     * @return 需要展示的按钮项信息
     */
    @SdkDeprecated
    public static Map<String, Map<String, Object>> getNeedShowButtonAps(long billTypeId, long taskTypeId) {
        // Delegates with isQualityTask false, so the plain "hide" flag is read instead of
        // "qualitytaskhide".
        return getNeedShowButtonAps(billTypeId, taskTypeId, false);
    }

    /*
     * 获取单据属性控制Json
     */
    public static String getBillAttributeConfig(long billTypeId, long taskTypeId) {
        // Non-positive ids return null without touching the cache or the database.
        if (billTypeId > 0 && taskTypeId > 0) {
            String billAttriCacheKey = buildBillAttriConfigCK(billTypeId, taskTypeId);
            String billAttriConfigJson = SscDistributeCache.get(billAttriCacheKey);
            // Only non-null results are cached, so a bill with no configuration is queried again
            // on every call rather than remembered as absent.
            if (billAttriConfigJson != null) {
                return billAttriConfigJson;
            }

            billAttriConfigJson = queryBillAttributeConfig(billTypeId, taskTypeId);
            if (billAttriConfigJson != null) {
                // The entry stays until clearBillAttriConfigCache or
                // clearBillAttriConfigCacheByChildPkIds removes the same key.
                SscDistributeCache.put(billAttriCacheKey, billAttriConfigJson);
            }
            return billAttriConfigJson;
        }

        return null;
    }

    private static String queryBillAttributeConfig(long billTypeId, long taskTypeId) {
        // 查询单据对应信息
        QFilter billTypeFilter = new QFilter("id", QCP.equals, billTypeId);// 单据标识
        QFilter taskTypeIdFilter = new QFilter("entryentity.tasktype", QCP.equals, taskTypeId);//   业务单类型

        // This is the first of two lookups: the bill row whose entry carries the task type gives
        // entryentity.childpkid, and the child row with that id holds the JSON.
        DynamicObject taskBill = QueryServiceHelper.queryOne("task_taskbill", "entryentity.childpkid ",
                new QFilter[] {billTypeFilter, taskTypeIdFilter});
        // 数据校验
        if (taskBill == null) {
            log.info("未找到业务单据，billTypeId = {}, taskTypeId = {}", billTypeId, taskTypeId);
            return null;
        }

        // 获取对应的单据信息
        long childPkId = taskBill.getLong("entryentity.childpkid");
        DynamicObject taskBillChild = QueryServiceHelper.queryOne("task_taskbill_child", "billattriconfigjson_tag",
                new QFilter[] {new QFilter("id", QCP.equals, childPkId)});

        // 数据校验
        if (taskBillChild == null) {
            log.info("未找到业务单据-单据任务，childPkId = {}", childPkId);
            return null;
        }

        return taskBillChild.getString("billattriconfigjson_tag");
    }

    private static String buildBillAttriConfigCK(long billTypeId, long taskTypeId) {
        // For example, bill 100 and task type 7 give "billAttriConfig_100_7"; put and remove must
        // build the key the same way or stale JSON stays cached.
        return String.join("_", "billAttriConfig", String.valueOf(billTypeId), String.valueOf(taskTypeId));
    }

    public static void clearBillAttriConfigCache(long billTypeId, Set<Long> taskTypeIds) {
        // A null set or a non-positive bill id does nothing, and null or non-positive elements
        // inside the set are skipped.
        if (billTypeId <= 0 || taskTypeIds == null) {
            return;
        }

        for (Long taskTypeId : taskTypeIds) {
            if (taskTypeId != null && taskTypeId > 0l) {
                SscDistributeCache.remove(buildBillAttriConfigCK(billTypeId, taskTypeId));
            }
        }
    }

    public static void clearBillAttriConfigCacheByChildPkIds(Set<Long> childPkIds) {
        if (childPkIds == null || childPkIds.isEmpty()) {
            return;
        }

        // The cache key uses bill id and task type, not the child id, so the child ids are first
        // mapped back to those pairs through the bill entries.
        QFilter childPkFilter = new QFilter("entryentity.childpkid", QCP.in, childPkIds);
        DynamicObjectCollection results = QueryServiceHelper.query("task_taskbill",
                "id,entryentity.childpkid childpkid,entryentity.tasktype tasktype", new QFilter[] {childPkFilter});

        if (results == null) {
            return;
        }

        for (DynamicObject row : results) {
            long billTypeId = row.getLong("id");
            long taskTypeId = row.getLong("tasktype");
            // Rows with a zero bill id or task type are skipped, because no cache entry is ever
            // stored under such a key.
            if (billTypeId > 0l && taskTypeId > 0l) {
                SscDistributeCache.remove(buildBillAttriConfigCK(billTypeId, taskTypeId));
            }
        }
    }

    /**
     * 处理业务单据属性配置
     *
     * @param billAttributeConfig 配置Json
     * @return 规范化的值
     */
    public static Map<String, Map<String, Object>> parseBillShowButtonConfig(String billAttributeConfig,
                                                                             boolean isQualityTask) {
        Map<String, Map<String, Object>> buttonAps = new LinkedHashMap<>(8);
        // Each element is read as a map holding ctrlaptype, ctrlapnumber and a hide or
        // qualitytaskhide boolean.
        List<Map<String, Object>> selectedValue =
                SerializationUtils.fromJsonStringToList(billAttributeConfig, Map.class);
        for (Map<String, Object> ctrlApInfo : selectedValue) {
            // 通过类型匹配获取按钮的配置项
            String ctrlApType = (String)ctrlApInfo.get("ctrlaptype");
            String hideKey = isQualityTask ? "qualitytaskhide" : "hide";
            // A missing flag defaults to true, so an item is shown only when its flag is
            // explicitly false.
            boolean hide = (boolean)ctrlApInfo.getOrDefault(hideKey, true);

            // 收集按钮项
            if (!hide && ctrlApTypes.contains(ctrlApType)) {
                String ctrlApNumber = (String)ctrlApInfo.get("ctrlapnumber");

                // This strips the menu prefix: "tbmain.bar_save" becomes "bar_save", keeping only
                // the text after the last dot. If two items share that short key, the later
                // entry's value replaces the earlier one, but the key keeps its first position in
                // the map.
                if (ctrlApNumber.indexOf('.') >= 0) {
                    int pointIndex = ctrlApNumber.lastIndexOf('.');
                    ctrlApNumber = ctrlApNumber.substring(pointIndex + 1);
                }

                buttonAps.put(ctrlApNumber, ctrlApInfo);
            }
        }

        return buttonAps;
    }

    /*
     * 下面代码是生成单据属性配置的相关逻辑
     */

    /**
     * 获取单据属性的配置项
     *
     * @param entityNumber 单据标识
     * @return 单据属性配置项
     */
    public static Map<String, Object> getBtnInfoMap(String entityNumber) {

        // key为规范化的控件Key值：带上其上级菜单的Key，例如:tbPrompt.Prompt
        // value为控件信息
        HashMap<String, Object> btnInfoMap = new LinkedHashMap<>(16);

        // 获取FormMetaData
        String metaDataId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
        FormMetadata formMetaData = (FormMetadata)MetadataDao.readRuntimeMeta(metaDataId, MetaCategory.Form);
        if (formMetaData == null) {
            log.error("获取设计时元数据异常(" + entityNumber + ")");
            return btnInfoMap;
        }

        List<ControlAp<?>> items = formMetaData.getItems();
        // 1.获取单据的所有工具栏和按钮、下拉列表项
        for (ControlAp<?> ctrlAp : items) {
            String ctrlApNumber = null;// 控件Key
            String ctrlApName = null;// 控件标题
            // 1.1过滤所有不能在运行时加载到的按钮(Hidden，如BarItemAp.isHidden()=true表示界面上找不到的按钮；若parent节点为Hidden，则也过滤)、复杂控件中的按钮(EntryFieldAp、CardEntryFieldAp
            // 的Items中)
            if (ctrlAp.isHidden() || ctrlAp instanceof EntryFieldAp || ctrlAp instanceof CardEntryFieldAp
                || isHiddenForParentContainer(ctrlAp, formMetaData)) {
                continue;
            }

            // Exact class comparison means subclasses of these three types are not collected.
            Class<?> clazz = ctrlAp.getClass();
            if (BarItemAp.class.equals(clazz) || MBarItemAp.class.equals(clazz)
                || AdvConBarItemAp.class.equals(clazz)) {
                Map<String, String> info = new HashMap<>(3);
                // The parent item supplies both prefixes: a toolbar with key "tbmain" and title
                // "Main" and a button "bar_save" titled "Save" give the key "tbmain.bar_save" and
                // the name "Main.Save".
                ControlAp<?> toolBar = formMetaData.getItem(ctrlAp.getParentId());
                // 按钮的ctrlApNumber = 上级菜单.key（用菜单缩略Key，由于按钮和下拉列表一一对应），上级菜单的ctrlApNumber=上级菜单的Key（用菜单缩略Key）
                ctrlApNumber = toolBar.getKey() + "." + ctrlAp.getKey();
                // 按钮的ctrlApName = 上级菜单.按钮title
                ctrlApName = toolBar.getName().getLocaleValue() + "." + ctrlAp.getName().getLocaleValue();
                ButtonAp btn = (ButtonAp)ctrlAp;
                List<DropdownItem> dropdownItems = btn.getDropdownItems();
                // PC端下拉列表有的是按钮，有的是下拉列表项，所以btnInfoMap，不仅包括按钮，也要考虑下拉列表；按钮关联的上级菜单ctrlApNumber一致，下拉列表项的ctrlApNumber则为菜单key+item的Key，即同一个菜单一样
                if (dropdownItems != null && dropdownItems.size() > 0) {
                    // Dropdown entries are added before the button's own entry, and each one is
                    // tagged with the button's control type.
                    parseDropdownItems(clazz, toolBar, dropdownItems, btnInfoMap);
                }

                info.put("ctrlapname", ctrlApName);
                info.put("opkey", btn.getOperationKey());
                info.put("ctrlaptype", clazz.getSimpleName());
                btnInfoMap.put(ctrlApNumber, info);
                // 菜单项，按钮，按钮的上级菜单有可能有多个，所以需要存放所有上级菜单的信息
                if (!BarItemAp.class.equals(clazz)) {
                    info = new HashMap<>(3);
                    // 上级菜单的显示名称用本身的Title
                    info.put("ctrlapname", toolBar.getName().getLocaleValue());
                    // 控件类型存储ControlAp子类的简单类名
                    info.put("ctrlaptype", toolBar.getClass().getSimpleName());
                    btnInfoMap.put(toolBar.getKey(), info);
                }
            }
        }
        return btnInfoMap;
    }

    /**
     * 初始化按钮对应的下拉列表项的ctrlApNumber，操作编码，及其对应关系
     *
     * @param clazz 单据属性配置中的类型
     * @param toolBar 上级菜单
     * @param dropdownItems 下拉列表
     * @param btnInfoMap 按钮信息
     */
    private static void parseDropdownItems(Class<?> clazz, ControlAp<?> toolBar, List<DropdownItem> dropdownItems,
        Map<String, Object> btnInfoMap) {

        for (DropdownItem item : dropdownItems) {
            Map<String, String> info = new HashMap<>(3);

            // Dropdown keys use the same "parentKey.itemKey" pattern as buttons, so an item key
            // equal to a button key under the same parent overwrites that button's entry.
            String ctrlApNumber = toolBar.getKey() + "." + item.getKey();
            String ctrlApName = toolBar.getName().getLocaleValue() + "." + item.getTitle().getLocaleValue();

            info.put("ctrlapname", ctrlApName);
            info.put("opkey", item.getOperationKey());
            info.put("ctrlaptype", clazz.getSimpleName());
            btnInfoMap.put(ctrlApNumber, info);
        }
    }

    /**
     * 当前节点是否为Hidden，或存在父级菜单为Hidden，若是则说明该节点在界面上不存在
     */
    @SuppressWarnings("rawtypes")
    private static boolean isHiddenForParentContainer(ControlAp controlAp, FormMetadata formMetadata) {
        // Walks up through parent ids and returns true as soon as any ancestor is hidden; it stops
        // with false once the item lookup yields null.
        if (controlAp == null) {
            return false;
        } else if (controlAp.isHidden()) {
            return true;
        } else if (isHiddenForParentContainer(formMetadata.getItem(controlAp.getParentId()), formMetadata)) {
            return true;
        } else {
            return false;
        }
    }
}
