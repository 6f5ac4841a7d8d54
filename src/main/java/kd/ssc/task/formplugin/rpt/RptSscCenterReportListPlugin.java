/*
 * Drives the share-center and finance-organization filters of a report list. On filter container
 * init it fills the share-center combo with share-center orgs for the current app, caches their
 * ids for later lookups, picks a default center on first load, and narrows the org combo to orgs
 * related to that center. On search, it saves the chosen center and rebuilds the org options.
 * Before an F7 lookup opens, it limits centers to the cached ids and orgs to the center's related
 * orgs. All three handlers share state through the page cache (keys sscid, rptFilteredSscIds and
 * the first-load marker), and the search handler depends on commonFilters set during init.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.helper.SscCenterHelper;

/**
 * 共享中心报表列表插件
 */
public class RptSscCenterReportListPlugin extends AbstractReportFormPlugin {

    /**
     * Page cache key for the selected share-center ids, stored comma-separated; initSscField
     * writes the same literal "sscid".
     */
    protected static final String KEY_SSCID = "sscid";
    /**
     * Captured in filterContainerInit; while it is still null or empty, filterContainerSearchClick
     * does nothing.
     */
    protected List<FilterColumn> commonFilters;
    /**
     * True only until initSscField stores the first-load marker in the page cache.
     */
    protected boolean firstRoad;
    private static final String DEFAULT_FIRSTROAD_KEY = "sscCenterReportListFirstRoad";

    /**
     * 首次加载标识缓存key
     */
    protected String getFirstRoadKey() {
        // A subclass returning null here turns off first-load defaulting, because
        // filterContainerInit then always sets firstRoad to false.
        return DEFAULT_FIRSTROAD_KEY;
    }

