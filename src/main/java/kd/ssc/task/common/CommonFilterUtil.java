/*
 * Shared helpers for list-filter panels scoped to a shared center. Query results are cached in the
 * page cache under cacheKey plus "_" plus the center id, so each center keeps its own entry. Two
 * entries are stored this way: the org ids delegated to a center and the combo items of a filter
 * column. Other helpers restrict the center list to those the current user may manage. They also
 * parse and normalize comma-separated center ids and clear dependent filter values when the center
 * selection changes.
 */
package kd.ssc.task.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 过滤条件公共方法
 */
public class CommonFilterUtil {

    /**
     * 共享服务业务视图：组织把该视图的业务委托给共享中心
     */
    private static final String VIEW_TYPE_SSC = "ssc";

    /**
     * 委托给共享中心的组织（不含共享中心本身）的过滤条件，组织ID列表按 cacheKey + 共享中心ID 缓存在页面缓存中
     *
     * @param pageCache 页面缓存
     * @param cacheKey  缓存键
     * @param sscId     共享中心ID
     * @return 组织ID in 委托组织
     */
    public static QFilter getDeputeOrgOfSSCCenterFilter2(IPageCache pageCache, String cacheKey, Long sscId) {
        // With cacheKey "org" and center 100, the key is "org_100".
        String key = cacheKey + "_" + sscId;
        String cached = pageCache.get(key);
        List<Long> orgIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(cached)) {
            for (String id : cached.split(",")) {
                if (StringUtils.isNotEmpty(id)) {
                    // A stored value such as "11,12," yields 11 and 12, because empty pieces are
                    // skipped.
                    orgIds.add(Long.valueOf(id));
                }
            }
        } else {
            orgIds = OrgUnitServiceHelper.getFromOrgs(VIEW_TYPE_SSC, sscId, false);
            StringBuilder ids = new StringBuilder();
            for (Long id : orgIds) {
                ids.append(id).append(',');
            }
            // When a center has no delegated orgs, the stored string is empty and counts as a
            // miss, so the lookup repeats on every call.
            pageCache.put(key, ids.toString());
        }
        return new QFilter("id", QCP.in, orgIds);
    }
    /**
     * 实体数据作为下拉项：名称为显示文本，id为值，按编码排序
     */
    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        return getComboItems(entityName, filter, "number");
    }

    private static List<ComboItem> getComboItems(String entityName, QFilter filter, String orderBy) {
        List<ComboItem> items = new ArrayList<>();
        // A null filter is passed as a null array rather than an empty one; the id is stored as
        // the item value in text form.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id,name", filter == null ? null : new QFilter[]{filter}, orderBy)) {
            items.add(new ComboItem(new LocaleString(row.getString("name")), row.getString("id")));
        }
        return items;
    }

    /**
     * 按用户组方式处理共享中心：超级用户全留；其他用户只留在其中有管理员角色或管理着用户组的共享中心
     *
     * @param isAdmin true 任务管理，false 质检管理（另含质检管理员角色）
     */
    public static List<ComboItem> handleUserGroupFilter(List<ComboItem> sscItems, boolean isAdmin, CommonFilterDTO commonFilterDTO) {
        // The quality-check list is the task-management list plus one more role.
        String[] roleIds = isAdmin ? new String[]{"HXLFBW8ZGNH", "HXLT47Z1L8S"} : new String[]{"HXLFBW8ZGNH", "HXLT47Z1L8S", "/JFEAD2U2A1R"};
        Long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId)) {
            // Returns the caller's own list unchanged.
            return sscItems;
        }
        List<ComboItem> kept = new ArrayList<>(sscItems.size());
        for (ComboItem item : sscItems) {
            Long sscId = Long.valueOf(item.getValue());
            QFilter roleFilter = new QFilter("user", QCP.equals, userId).and(new QFilter("org", QCP.equals, sscId))
                    .and(new QFilter("role", QCP.in, Arrays.asList(roleIds)));
            // Costs one role query per center; the user-group check runs only when no matching
            // role exists.
            if (QueryServiceHelper.exists("perm_userrole", new QFilter[]{roleFilter})
                    || !UserGroupHelper.getManageGroupOwnCtl(sscId, userId, false, commonFilterDTO.getPageCache()).isEmpty()) {
                kept.add(item);
            }
        }
        return kept;
    }

    /** 是否选了共享中心（"-1" 表示没有可选共享中心） */
    public static boolean hasSsc(String sscId) {
        // For example, "-1", "" and null are false, while "100" is true.
        return StringUtils.isNotBlank(sscId) && !"-1".equals(sscId);
    }

    /** 逗号分隔的共享中心id */
    public static List<Long> getSscIdList(String sscIds) {
        List<Long> ids = new ArrayList<>();
        if (sscIds != null) {
            // Each piece is trimmed and blank pieces are skipped; " 1, ,2" gives [1, 2], and a
            // non-numeric piece throws NumberFormatException.
            for (String id : sscIds.split(",")) {
                if (StringUtils.isNotBlank(id)) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        return ids;
    }

    /** 共享中心id列表的缓存文本（getSscIdList 可读回） */
    public static String getSscIdListString(String sscIds) {
        StringBuilder b = new StringBuilder();
        for (Long id : getSscIdList(sscIds)) {
            // Normalizes the input; " 1,,2 " becomes "1,2".
            b.append(b.length() == 0 ? "" : ",").append(id);
        }
        return b.toString();
    }

    /**
     * 多选共享中心的查询：返回所选共享中心（逗号分隔，未选为空串）；本次变更的是共享中心时清空依赖它的过滤项的值
     */
    public static String handleMultiSelectSSC(FilterContainerSearchClickArgs args, String sscFieldName, List<String> clearFieldNames) {
        List<Map<String, List<Object>>> customFilter = args.getFilterValues().get("customfilter");
        Map<String, List<Object>> current = args.getCurrentCommonFilter();
        // True only when the filter the user just changed has the center field as its first
        // FieldName.
        boolean sscChanged = current != null && current.get("FieldName") != null && !current.get("FieldName").isEmpty()
                && sscFieldName.equals(current.get("FieldName").get(0));
        StringBuilder sscIds = new StringBuilder();
        if (customFilter != null) {
            for (Map<String, List<Object>> filter : customFilter) {
                // Assumes each custom filter carries a non-empty FieldName list.
                Object fieldName = filter.get("FieldName").get(0);
                List<Object> values = filter.get("Value");
                if (sscFieldName.equals(fieldName)) {
                    for (Object v : values) {
                        if (v != null && StringUtils.isNotBlank(v.toString())) {
                            sscIds.append(sscIds.length() == 0 ? "" : ",").append(v);
                        }
                    }
                } else if (sscChanged && clearFieldNames.contains(fieldName)) {
                    // Clears the value list in place, so the search arguments themselves lose the
                    // stale values of filters that depend on the center.
                    values.clear();
                }
            }
        }
        return sscIds.toString();
    }

    /**
     * 重设过滤项的下拉项；同一共享中心的下拉项按 cacheKey 缓存在页面缓存中
     *
     * @param addEmpty 是否在最前加“不限”
     */
    public static void resetComboItems(IPageCache pageCache, String cacheKey, CommonFilterColumn column, String entityName,
                                       QFilter filter, Object sscId, boolean addEmpty) {
        // String.valueOf turns a null center into "null", which then becomes part of the cache
        // key.
        resetComboItems(pageCache, cacheKey, column, entityName, filter, "number", String.valueOf(sscId), addEmpty);
    }

    public static void resetComboItems(IPageCache pageCache, String cacheKey, CommonFilterColumn column, String entityName,
                                       QFilter filter, String orderBy, String sscId, boolean addEmpty) {
        String key = cacheKey + "_" + sscId;
        List<ComboItem> items = new ArrayList<>();
        String cached = pageCache.get(key);
        if (StringUtils.isNotEmpty(cached)) {
            // Items are read back from the JSON list of caption and value maps written in the else
            // branch below.
            for (Object o : SerializationUtils.fromJsonStringToList(cached, Map.class)) {
                Map<?, ?> m = (Map<?, ?>) o;
                items.add(new ComboItem(new LocaleString((String) m.get("caption")), (String) m.get("value")));
            }
        } else {
            items = getComboItems(entityName, filter, orderBy);
            List<Map<String, String>> cache = new ArrayList<>(items.size());
            for (ComboItem item : items) {
                Map<String, String> m = new HashMap<>(2);
                // Stores the caption as its string form, and stores null when the caption is null.
                m.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
                m.put("value", item.getValue());
                cache.add(m);
            }
            pageCache.put(key, SerializationUtils.toJsonString(cache));
        }
        // The empty item is added after caching, so it never enters the cache, and each call
        // inserts it once at index 0.
        if (addEmpty) {
            items.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("不限", "CommonFilterUtil_0", "ssc-task-common")), ""));
        }
        column.setComboItems(items);
    }

    /** 委托给共享中心的组织的过滤条件（共享中心id可为数字或文本） */
    public static QFilter getDeputeOrgOfSSCCenterFilter(IPageCache pageCache, String cacheKey, Object sscId) {
        // Accepts 100L and "100" alike; a non-numeric value throws NumberFormatException.
        return getDeputeOrgOfSSCCenterFilter2(pageCache, cacheKey, Long.valueOf(String.valueOf(sscId)));
    }

    /**
     * 共享中心有智能质检方案时，质检方案过滤项加一项“智能质检方案”（值 "0"，表示该共享中心全部智能方案）
     */
    public static void createSmartSchemeFilter(CommonFilterColumn column, Long sscId) {
        // With no smart scheme for the center, the existing items are left untouched.
        if (!QueryServiceHelper.exists("task_smartcheckscheme", new QFilter[]{new QFilter("ssccenter", QCP.equals, sscId)})) {
            return;
        }
        // Stops repeated calls from adding a second "0" item.
        for (ComboItem item : column.getComboItems()) {
            if ("0".equals(item.getValue())) {
                return;
            }
        }
        // Adds to a copy, then sets the whole list back on the column.
        List<ComboItem> items = new ArrayList<>(column.getComboItems());
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("智能质检方案", "CommonFilterUtil_1", "ssc-task-common")), "0"));
        column.setComboItems(items);
    }

    /** 设置过滤项是否可以移除 */
    public static void setCanRemove(List<FilterColumn> filterColumns, boolean canRemove) {
        for (FilterColumn column : filterColumns) {
            // Columns of other types are skipped.
            if (column instanceof CommonFilterColumn) {
                ((CommonFilterColumn) column).setCanRemove(canRemove);
            }
        }
    }
}
