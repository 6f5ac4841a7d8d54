/*
 * Limits a list page's shared-service-center filter columns and organization F7 pickers to the
 * centers the user may use and that suit the running app. processFilterColumns is the entry point.
 * It looks up the org field names registered for the form and resolves the org property. It then
 * builds bos_org combo items under the main-org permission filter, narrows them by user group and
 * by center type for the app, replaces the column's items and picks a default. Default selection
 * reads and writes the page cache keys sscid, isfirstSetSSC, isSchemeFilter and customfilter, so
 * later calls on the same page keep a chosen center while it stays allowed.
 * handleOrgF7BeforeSelect restricts org F7 selection to the first listed center and passes the app
 * id and a duty scope on as custom params.
 */
package kd.ssc.task.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.eventSend.util.DutyManageDataHelper;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

/**
 * SSCId、共享中心相关工具类
 *
 */
public final class SscCenterHelper {
    private static final Log LOG = LogFactory.getLog(SscCenterHelper.class);
    // SSCId、共享中心 在页面缓存中的key
    public static final String KEY_SSCID = "sscid";

    /**
     * Cache flag that setSscDefaultValue sets to "false" once a default is chosen; while it is
     * absent (null) the next call treats the page as not yet initialised and also rewrites the
     * saved useorg custom filter.
     */
    public static final String KEY_IS_FIRST_SET_SSC = "isfirstSetSSC";

    /**
     * Read only in setSscDefaultValue; when it holds "true", the cached sscid is revalidated
     * against the current items on every call.
     */
    public static final String KEY_IS_SCHEME_FILTER = "isSchemeFilter";

    public static final String KEY_SCHEME_FILTER = "schemeFilter";

    public static final String FIELD_TASK_PROPERTY = "qualityjudge";

    /**
     * 联动业务单据与共享中心——不允许跨共享中心。
     */
    private static final Map<String, List<String>> SERVICE_MAP = new HashMap<String, List<String>>();

    static {
        // processFilterColumns compares these names with FilterColumn.getFieldName, so only listed
        // columns are rewritten, and a form missing from the map gets no center handling at all.
        SERVICE_MAP.put("task_tasktype", Arrays.asList("orgfield.name", "orgfield.id"));// 任务类型-默认责任组织
        SERVICE_MAP.put("task_checkingpoint", Arrays.asList("useorg.id", "useorg.name", "ssccenter.id", "ssccenter.name"));// 质检点添加
        SERVICE_MAP.put("task_qualitycheckscheme", Arrays.asList("ssccenter.id", "ssccenter.name"));// 质检方案
        SERVICE_MAP.put("task_qualitysamplelibrary", Arrays.asList("checkscheme.ssccenter.id", "checkscheme.ssccenter.name"));// 质检样本库
        SERVICE_MAP.put("task_qcpendingreason", Arrays.asList("useorg.id", "useorg.name", "ssccenter.id", "ssccenter.name"));// 质检挂起原因
        SERVICE_MAP.put("task_task", Arrays.asList("sscid.id", "sscid.name"));// 质检任务
        SERVICE_MAP.put("task_qcprogressrpt", Arrays.asList("sharecenter.name", "sharecenter.id"));// 质检进度报表
        SERVICE_MAP.put("task_qcpointfaildetailrpt", Arrays.asList("sharecenter.name", "sharecenter.id"));// 质检明细报表

        SERVICE_MAP.put("som_evaluative_dimension", Arrays.asList("useorg.id", "useorg.name"));// 评价维度（SSC使用组织）
        SERVICE_MAP.put("som_unsatisfied_reason", Arrays.asList("useorg.id", "useorg.name"));// 不满意原因（SSC使用组织）
        SERVICE_MAP.put("som_evaluatedetail", Arrays.asList("sscid.number", "sscid.id"));// 评价详情（SSC组织编号、名称）
        SERVICE_MAP.put("som_evaluatefeedback", Arrays.asList("sscid.number", "sscid.id"));// 问题反馈（SSC组织编号、名称）

    }

    /**
     * Static-only holder; no instances.
     */
    private SscCenterHelper() {

    }