    /**
     * 财务组织缓存key - 子类可覆盖此方法
     */
    protected String getOrgCacheKey() {
        return "qualityCheckFail_org";
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        this.commonFilters = contInitEvent.getCommonFilterColumns();

        // 获取初始共享中心（兼容可能缺失 sscid 的情况）
        String sscId = getPageCache().get(KEY_SSCID);
        // Falls back to "-1" when the cached value is rejected by hasSsc.
        if (!CommonFilterUtil.hasSsc(sscId)) {
            sscId = "-1";
        }

        // 首次加载标识
        String firstRoadKey = getFirstRoadKey();
        // initSscField writes this marker on first load, so later inits on the same page see
        // firstRoad as false.
        this.firstRoad = firstRoadKey != null && getPageCache().get(CacheKey.getSSCKey(firstRoadKey)) == null;

        // 处理共享中心和财务组织（org）字段
        for (FilterColumn filterColumn : contInitEvent.getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if ("sharecenter.name".equals(fieldName)) {
                // The org column sees the new sscId only if the share-center column comes earlier
                // in the column list, because both are handled in one pass.
                sscId = initSscField(commonFilterColumn, firstRoad, firstRoadKey);
            } else if ("org".equals(fieldName)) {
                if (firstRoad && CommonFilterUtil.hasSsc(sscId)) {
                    initOrgField(commonFilterColumn, sscId);
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        if (commonFilters == null || commonFilters.isEmpty()) {
            return;
        }
        // When the search has no usable share-center selection, the id cached by an earlier search
        // or by init is used instead.
        String sscId = CommonFilterUtil.handleMultiSelectSSC(args, "sharecenter.name", Collections.emptyList());
        if (CommonFilterUtil.hasSsc(sscId)) {
            getPageCache().put(KEY_SSCID, sscId);
        } else {
            sscId = getPageCache().get(KEY_SSCID);
        }
        for (FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if ("org".equalsIgnoreCase(commonFilterColumn.getFieldName())) {
                refreshOrgField(commonFilterColumn, sscId);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String sscId = getPageCache().get(KEY_SSCID);
        String name = args.getFieldName();

        // 处理共享中心字段的权限过滤
        if ("sharecenter".equals(name) || "sharecenter.id".equals(name) || "sharecenter.name".equals(name)) {
            // Holds the ids cached by initSscField; empty pieces are skipped, so "100,,200" gives
            // [100, 200], and an empty cache adds no filter.
            String filteredSscIds = getPageCache().get("rptFilteredSscIds");
            if (StringUtils.isNotEmpty(filteredSscIds)) {
                String[] sscIdArray = filteredSscIds.split(",");
                List<Long> sscIdList = new ArrayList<>();
                for (String id : sscIdArray) {
                    if (StringUtils.isNotEmpty(id)) {
                        sscIdList.add(Long.valueOf(id));
                    }
                }
                if (!sscIdList.isEmpty()) {
                    args.addCustomQFilter(new QFilter("id", "in", sscIdList));
                }
            }
        }else if(("org".equals(name) || "org.id".equals(name) || "org.name".equals(name)) && StringUtils.isNotEmpty(sscId)) {
            handleOrgF7BeforeSelect(args, sscId,getView());
        }
    }

    /**
     * 解析当前登录用户可见的共享中心范围，首次加载时按当前组织取默认共享中心
     *
     * @param commonFilterColumn 公共过滤字段
     * @param isFirstRoad        是否首次加载
     * @param firstRoadKey       首次加载缓存key
     * @return 初始化/回写后的共享中心ID（逗号分隔）
     */
    protected String initSscField(CommonFilterColumn commonFilterColumn, boolean isFirstRoad, String firstRoadKey) {
        // 清空原有下拉项
        List<ComboItem> sscItems = commonFilterColumn.getComboItems();
        // Clears the list held by the column itself, so the added items below become the column's
        // options.
        sscItems.clear();

        // 仅查询共享中心组织
        QFilter sscFilter = new QFilter("fisscc", "=", "1");
        // fisscc = "1" keeps only organizations flagged as share centers.
        List<ComboItem> allSscItems = CommonFilterUtil.getComboItems("bos_org", sscFilter);

        // 根据应用类型过滤共享中心
        SscCenterHelper.filterSscItemsByAppType(allSscItems, SscCenterHelper.resolveAppId(this.getView()));
        sscItems.addAll(allSscItems);

        // 将过滤后的组织id保存到缓存，供F7过滤时使用
        String filteredSscIds = sscItems.stream()
                .map(ComboItem::getValue)
                .collect(Collectors.joining(","));
        this.getPageCache().put("rptFilteredSscIds", filteredSscIds);

        String sscId = getPageCache().get(KEY_SSCID);
        if (!CommonFilterUtil.hasSsc(sscId)) {
            sscId = "-1";
        }

        // Only on first load: derive a default from the current login org, make the field
        // mandatory, cache the id and set the first-load marker.
        if (isFirstRoad) {
            // 第一次才做处理，是否有合适的默认共享中心
            Long orgId = RequestContext.get().getOrgId();
            sscId = TaskRptHelper.getDefSscId(sscItems, orgId);

            commonFilterColumn.setDefaultValue(sscId);
            commonFilterColumn.setDefValue(sscId);
            commonFilterColumn.setMustInput(true);

            getPageCache().put("sscid", sscId);
            getPageCache().put(CacheKey.getSSCKey(firstRoadKey), "true");
        }

        return sscId;
    }

    /**
     * 根据共享中心过滤财务组织：按共享中心组织关系（职责范围）限制可选范围
     *
     * @param commonFilterColumn 公共过滤下拉列
     * @param sscId              共享中心ID（支持逗号分隔，取首个）
     */
    protected void initOrgField(CommonFilterColumn commonFilterColumn, String sscId) {
        if (StringUtils.isNotEmpty(sscId)) {
            // Only the first id is used, e.g. "100,200" uses 100; Long.parseLong throws
            // NumberFormatException if it is not numeric.
            String firstSscId = sscId.split(",")[0];

            List<Long> orgIds = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(Long.parseLong(firstSscId), true);
            // With no related orgs, a null filter is passed instead of an empty in-list.
            QFilter filter = (orgIds == null || orgIds.isEmpty()) ? null : new QFilter("id", "in", orgIds);

            // 调用公共方法处理org字段过滤，使用子类提供的字段缓存key
            CommonFilterUtil.resetComboItems(getPageCache(), getOrgCacheKey(),
                    commonFilterColumn, "bos_org", filter, sscId, false);
        }
    }

    /**
     * 查询时按共享中心重算 org 可选值；无可用组织时加入“不限”可选项，并清空默认值
     */
    protected void refreshOrgField(CommonFilterColumn commonFilterColumn, String sscId) {
        // Unlike initOrgField, this rebuilds the items directly and clears the default, so a
        // previously chosen org does not carry over to a new center.
        if (CommonFilterUtil.hasSsc(sscId)) {
            String firstSscId = sscId.split(",")[0];
            List<Long> orgIds = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(Long.parseLong(firstSscId), true);
            QFilter filter = (orgIds == null || orgIds.isEmpty()) ? null : new QFilter("id", "in", orgIds);
            List<ComboItem> orgItems = CommonFilterUtil.getComboItems("bos_org", filter);
            if (orgItems.isEmpty()) {
                // Adds a "不限" option with an empty value so the combo is never left empty.
                orgItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "CommonFilterUtil_0", "ssc-task-formplugin", new Object[0])), ""));
            }
            commonFilterColumn.setComboItems(orgItems);
            commonFilterColumn.setDefaultValue("");
            commonFilterColumn.setDefValue("");
        }
    }


    /**
     * Static so other plugins can reuse it; the SscCenterHelper filter is applied first, then an
     * id-in filter for orgs related to the first center, which is skipped when there are none.
     */
    public static void handleOrgF7BeforeSelect(BeforeFilterF7SelectEvent args, String sscId, IFormView view) {
        String name = args.getFieldName();
        if (("org".equals(name) || "org.id".equals(name) || "org.name".equals(name)) && StringUtils.isNotEmpty(sscId)) {
            SscCenterHelper.handleOrgF7BeforeSelect(args, sscId,view);

            String firstSscId = sscId.split(",")[0];

            List<Long> orgIds = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(Long.parseLong(firstSscId), true);
            if (orgIds != null && !orgIds.isEmpty()) {
                // 按共享中心关联组织过滤
                args.addCustomQFilter(new QFilter("id", "in", orgIds));
            }
        }
    }
}