    /**
     * 获取给定单据关联业务的 共享中心字段集合
     *
     * @param billFormId
     * @return 返回空集合，表示给定单据无联动业务
     */
    public static List<String> getSsccenterList(String billFormId) {
        // An unregistered form id, including null since HashMap accepts a null key, yields the
        // empty list, which makes processFilterColumns return at once.
        return SERVICE_MAP.getOrDefault(billFormId, Collections.emptyList());
    }

    /**
     * 定位共享中心过滤字段对应的Property
     *
     * @param billFormId
     * @param filterContainer
     * @return
     */
    public static IDataEntityProperty resolveBasedataProp(String billFormId, FilterContainer filterContainer) {
        // Sample library takes the main org of the entity its checkscheme basedata field points
        // to; the two som dimension and reason forms use useorg; detail and feedback use sscid;
        // the two qc reports use sharecenter; every other form, task_task included, gets null so
        // the caller falls back to the entity's own main org.
        if (filterContainer != null && filterContainer.getEntityType() != null) {
            if ("task_qualitysamplelibrary".equals(billFormId)) {
                IDataEntityProperty checkSchemeProp = filterContainer.getEntityType().getProperties().get("checkscheme");
                if (checkSchemeProp instanceof BasedataProp) {
                    String refEntityName = ((BasedataProp)checkSchemeProp).getBaseEntityId();
                    if (StringUtils.isNotEmpty(refEntityName)) {
                        MainEntityType refEntityType = EntityMetadataCache.getDataEntityType(refEntityName);
                        if (refEntityType != null) {
                            return refEntityType.findProperty(refEntityType.getMainOrg());
                        }
                    }
                }
                // Reached when checkscheme is not a basedata field, has no referenced entity id,
                // or the metadata lookup finds nothing.
                return null;
            } else if (!"som_evaluative_dimension".equals(billFormId) && !"som_unsatisfied_reason".equals(billFormId)) {
                if (!"som_evaluatedetail".equals(billFormId) && !"som_evaluatefeedback".equals(billFormId)) {
                    if (!"task_qcprogressrpt".equals(billFormId) && !"task_qcpointfaildetailrpt".equals(billFormId)) {
                        return null;
                    } else {
                        return filterContainer.getEntityType().getProperties().get("sharecenter");
                    }
                } else {
                    return filterContainer.getEntityType().getProperties().get("sscid");
                }
            } else {
                return filterContainer.getEntityType().getProperties().get("useorg");
            }
        } else return null;
    }

    /**
     * 处理组件过滤栏里共享中心权限的过滤
     *
     * @param listFilterColumns
     * @param formId
     * @param view
     * @param pageCache
     * @param fc
     * @param isFirstTimeFromIndex 从首页首次跳转参数key
     */
    public static void processFilterColumns(List<FilterColumn> listFilterColumns, String formId, IFormView view, IPageCache pageCache, FilterContainer fc, String isFirstTimeFromIndex) {
        // Resolved once and reused for every matching column; once the fallback below fills it,
        // later columns keep that value.
        List<String> ssccenterList = getSsccenterList(formId);
        IDataEntityProperty basedataProp = resolveBasedataProp(formId, fc);

        if (ssccenterList.isEmpty()) return;
        // 遍历查询方案中的所有字段
        for (FilterColumn fcCommonFilterColumn : listFilterColumns) {
            String columName = fcCommonFilterColumn.getFieldName();
            // 只处理定义的共享中心字段
            if (!ssccenterList.contains(columName)) continue;

            //getComboItems，处理用户组权限相关的信息
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)fcCommonFilterColumn;
            CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, pageCache, view, fc);

            // 未定位到组织属性时，取实体的主组织属性
            if (basedataProp == null) {
                // Fallback to the main-org property of the container's entity when
                // resolveBasedataProp gave nothing; if that also fails the column is left
                // untouched.
                basedataProp = commonFilterDTO.getFc().getEntityType().findProperty(commonFilterDTO.getFc().getEntityType().getMainOrg());
            }
            if (basedataProp == null) continue;


            // Permission filter is built from the org property, the form id and the DTO's app id,
            // then used to query bos_org for the candidate items.
            QFilter qFilter = PermissionFilterUtil.getMainOrgFilter((BasedataProp)basedataProp, formId, commonFilterDTO.getAppId());

            List<ComboItem> sscItems = CommonFilterUtil.getComboItems("bos_org", qFilter);
            sscItems = CommonFilterUtil.handleUserGroupFilter(sscItems, true, commonFilterDTO);
            // 根据应用类型对共享中心权限进行排除处理
            String appId = resolveAppId(commonFilterDTO.getFormView());
            filterSscItemsByAppType(sscItems, appId);
            if (!sscItems.isEmpty()) {
                List<ComboItem> comboItemList = commonFilterDTO.getCommonFilterColumn().getComboItems();
                comboItemList.clear();
                commonFilterDTO.getCommonFilterColumn().setComboItems(sscItems);
                // 设置默认值
                setSscDefaultValue(commonFilterDTO, sscItems, isFirstTimeFromIndex);
                continue;
            }
            // No permitted center remains, so the DTO is marked without right and the column keeps
            // its previous items and default.
            commonFilterDTO.setRight(false);
        }
    }

    /**
     * 设置默认组件过滤值
     *
     * @param commonFilterDTO
     * @param sscItems
     * @param isFirstTimeFromIndex 从首页首次跳转参数key
     */
    public static void setSscDefaultValue(CommonFilterDTO commonFilterDTO, List<ComboItem> sscItems, String isFirstTimeFromIndex) {
        // Read once before any writes below, so every later check compares against the value
        // cached by an earlier call.
        String cachedSscid = commonFilterDTO.getPageCache().get(KEY_SSCID);
        // First arrival from the home page: keep the cached center if it is still allowed,
        // otherwise pick one from the current org.
        if ("true".equals(commonFilterDTO.getPageCache().get(isFirstTimeFromIndex))) {
            String sscid;
            if (isSscidInItems(cachedSscid, sscItems)) {
                sscid = cachedSscid;
            } else {
                sscid = resolveEffectiveSscId(sscItems);
            }
            commonFilterDTO.getPageCache().put(KEY_SSCID, sscid);
            applyDefaultValue(commonFilterDTO, sscid);
        } else {
            // Otherwise the request's current org wins when it is among the items, e.g. org 100
            // with item values "100" and "200" gives "100"; this path returns before the
            // customfilter correction. Values that are not numeric make Long.valueOf throw.
            Long currentOrgId = RequestContext.get().getOrgId();
            if (currentOrgId != null) {
                for (ComboItem item : sscItems) {
                    if (currentOrgId.equals(Long.valueOf(item.getValue()))) {
                        commonFilterDTO.getPageCache().put(KEY_SSCID, currentOrgId.toString());
                        commonFilterDTO.getPageCache().put(KEY_IS_FIRST_SET_SSC, "false");
                        applyDefaultValue(commonFilterDTO, currentOrgId.toString());
                        return;
                    }
                }
            }
            // First default on this page: choose via ComboItemHelper, mark the flag, and rewrite
            // any saved useorg.id custom filter to the same center so the two agree.
            if (null == commonFilterDTO.getPageCache().get(KEY_IS_FIRST_SET_SSC)) {
                String sscid = ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());
                commonFilterDTO.getPageCache().put(KEY_SSCID, sscid);
                commonFilterDTO.getPageCache().put(KEY_IS_FIRST_SET_SSC, "false");
                applyDefaultValue(commonFilterDTO, sscid);
                correctCustomFilterUseOrg(commonFilterDTO, sscid);
            } else if ("true".equals(commonFilterDTO.getPageCache().get(KEY_IS_SCHEME_FILTER))) {
                String sscid;
                if (isSscidInItems(cachedSscid, sscItems)) {
                    sscid = cachedSscid;
                } else {
                    sscid = resolveEffectiveSscId(sscItems);
                }
                commonFilterDTO.getPageCache().put(KEY_SSCID, sscid);
                applyDefaultValue(commonFilterDTO, sscid);
            } else if (!isSscidInItems(cachedSscid, sscItems)) {
                String sscid = resolveEffectiveSscId(sscItems);
                commonFilterDTO.getPageCache().put(KEY_SSCID, sscid);
                applyDefaultValue(commonFilterDTO, sscid);
            }
        }
    }

    /**
     * 修正customfilter中用户保存的useorg过滤值
     */
    private static void correctCustomFilterUseOrg(CommonFilterDTO commonFilterDTO, String sscid) {
        // Custom filters are cached as a JSON array of objects whose FieldName and Value members
        // are arrays.
        String customFilterJson = commonFilterDTO.getPageCache().get("customfilter");
        if (StringUtils.isEmpty(customFilterJson)) return;

        @SuppressWarnings("unchecked")
        List<Map<String, List<Object>>> customFilterList = (List<Map<String, List<Object>>>)SerializationUtils.fromJsonString(customFilterJson, ArrayList.class);
        if (customFilterList == null) return;

        for (Map<String, List<Object>> customFilter : customFilterList) {
            List<Object> fieldNameList = customFilter.get("FieldName");
            // Only an entry with exactly one field name equal to useorg.id and exactly one value
            // is changed, e.g. FieldName ["useorg.id"], Value ["5"] becomes Value [sscid]; the
            // whole list is reserialized into the cache and the loop stops after the first such
            // entry.
            if (fieldNameList == null || fieldNameList.size() != 1) continue;
            if (!"useorg.id".equals(fieldNameList.get(0))) continue;
            List<Object> valueList = customFilter.get("Value");
            if (valueList == null || valueList.size() != 1) continue;
            valueList.clear();
            valueList.add(sscid);
            commonFilterDTO.getPageCache().put("customfilter", SerializationUtils.toJsonString(customFilterList));
            break;
        }
    }

    /**
     * 判断sscid是否在有效的共享中心列表中
     */
    private static boolean isSscidInItems(String sscid, List<ComboItem> sscItems) {
        // Empty id or empty list gives false; matching is exact string equality with the item
        // value, so "0100" does not match "100".
        if (StringUtils.isEmpty(sscid) || CollectionUtils.isEmpty(sscItems)) return false;
        for (ComboItem item : sscItems) {
            if (sscid.equals(item.getValue())) return true;
        }
        return false;
    }

    /**
     * 按当前组织从有效列表中获取共享中心
     */
    private static String resolveEffectiveSscId(List<ComboItem> sscItems) {
        // Center choice from the item list and current org id is delegated to
        // ComboItemHelper.getSscId.
        return ComboItemHelper.getSscId(sscItems, RequestContext.get().getOrgId());
    }

    /**
     * 设置组件默认值
     */
    public static void applyDefaultValue(CommonFilterDTO commonFilterDTO, String sscid) {
        // Both default setters receive the same id so the column's two default values stay equal.
        commonFilterDTO.getCommonFilterColumn().setDefaultValue(sscid);
        commonFilterDTO.getCommonFilterColumn().setDefValue(sscid);
    }

    /**
     * 获取有效应用ID（优先cusAppId）
     */
    public static String resolveAppId(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        String cusAppId = (String)view.getFormShowParameter().getCustomParam("cusAppId");
        // A non-empty cusAppId custom param overrides the form's app id; otherwise the form's app
        // id is returned as is.
        return StringUtils.isNotEmpty(cusAppId) ? cusAppId : appId;
    }

    /**
     * 根据共享中心类别对组织权限进行处理,排除给定类别的共享中心。
     *
     * @param sscItems 共享中心下拉项
     * @param sscTypeList sscType的列表
     */
    public static void excludeSscByType(List<ComboItem> sscItems, List<String> sscTypeList) {
        if (CollectionUtils.isEmpty(sscItems)) {
            return;
        }
        // All item values must parse as Long; their types are fetched in one batch call.
        List<Long> sscIdList = sscItems.stream().map(p -> Long.valueOf(p.getValue())).collect(Collectors.toList());
        Map<Long, String> sscTypeMap = DutyManageDataHelper.getSSCTypeByBatch(sscIdList);

        sscItems.removeIf(p -> {
            Long sscId = Long.valueOf(p.getValue());
            // A center with no type in the map counts as GM, so untyped centers are removed for
            // HSTC and HSOM but kept for other apps.
            String sscType = sscTypeMap.getOrDefault(sscId, SSCTypeEnum.GM.getValue());
            return sscTypeList.contains(sscType);
        });
    }

    /**
     * 根据应用类型过滤共享中心
     */
    public static void filterSscItemsByAppType(List<ComboItem> sscItems, String appId) {
        // HSTC and HSOM remove GM and FI centers; every other app id, null included, removes HR
        // centers.
        if (AppTypeEnum.HSTC.getValue().equals(appId) || AppTypeEnum.HSOM.getValue().equals(appId)) {
            // HSTC、HSOM：排除GM、FI类型的共享中心
            excludeSscByType(sscItems, Arrays.asList(SSCTypeEnum.GM.getValue(), SSCTypeEnum.FI.getValue()));
        } else {
            // 其他应用：排除HR类型的共享中心
            excludeSscByType(sscItems, Collections.singletonList(SSCTypeEnum.HR.getValue()));
        }
    }

    /**
     * 在共享中心列表中，根据共享中心类型筛选共享中心。
     *
     * @param sscStrList,id字符串类型
     * @param sscIdLong
     * @param appId
     */
    public static void retainSscByType(ArrayList<String> sscStrList, HashSet<Long> sscIdLong, String appId) {
        // 筛选condition 中的共享中心，那些是允许选择的
        List<Long> sscIdList = new ArrayList<>(8);
        if (CollectionUtils.isNotEmpty(sscStrList)) {
            for (String sscStr : sscStrList) {
                sscIdList.add(Long.valueOf(sscStr));
            }
        }
        // Type lookup done once for all ids before the loop.
        Map<Long, String> sscTypeMap = DutyManageDataHelper.getSSCTypeByBatch(sscIdList);
        for (String item : sscStrList) {
            Long sscId = Long.valueOf(item);
            // A center missing from the map gets a null type here, unlike excludeSscByType: it is
            // dropped for HSTC and HSOM and kept for other apps. Results are added to the caller's
            // set and existing entries stay.
            String sscType = sscTypeMap.get(sscId);
            if (AppTypeEnum.HSTC.getValue().equals(appId) || AppTypeEnum.HSOM.getValue().equals(appId)) {
                // HSTC、HSOM只保留HR类型的共享中心
                if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            } else if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                sscIdLong.add(sscId);
            }
        }
    }

    /**
     * F7过滤：按所在共享中心限制组织的选择范围。
     *
     * @param args
     * @param sscId 所在共享中心
     */
    public static void handleOrgF7BeforeSelect(BeforeFilterF7SelectEvent args, String sscId) {
        // Without a view the app id passed on is "ssc".
        handleOrgF7BeforeSelect(args, sscId, null);
    }

    public static void handleOrgF7BeforeSelect(BeforeFilterF7SelectEvent args, String sscId, IFormView view) {
        String name = args.getFieldName();
        // Only the six org field names proceed, and only with a non-empty center id.
        if (!"org".equals(name)
                && !"org.id".equals(name)
                && !"org.name".equals(name)
                && !"orgid".equals(name)
                && !"orgid.id".equals(name)
                && !"orgid.name".equals(name)
                || StringUtils.isEmpty(sscId)) {
            return;
        }

        // sscId may be a comma-separated list; only the first entry is used, e.g. "101,102" gives
        // 101, and a non-numeric entry makes parseLong throw.
        String firstSscId = sscId.split(",")[0];
        
        // 获取ServiceAppId
        String appId = (view != null) ? resolveAppId(view) : "ssc"; // 无视图时默认使用 "ssc"
        
        beforeFilterContainerF7(args, Long.parseLong(firstSscId), appId);
        
        // 设置默认职能ID
        List<String> dutyScopeList = kd.ssc.task.business.helper.DutyManageDataHelper.querySSCDutyScope(Long.parseLong(firstSscId));
        if (dutyScopeList != null && !dutyScopeList.isEmpty()) {
            args.addCustomParam("orgFuncId", dutyScopeList.get(0));
        }
    }

    public static void beforeFilterContainerF7(BeforeFilterF7SelectEvent args, Long sscId, String appId) {
        // Range restriction is delegated to OrgF7ViewShowHelper before the app id is attached as
        // ServiceAppId.
        OrgF7ViewShowHelper.beforeFilterContainerF7(args, sscId);
        // 设置ServiceAppId
        args.addCustomParam("ServiceAppId", appId);
    }

}
