package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ApproverListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.VoucherNoListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sdk.fi.ssc.extpoint.disRebuild.disenum.DisTaskSourceEnum;
import kd.ssc.enums.SSCTypeEnum;
import kd.ssc.enums.TaskApprovePageInvokerEnum;
import kd.ssc.enums.TaskPoolTypeEnum;
import kd.ssc.enums.TaskStateEnum;
import kd.ssc.enums.approveRebuild.AppTypeEnum;
import kd.ssc.enums.quality.QualityOperationEnum;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.task.business.helper.DutyManageDataHelper;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.business.task.TaskQcOperationRecordHelper;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.common.ListColumnDisplay;
import kd.ssc.task.common.QualityCheckSchemeUtil;
import kd.ssc.task.common.SwitchBillListEntryEntity;
import kd.ssc.task.common.quality.QualityTaskHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.dis.TaskAutoDisTaskPro;
import kd.ssc.task.factory.TaskCommonFilterFactory;
import kd.ssc.task.formplugin.quality.QualityApprovalPendingHelper;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.helper.SscCenterHelper;
import kd.ssc.task.helper.TaskQueryServiceHelper;
import kd.ssc.task.image.SscImageServiceHelper;
import kd.ssc.task.image.SscImageServiceUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.TaskListFilterHelper;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;
import kd.ssc.task.userworkload.TaskUserWorkLoadHelper;
import kd.ssc.task.util.SscLicenseUtil;

/**
 * List plugin for quality check tasks. It switches the grid between task_task and task_taskhistory
 * by pool type, shapes the filter panel, and runs delete, assign, reassign, recycle, pause,
 * discard and image actions behind a per-button permission check. Shared state is kept in the page
 * cache under string keys that the handlers below read from one another.
 */
public class QualityCheckManagementListPlugin extends AbstractListPlugin implements ClickListener, ItemClickListener {

    /**
     * Role ids passed to TeamLeaderApi.isAdminRoleByControlScenario when a user group F7 opens. A
     * match turns off own-group control.
     */
    private static final String[] roleIds = new String[]{"HXLFBW8ZGNH","HXLT47Z1L8S", "/JFEAD2U2A1R"};
    private static final Log log = LogFactory.getLog(QualityCheckManagementListPlugin.class);

    private boolean isFirstInitialForCommonFilter = false;
    private List<IListColumn> listColumns = new ArrayList<>();
    private List<FilterColumn> listFilterColumns = new ArrayList<>();
    private List<FilterColumn> fastFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>(16);
    /**
     * Field names that reBuildCommonFilter matches for the scheme and library common filters.
     */
    private String qualityCheckFilter = "qualitysamplelibrary.checkscheme.name";
    private String qualityLibraryFilter = "qualitysamplelibrary.number";
    private static final String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";
    /**
     * Maps each toolbar item key to the permission item id that permission() checks. Every key
     * sent to permission() from itemClick needs an entry here.
     */
    private static Map<String, String> permissionMap = new HashMap<>(7);

    /**
     * Batch size for id lists in openRedistributeForm. Each IN expression holds at most 1000 ids.
     */
    private static final int RUNPAGESIZE = 1000;

    //单据类型id缓存key
    private static final String BILL_TYPE_JSON = "billTypeJson";

    static {
        //质检任务前端权限处理
        permissionMap.put("quality_delete", "4715e1f1000000ac");
        permissionMap.put("quality_assignimme", "3FM3FR5W5OOB");
        permissionMap.put("quality_assigntask", "2STQTJ0/14T6");
        permissionMap.put("quality_returnassigntask", "16G+3Q55J2QA");
        permissionMap.put("quality_viewphoto", "/KT4ZAX6VRY0");
        permissionMap.put("quality_qingviewlist", "16G+83U7CY=/");
        permissionMap.put("quality_export", "4730fc9f000004ae");
        permissionMap.put("quality_recycle", "350U13O0WKB+");
        permissionMap.put("quality_cancelrecycle", "350UZ94KHS0L");
        permissionMap.put("quality_pause","3D0XKLZXMPM8");
        permissionMap.put("quality_cancelpause","3D0XNHQU6KKI");
        permissionMap.put("quality_discard","3G+67S/Q53RL");
    }

    /**
     * 绑定数据前，用于处理动态过滤器的逻辑，这里主要控制并且|或者按钮不可切换
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // 输入框查询事件（快速过滤条中录入文字按回车查询），控制并且/或者按钮的显示；
        FilterContainer filterContainerap = this.getControl("filtercontainerap");
        // Text entered in the fast filter bar is always combined with AND.
        filterContainerap.addQueryByOrListener(event -> {
            event.setQueryByOr(false);
        });
    }

    /**
     * 控制平铺
     * @param args
     */
    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        args.setNewFilter(false);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();

        // 构造必要的过滤条件
        QFilter filterQualityCheckTask = new QFilter("qualitysamplelibrary",
                ">", 0);
        // Only tasks linked to a sample library (id above 0) are quality check tasks. Without this
        // filter, every task would be listed.
        filters.add(filterQualityCheckTask);

        //处理平台二开指定方案跳转过来的查询
        String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
        // Appending "" turns a missing cache entry into the text "null", so the "0" comparison
        // below never receives a null.
        String schemeId = getPageCache(somSchemeIdKey) + "";
        String sscId = getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        // Scheme id "0" means all smart schemes of the cached shared centre. The plain checkscheme
        // filter is replaced by an IN over every task_smartcheckscheme of that centre. If the
        // centre has no smart scheme, the IN list is empty.
        if ("0".equals(schemeId) && StringUtils.isNotBlank(sscId)) {
            QFilter qFilter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
            List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("task_smartcheckscheme", new QFilter[]{qFilter}, null, -1);
            QFilter delFilter = null;
            // Only the first checkscheme.id filter is removed.
            for (QFilter filter : filters) {
                if (filter.getProperty().equals("qualitysamplelibrary.checkscheme.id")) {
                    delFilter = filter;
                    break;
                }
            }
            if (delFilter != null) {
                filters.remove(delFilter);
            }
            filters.add(new QFilter("qualitysamplelibrary.smartcheckscheme.id", "in", schemeIds));
        }
        //处理用户组管控
        String pageCacheByKey = getPageCache("identity");
        // A user not cached as sysadmin sees only tasks that have a user group (id not 0) and
        // whose group is one the user manages in the cached shared centre.
        if (!"sysadmin".equals(pageCacheByKey)) {
            QFilter leaderGroupFilter = new QFilter("usergroup", "!=",0L);
            Long currUserId = RequestContext.get().getCurrUserId();
            IPageCache pageCache = this.getPageCache();
            Set<Long> manageGroupSet = UserGroupHelper.getManageGroupOwnCtl(Long.valueOf(sscId), currUserId, false, pageCache);
            QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
            filters.add(leaderGroupFilter);
            filters.add(leaderGroupFilter2);
        }
        // 把过滤操作提前到插件的setFilter事件，则过滤字段排序生效。
        e.setOrderBy("taskcreatetime desc,receivetime desc, qualitychecktime desc");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //公共条件
        this.listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        //快速查询条件
        this.fastFilterColumns = args.getFilterContainerInitEvent().getFastFilterColumns();
        //方案条件
        this.schemeFilterColumns = args.getFilterContainerInitEvent().getSchemeFilterColumns();
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();

        String billFormId = showParameter.getBillFormId();

        FilterContainer filterContainer = this.getControl("filtercontainerap");

        //处理过滤中心项目：共享中心选人、分配、重分配，启用停用，质检任务名称
        SscCenterHelper.processFilterColumns(listFilterColumns, billFormId, getView(), getPageCache(), filterContainer, IS_FIRSTTIME_FROM_INDEX);
        //需要移除的过滤字段
        List<String> needRemoveColumnNameList = Arrays.asList("expirestate", "creator.name",
                "personid.name", "applytime", "expenseitem", "supplier", "billno");
        //公有条件不可移除
        CommonFilterUtil.setCanRemove(this.listFilterColumns, false);
        //移除不需要的过滤字段
        removeFilterForCheck(this.listFilterColumns, needRemoveColumnNameList);
        // Fast filters lose the same fields as the common filters. Scheme filters use their own
        // list.
        removeFilterForCheck(this.fastFilterColumns, needRemoveColumnNameList);

        List<String> schemeRemove = Arrays.asList("applytime", "costdept.name", "expenseamount", "expenseitem", "supplier");
        removeFilterForCheck(this.schemeFilterColumns, schemeRemove);

        // Set by afterCreateNewData and cleared here, so only the first panel build rebuilds the
        // common filters without a search event.
        if (isFirstInitialForCommonFilter) {
            isFirstInitialForCommonFilter = false;
            // 第一次进入时，无需过滤条件变更事件
            reBuildCommonFilter(this.listFilterColumns, null);
            this.handleToolBarState(this.getView());
        }

        // An "isright" entry in the page cache closes this list and opens the form through
        // TeamLeaderApi with this caption instead.
        String isright = this.getPageCache().get("isright");
        if (isright != null) {
            this.getView().close();
            Map<String, String> paramMap = new HashMap<>(16);
            paramMap.put("caption", ResManager.
                    loadKDString("质检任务管理列表", "QualityCheckManagementListPlugin_64",
                            "ssc-task-formplugin", new Object[0]));
            TeamLeaderApi.showForm(getView(), paramMap);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //保存用户列表分页设置
        Object setListUserConfig = getPageCache("setListUserConfig");
        // The first call only leaves a marker. From the second call on, the grid's current page
        // size is stored under "qualitytask-admin", which setMetaData reads back, and the page row
        // cache is cleared.
        if (setListUserConfig != null) {
            BillList billList = (BillList) this.getControl("billlistap");
            ListUserConfig instance = new ListUserConfig();
            instance.setPageRows(billList.getPageRow());
            instance.store("qualitytask-admin");
            PageRowCacheUtils.clearPageRowcache(this.getView().getPageId());
        } else {
            this.setPageCache("setListUserConfig", "1");
        }

        String poolType = this.getPageCache("pooltype");
        // The completed pool reads from task_taskhistory, and every other pool from task_task.
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(poolType)) {
            this.switchGridBillFormID("task_taskhistory", listFilterColumns);
        } else {
            this.switchGridBillFormID("task_task", listFilterColumns);
        }

        // Must come after the grid switch, because setMetaData replaces listColumns.
        args.setListColumns(listColumns);
    }

    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String fieldKey = args.getListFieldKey();
        // The state combo keeps only values that map to a TaskStateEnum and are not in the list
        // below. Unknown values are dropped as well.
        if ("state".equals(fieldKey)) {
            List<ValueMapItem> comboItems = args.getComboItems();
            List<TaskStateEnum> notNeedShowStates = Arrays.asList(TaskStateEnum.TO_UPLOAD_IMAGE, TaskStateEnum.TO_BE_AUDIT, TaskStateEnum.PAUSE,
                    TaskStateEnum.RESCAN, TaskStateEnum.REUPLOAD_IMAGE, TaskStateEnum.AUDIT_PASSED,
                    TaskStateEnum.AUDIT_NOTPASSED, TaskStateEnum.CANCEL, TaskStateEnum.FLOWBACK);
            comboItems.removeIf(p -> {
                TaskStateEnum taskState = TaskStateEnum.getTaskState(p.getValue());
                return taskState == null || notNeedShowStates.contains(taskState);
            });
        }
    }

    /**
     * 过滤面板查询事件，获取选择后的过滤条件
     *
     * @param args
     */
    @Override
    public void filterContainerSearchClick(final FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //解析共享中心
        Map<String, List<Object>> sscCenterFilter = args.getCurrentCommonFilter();
        // When a shared centre filter whose name ends in ".id" changes, the first chosen centre is
        // stored under "sscid", which beforeShowBill passes to opened bills.
        if (sscCenterFilter != null) {
            List<Object> fieldNames = sscCenterFilter.get("FieldName");
            //字段名称可能为空
            if (fieldNames != null && !fieldNames.isEmpty()) {
                String fieldName = (String) fieldNames.get(0);
                ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
                String billFormIdForSearch = showParameter.getBillFormId();
                List<String> ssccenterList = SscCenterHelper.getSsccenterList(billFormIdForSearch);
                if (fieldName.endsWith(".id") && ssccenterList.contains(fieldName)) {
                    List<Object> values = sscCenterFilter.get("Value");
                    if (values != null && !values.isEmpty()) {
                        String newSscid = String.valueOf(values.get(0));
                        if (StringUtils.isNotEmpty(newSscid)) {
                            this.getPageCache().put("sscid", newSscid);
                        }
                    }
                }
            }
        }

        // 处理第一次过滤条件
        Map<String, List<Object>> curCommonFilterMap = args.getCurrentCommonFilter();
        List<String> nullFieldValues = Arrays.asList("tasktypeid.id", "orgid.id", "billtype.id", "qualitysamplelibrary.checkscheme.id");
        boolean isCleared = false;
        boolean isClearLibrary = false;
        boolean isClearGroup = false;
        boolean isRequiredClearState = false;
        boolean selectCurMonthOnSearchClick = false;
        String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
        if (curCommonFilterMap != null && curCommonFilterMap.get("FieldName") != null && !curCommonFilterMap.get("FieldName").isEmpty()) {
            List<Object> curFieldNames = curCommonFilterMap.get("FieldName");
            // Only the first field name of the changed common filter decides which dependent
            // filters are cleared below.
            String curComFieldName = curFieldNames.get(0).toString();
            // Changing the shared centre or the group clears the dependent filters. Changing the
            // centre also clears the group and resets the cached scheme id, so an old scheme does
            // not carry over into a new centre.
            if ("sscid.id".equals(curComFieldName) || "usergroup.id".equals(curComFieldName)) {
                isCleared = true; //共享或者组处理
                if ("sscid.id".equals(curComFieldName)) {
                    isClearGroup = true;
                    setPageCache(somSchemeIdKey, "");
                }
            } else if ("qualitysamplelibrary.checkscheme.id".equals(curComFieldName)) {
                isClearLibrary = true; //质检库处理
                List<Object> curValues = curCommonFilterMap.get("Value");
                //获取当前选择的方案id，刷新库表内数据
                setPageCache(somSchemeIdKey, curValues.get(0).toString());
            } else if ("pooltype".equals(curFieldNames.get(0))) {
                //当前选择任务池
                isRequiredClearState = true;
                //若选择已归档，默认是当月时间范围
                if (TaskPoolTypeEnum.COMPLETE.getValue().equals(curCommonFilterMap.get("Value").get(0))) {
                    selectCurMonthOnSearchClick = true;
                }
            } else if ("billtype.id".equals(curFieldNames.get(0))) {
                //处理单据id
                List<String> collect = curCommonFilterMap.get("Value")
                        .stream().filter(p -> p instanceof String).map(Object::toString)
                        .filter(kd.bos.util.StringUtils::isNotEmpty).collect(Collectors.toList());
                // Non-string and empty values are dropped first, and each remaining value must
                // parse as a long. Example: ["101", "", 5] is cached as [101]. imageDisplayCtrl
                // reads this JSON.
                List<Long> billTypeIdList = collect.stream().map(Long::parseLong).collect(Collectors.toList());
                getPageCache().put(BILL_TYPE_JSON, SerializationUtils.toJsonString(billTypeIdList));
            }
        }
        ListView view = (ListView) this.getView();
        SearchClickEvent searchClickEvent = args.getSearchClickEvent();
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");

        // Stays task_task unless a pool type filter names the completed pool.
        String billFormId = "task_task";
        // 众多公共条件识别
        if (customlist != null && customlist.size() > 0) {
            for (int i = 0; i < customlist.size(); i++) {

                Map<String, List<Object>> filterMap = customlist.get(i);
                List<Object> listValue = filterMap.get("Value");
                List<Object> listFieldName = filterMap.get("FieldName");
                String fieldName = null;
                String fieldValue = null;
                String curFieldName = listFieldName.get(0).toString();
                // FieldName and Value are parallel lists: the value at index j belongs to the
                // field name at index j.
                for (int j = 0; j < listFieldName.size(); j++) {
                    fieldName = listFieldName.get(j).toString();
                    fieldValue = listValue.get(j).toString();
                    if ("pooltype".equalsIgnoreCase(fieldName)) {
                        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(fieldValue)) {
                            billFormId = "task_taskhistory";
                        }
                        // The cached pool type drives the toolbar, column visibility, the log
                        // entity and the history lookups.
                        this.setPageCache("pooltype", fieldValue);
                    } else if ("sscid.id".equalsIgnoreCase(fieldName)) {
                        // This centre id is used by permission checks, the F7 limits, the user
                        // group filter in setFilter and the column rules.
                        this.setPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID", fieldValue);
                    } else if ("usergroup.id".equals(fieldName)) {
                        //清空缓存值
                        if (isClearGroup) {
                            // After a centre change, the previous group choice is dropped before
                            // the new values are cached.
                            this.getPageCache().put("usergroupid", "");
                            this.getPageCache().put("cusUserGroupIdList", "");
                        }
                        if (CollectionUtils.isEmpty(listValue)) {
                            continue;
                        }
                        //多选过滤条件缓存
                        List<String> cusUserGroupIdList = new ArrayList<>(8);
                        for (Object value : listValue) {
                            String str = (String) value;
                            if (kd.bos.util.StringUtils.isNotEmpty(str)) {
                                cusUserGroupIdList.add(str);
                            }
                        }
                        // Example: values ["201", "", "202"] are cached as ["201","202"].
                        this.getPageCache().put("cusUserGroupIdList", SerializationUtils.toJsonString(cusUserGroupIdList));
                    }
                }

                // After a centre or group change, the bill type, task type, organisation and
                // scheme values are emptied. The bill type cache is emptied too, so the image
                // button stops following old bill types.
                if (nullFieldValues.contains(curFieldName) && isCleared) {
                    //共享中心选择变更后，当前是单据、任务类型、受理部门
                    listValue.clear();
                    getPageCache().put(BILL_TYPE_JSON, "");
                } else if ("qualitysamplelibrary.id".equals(curFieldName) && (isCleared || isClearLibrary)) {
                    //共享中心选择变更后或者质检方案选择变更后，当前是质检库
                    listValue.clear();
                } else if (isRequiredClearState && "state".equals(fieldName)) {
                    listValue.clear();
                }
            }
        }

        // 众多快速过滤条件识别
        if (schemelist != null && schemelist.size() > 0) {
            TaskListFilterHelper.extracted(schemelist);
            for (int i = 0; i < schemelist.size(); i++) {
                Map<String, List<Object>> schemeMap = schemelist.get(i);
                List<Object> listValue = schemeMap.get("Value");
                List<Object> listFieldName = schemeMap.get("FieldName");

                if ("pooltype".equals(listFieldName.get(0))) {
                    String pooltype = listValue.get(0).toString();
                    this.setPageCache("pooltype", pooltype);
                    if (TaskPoolTypeEnum.COMPLETE.getValue().contains(pooltype)) {
                        billFormId = "task_taskhistory";
                    }
                } else if ("sscid.name".equals(listFieldName.get(0))) {
                    // A shared centre in the scheme filter must carry its ids. Without them the
                    // search stops with a "choose a shared centre" error.
                    Object idList = schemeMap.get("Id");
                    if (idList == null) {
                        String msg = ResManager.loadKDString(
                                "请选择共享中心。",
                                "QualityCheckManagementListPlugin_0",
                                "ssc-task-formplugin", new Object[0]);
                        throw new KDBizException(msg);
                    }
                    List<String> sscIdList = (List<String>) idList;
                    String firstSscId = sscIdList.get(0);
                    if (kd.bos.util.StringUtils.isNotEmpty(firstSscId)) {
                        this.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID", firstSscId);
                    }
                }
            }
        }
        // 调整过滤条件输入以及标签
        reBuildCommonFilter(this.listFilterColumns, customlist);
        setUserGroupDefault(isClearGroup, customlist);
        this.handleToolBarState(view);

        switchGridBillFormID(billFormId, this.listFilterColumns);
        //选择已归档时默认时间范围为当月
        if (customlist != null && selectCurMonthOnSearchClick) {
            for (Map<String, List<Object>> customMap : customlist) {
                if ("completetime".equals(customMap.get("FieldName").get(0))) {
                    customMap.put("Value", Collections.singletonList(CompareTypeEnum.THISMONTH.getId()));
                }
            }
        }
    }


    /**
     * 设置受理组的默认值，如果没有，默认为空
     * @param isRequiredClearGroup
     * @param customlist
     */
    private void setUserGroupDefault(boolean isRequiredClearGroup, List<Map<String, List<Object>>> customlist) {
        // Acts only after a shared centre change.
        if (!isRequiredClearGroup) {
            return;
        }
        for (Map<String, List<Object>> customMap : customlist) {
            List<Object> listValue = customMap.get("Value");
            List<Object> listFieldName = customMap.get("FieldName");
            String fieldName = (String)listFieldName.get(0);
            if (!"usergroup.id".equals(fieldName)) {
                continue;
            }
            // sysadmin gets an empty default, and other users get the first group option. With no
            // options the method returns and leaves the submitted value as it was.
            String defaultValue = "";//设置默认值
            //解析listFilterColumns，找到usergroup.name，并设置
            for (int k = 0; k < this.listFilterColumns.size(); k++) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) this.listFilterColumns.get(k);
                if ("usergroup.name".equals(commonFilterColumn.getFieldName())) {
                    IPageCache pageCache = this.getPageCache();
                    String identity = pageCache.get("identity");
                    //sysadmin兼容
                    if("sysadmin".equals(identity)) {
                        commonFilterColumn.setDefaultValue(defaultValue);
                    }else {
                        List<ComboItem> comboItems = commonFilterColumn.getComboItems();
                        if (comboItems == null || comboItems.size() == 0) {
                            return;
                        }
                        defaultValue = comboItems.get(0).getValue();
                        commonFilterColumn.setDefaultValue(defaultValue);
                    }
                }
            }
            //设置值
            listValue.set(0, defaultValue);
            break;
        }
    }

    private void viewPhoto(Object selectedRowId) {
        String poolType = this.getPageCache("pooltype");
        boolean isHistoryTask = TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType);
        // The completed pool reads from history. Only the first returned row is used.
        DynamicObjectCollection selectedRowData =
                TaskQueryServiceHelper.getDataTasklist(selectedRowId, isHistoryTask);
        String billid = (String) selectedRowData.get(0).get("billid");
        String imageNumber = selectedRowData.get(0).getString("imagenumber");
        String billtype = selectedRowData.get(0).getString("billtype.bindbill.number");
        String isEdit = "0";
        SscImageServiceHelper.viewphoto(imageNumber, billid, billtype, this.getView(), isEdit);
    }

    /**
     * Each toolbar case checks the selection first and then permission(). permission() needs the
     * shared centre id in the page cache.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        String itemKey = evt.getItemKey();    //获取项标识
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();//所有被选择的数据行集合

        switch (itemKey) {
            //删除
            case "quality_delete":
                // Only delete and immediate assign also guard against a null selection.
                if (null == selectedRows || selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    this.delete();
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“删除”的权限。",
                                    "QualityCheckManagementListPlugin_29",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;

            //刷新
            case "refresh":
                this.refreshBillList();
                break;

            // 立即分配
            case "quality_assignimme":
                if (null == selectedRows || selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    this.assign(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“立即分配”的权限。",
                                    "QualityCheckManagementListPlugin_30",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;

            //轻分析
            case "quality_qingviewlist":
                // Analysis and export work on the current filters and need no selection.
                if (permission(itemKey)) {
                    qingView();
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“轻分析”的权限。",
                                    "QualityCheckManagementListPlugin_31",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;

            case "quality_export":
                if (permission(itemKey)) {
                    this.getView().invokeOperation("exportlistbyselectfields");
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“导出”的权限。",
                                    "QualityCheckManagementListPlugin_32",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;

            // 重分配
            case "quality_returnassigntask":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    reAssign(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“重分配”的权限。",
                                    "QualityCheckManagementListPlugin_33",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;

            case "quality_viewphoto":    //查看影像
                // Viewing images needs exactly one selected row.
                if (selectedRows.size() > 1 || selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择一行数据。",
                                    "QualityCheckManagementListPlugin_1",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    Object selectedRowId = selectedRows.get(0).getPrimaryKeyValue();
                    this.viewPhoto(selectedRowId);
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“查看影像”的权限。",
                                    "QualityCheckManagementListPlugin_28",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;
            case "quality_recycle":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    recycle(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“回收”的权限。",
                                    "QualityCheckManagementListPlugin_40",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;
            case "quality_cancelrecycle":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    cancelRecycle(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“取消回收”的权限。",
                                    "QualityCheckManagementListPlugin_41",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;
            case "quality_pause":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    // Pause refreshes the list later, in closedCallBack, after the reason dialog
                    // closes.
                    qualityPause(selectedRows);
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“暂挂”的权限。",
                                    "QualityCheckManagementListPlugin_43",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;
            case "quality_cancelpause":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    qualityCancelPause(selectedRows);
                    // Cancel pause finishes at once, so the list is refreshed here.
                    this.refreshBillList();
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString(
                                    "您没有“质检任务管理”的“取消暂挂”的权限。",
                                    "QualityCheckManagementListPlugin_44",
                                    "ssc-task-formplugin",
                                    new Object[0]));
                }
                break;
            case "quality_assigntask":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。",
                                    "QualityCheckManagementListPlugin_34",
                                    "ssc-task-formplugin", new Object[0]));
                    return;
                } else if (permission(itemKey)) {
                    assignTask(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您没有“质检任务管理”的“任务分配”的权限。",
                                    "QualityCheckManagementListPlugin_47",
                                    "ssc-task-formplugin", new Object[0]));
                }
                break;
            case "quality_discard":
                // Discard with no selection returns without a tip.
                if (selectedRows.size() == 0) {
                    return;
                } else if (permission(itemKey)) {
                    discardTask(selectedRows.getPrimaryKeyValues());
                } else {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("您没有“质检任务管理”的“废弃”的权限。",
                                    "QualityCheckManagementListPlugin_51",
                                    "ssc-task-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重分配
     * 1 获取选中的taskid 集合
     * 2 查询这些task的信息
     * 3 传到任务分派界面
     *
     * @param selectedRowIds
     */
    private void reAssign(Object[] selectedRowIds) {
        // A single selected task outside the processing pool blocks the whole reassignment.
        if (isUnHandingTask(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有处理中环节的任务才允许重分配，请重新选择。",
                    "QualityCheckManagementListPlugin_12",
                    "ssc-task-formplugin", new Object[0]));
        } else {
            List<Long> taskidList = new ArrayList<>(10);
            StringBuilder sbTaskId = new StringBuilder();
            for (Object selectedRow : selectedRowIds) {
                // Primary keys are cast to Long, so the list's keys must be Long values.
                taskidList.add((Long) selectedRow);
                sbTaskId.append(selectedRow);
                sbTaskId.append(',');
            }
            if (sbTaskId.length() > 0) {
                sbTaskId.deleteCharAt(sbTaskId.length() - 1);
            }
            // Ids are cached comma-joined, so 11 and 12 become "11,12". closedCallBack splits them
            // back when the dispatch form closes.
            this.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID", sbTaskId.toString());
            this.openRedistributeForm(taskidList, "redistributetask");
        }
    }

    /**
     * 任务分配，校验是否为待分配
     *
     * @param selectedRowIds
     */
    private void assignTask(Object[] selectedRowIds) {
        // Blocked when any selected task is outside the to-be-dis pool or is in the recycle state.
        if (isUnNeedToDoTask(selectedRowIds) || isRecycle(selectedRowIds)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "仅待分配状态的质检任务支持分配。",
                            "QualityCheckManagementListPlugin_10",
                            "ssc-task-formplugin",
                            new Object[0]));
            return;
        }
        List<Long> taskidList = new ArrayList<>(10);
        StringBuilder sbTaskId = new StringBuilder();
        for (Object selectedRow : selectedRowIds) {
            taskidList.add((Long) selectedRow);
            sbTaskId.append(selectedRow);
            sbTaskId.append(',');
        }
        if (sbTaskId.length() > 0) {
            sbTaskId.deleteCharAt(sbTaskId.length() - 1);
        }

        this.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID", sbTaskId.toString());
        this.openRedistributeForm(taskidList, "distributetask");
    }

    private void discardTask(Object[] selectedRowIds) {
        // Only tasks in the to-be-dis pool can be discarded. The confirm dialog leads to
        // "btndiscard" in confirmCallBack.
        if (isUnNeedToDoTask(selectedRowIds)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "仅待分配环节的质检任务支持废弃。",
                            "QualityCheckManagementListPlugin_65",
                            "ssc-task-formplugin",
                            new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btndiscard", this);
        String strDeleteConfirmTip = ResManager.loadKDString(
                "废弃质检任务操作不可逆，确认废弃选择的质检任务吗？",
                "QualityCheckManagementListPlugin_52",
                "ssc-task-formplugin",
                new Object[0]);
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }

    /**
     * 进入轻分析界面
     */
    private void qingView() {
        BillList list = (BillList) this.getControl("billlistap");
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_administrateqing");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        String pooltype = this.getPageCache("pooltype");

        // The grid's current filters go to the analysis page in serialized form. The page id is
        // passed so that page can read this page's cache.
        String qFilter = getGeneralFiler(list);
        String qingbillFormID = "task_task";
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(pooltype)) {
            qingbillFormID = "task_taskhistory";
        }
        showParameter.setCustomParam("qFilter", qFilter);
        showParameter.setCustomParam("billFormId", qingbillFormID);
        showParameter.setCustomParam("pooltype", pooltype);
        showParameter.setCustomParam("personid", RequestContext.get().getUserId());
        String pageId = this.getView().getPageId();
        //存个pageId 便于轻分析取缓存
        showParameter.setCustomParam("pageId", pageId);

        //传递父页面id
        FormShowParameter parent = this.getView().getFormShowParameter();
        // The new tab gets this list's parent page as its parent.
        showParameter.setParentPageId(parent.getParentPageId());
        view.showForm(showParameter);
    }

    /**
     * 进行任务分配
     *
     * @param selectedRowIds
     */
    private void assign(Object[] selectedRowIds) {
        if (isUnNeedToDoTask(selectedRowIds) || isRecycle(selectedRowIds)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "仅待分配状态的质检任务支持分配。",
                            "QualityCheckManagementListPlugin_10",
                            "ssc-task-formplugin",
                            new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btnassigntask", this);
        String strDeleteConfirmTip = ResManager.loadKDString(
                "您所选质检任务将分配给质检员，确认执行？",
                "QualityCheckManagementListPlugin_11",
                "ssc-task-formplugin",
                new Object[0]);
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);

    }

    /**
     * 判断所选的任务是否可分配/
     *
     * @param ids
     */
    private boolean isUnNeedToDoTask(Object ids) {
        // True when at least one id is a task_task row outside the to-be-dis pool. Ids found only
        // in task_taskhistory do not count.
        ORM orm = ORM.create();
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        return orm.exists("task_task", new QFilter[]{filterId, filterPoolType});
    }

    /**
     * True when at least one id is a task_task row outside the processing pool.
     */
    private boolean isUnHandingTask(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.PROCESSING.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterPoolType});
    }

    /**
     * True when at least one selected task is not in the checking state.
     */
    private boolean isUnChecking(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterState = new QFilter("state", "!=", TaskStateEnum.CHECKING.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterState});
    }

    /**
     * True when at least one selected task is not in the recycle state.
     */
    private boolean isUnRecycle(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterState = new QFilter("state", "!=", TaskStateEnum.RECYCLE.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterState});
    }

    /**
     * True when at least one selected task is in the recycle state.
     */
    private boolean isRecycle(Object ids) {
        QFilter filterId = new QFilter("id", "in", ids);
        QFilter filterState = new QFilter("state", "=", TaskStateEnum.RECYCLE.getValue());
        return QueryServiceHelper.exists("task_task", new QFilter[]{filterId, filterState});
    }

    private Map<String, Object> getCustomParams() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParams();
    }

    /**
     * 执行质检任务的删除操作
     */
    private void delete() {
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("deleteTask", this);
        String strDeleteConfirmTip = ResManager.loadKDString(
                "确认删除当前记录？删除后无法恢复。",
                "QualityCheckManagementListPlugin_8",
                "ssc-task-formplugin",
                new Object[0]);
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }

    private void recycle(Object[] selectedRowIds) {
        if (isUnChecking(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择待质检状态的质检任务进行回收。",
                    "QualityCheckManagementListPlugin_36",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btnrecycle", this);
        String strDeleteConfirmTip = ResManager.loadKDString("确认要执行回收操作吗？",
                "QualityCheckManagementListPlugin_37",
                "ssc-task-formplugin", new Object[0]);
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }

    private void cancelRecycle(Object[] selectedRowIds) {
        if (isUnRecycle(selectedRowIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择回收状态的质检任务取消回收。",
                    "QualityCheckManagementListPlugin_38",
                    "ssc-task-formplugin", new Object[0]));
            return;
        }
        ConfirmCallBackListener confirmCallBacks1 = new ConfirmCallBackListener("btncancelrecycle", this);
        String strDeleteConfirmTip = ResManager.loadKDString("确认要执行取消回收操作吗？",
                "QualityCheckManagementListPlugin_39",
                "ssc-task-formplugin", new Object[0]);
        this.getView().showConfirm(strDeleteConfirmTip, MessageBoxOptions.OKCancel, confirmCallBacks1);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("deleteTask".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
                List<Object> ids = new ArrayList<>();
                for (ListSelectedRow row : selectedRows) {
                    ids.add(row.getPrimaryKeyValue());
                }

                // Checks both task tables. Any selected task outside the to-be-dis pool blocks the
                // whole delete.
                if (this.isExistedUnToDoTasks(ids)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "只有“待分配”状态的质检任务才可以被删除。",
                            "QualityCheckManagementListPlugin_13",
                            "ssc-task-formplugin",
                            new Object[0]));
                } else {
                    // The delete and the library updates run inside one required transaction. Any
                    // exception marks it for rollback, shows a failure tip and refreshes the list.
                    try (TXHandle h = TX.required()) {
                        try {
                            if (ids.size() > 0) {
                                QFilter longNumberQfilter = new QFilter("id", "in", ids);
                                // Task counts per library are read before the delete, while the
                                // tasks still exist.
                                Map<Long, Integer> libIdAndTaskNum = TaskQueryServiceHelper.getQualitySampleLibraryId(ids);
                                //质检任务管理列表删除记录日志
                                this.addLog4DeletedTask(ids);
                                // The log above must run first, because it loads bill numbers from
                                // task_task and this delete removes those rows.
                                DeleteServiceHelper.delete("task_task", new QFilter[]{longNumberQfilter});
                                //存储质检库Id
                                List<Long> libIdList = new ArrayList<>();
                                //更新质检库数据
                                libIdAndTaskNum.forEach((libId, taskNum) -> {
                                    // Each library is told how many of its tasks were deleted.
                                    QualityCheckSchemeUtil.changeQualitySampleLib(libId, taskNum.intValue());
                                    libIdList.add(libId);
                                });
                                //重新计算质检库的预计完成时间
                                setPlanFinishTimeIfNotExistTask(libIdList);
                                this.getView().showSuccessNotification(ResManager.loadKDString(
                                        "删除成功。",
                                        "QualityCheckManagementListPlugin_14",
                                        "ssc-task-formplugin", new Object[0]));
                                this.getView().invokeOperation("refresh");
                            }
                        } catch (Exception e) {
                            h.markRollback();
                            this.getView().showErrorNotification(ResManager.loadKDString(
                                    "删除失败。",
                                    "QualityCheckManagementListPlugin_15",
                                    "ssc-task-formplugin", new Object[0]));
                            this.getView().invokeOperation("refresh");
                            log.error("任务删除失败", e);
                        }
                    }
                }
            }
            //立即分配
        } else if ("btnassigntask".equalsIgnoreCase(event.getCallBackId())) {

            if (MessageBoxResult.Yes.equals(event.getResult())) {

                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();//所有被选择的数据行集合
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter filterId = new QFilter("id", "in", selectedRowIds);
                TaskAutoDisTaskPro taskAutoDisTaskPro = new TaskAutoDisTaskPro();
                // Runs automatic dispatch on the selected ids. The result is read back afterwards.
                taskAutoDisTaskPro.autdoDis(filterId, DisTaskSourceEnum.AUTO_DIS_3, true);

                // 2 means all tasks were assigned, 1 means some were, and anything else means
                // none. The log is written whatever the result.
                int count = QualityCheckSchemeUtil.getDispatcherResult(selectedRowIds);
                //记录日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("立即分配", "QualityCheckManagementListPlugin_62", "ssc-task-formplugin");
                this.addLog("assignTask", opName, Arrays.asList(selectedRowIds));

                if (count == 2) {
                    this.getView().showSuccessNotification(ResManager.loadKDString(
                            "质检任务已分配成功。",
                            "QualityCheckManagementListPlugin_16",
                            "ssc-task-formplugin",
                            new Object[0]));
                } else if (count == 1) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "您选择的质检任务部分分配成功，可联系管理员查看原因。",
                            "QualityCheckManagementListPlugin_17",
                            "ssc-task-formplugin",
                            new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "质检任务分配失败。请检查员工在岗情况和任务分配规则配置。",
                            "QualityCheckManagementListPlugin_18",
                            "ssc-task-formplugin",
                            new Object[0]));
                }
                this.refreshBillList();
            }
        } else if ("btnrecycle".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();//所有被选择的数据行集合
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,pooltype,state,personid,expirestate,qualitysamplelibrary,statelabel";
                DynamicObject[] recycleIds = BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[]{qFilter});
                // Recycle sends every selected task back to the to-be-dis pool with the recycle
                // state, handler 0 and expirestate "1".
                Object state = TaskStateEnum.RECYCLE.getValue();
                Object pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();

                for (int i = 0; i < recycleIds.length; i++) {
                    DynamicObject lib = recycleIds[i];
                    lib.set("pooltype", pooltype);
                    lib.set("state", state);
                    lib.set("personid", 0);
                    lib.set("expirestate", "1");
                    String statelabel = lib.getString("statelabel");
                    if (statelabel != null) {
                        // Removes label "3", the manual-assignment mark set in closedCallBack.
                        // Examples: ",1,3,5," becomes ",1,5,", and ",3," becomes "". The
                        // surrounding commas are kept on non-empty results. A null label is not
                        // touched.
                        List<String> list1 = Arrays.stream(statelabel.split(",")).
                                map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
                        list1.removeIf(item -> item.trim().equals("3"));
                        if (list1.size() == 0) {
                            lib.set("statelabel", "");
                        } else {
                            lib.set("statelabel", "," + String.join(",", list1) + ",");
                        }
                    }
                }
                SaveServiceHelper.save(recycleIds);

                for (int i = 0; i < recycleIds.length; i++) {
                    DynamicObject idData = recycleIds[i];
                    Long id = (Long) idData.get("qualitysamplelibrary.id");
                    // Called once per recycled task with 0, so a library with several recycled
                    // tasks is touched several times.
                    QualityCheckSchemeUtil.changeQualitySampleLib(id, 0);
                }
                //记录日志
                List<Object> ids = Arrays.stream(recycleIds).map(r -> r.get("id")).collect(Collectors.toList());
                MultiLangEnumBridge opName = new MultiLangEnumBridge("回收", "QualityCheckManagementListPlugin_60", "ssc-task-formplugin");
                this.addLog("recycle", opName, ids);
                String msg = null;
                // This message key belongs to the TaskAdministrateListPlugin resources.
                msg = String.format(ResManager.loadKDString("任务回收成功%s条。", "TaskAdministrateListPlugin_35", "ssc-task-formplugin", new Object[0]), recycleIds.length);
                this.getView().showSuccessNotification(msg, 2000);
                this.refreshBillList();
            }
        } else if ("btncancelrecycle".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();//所有被选择的数据行集合
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,qualitysamplelibrary,state";
                DynamicObject[] recycleIds = BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[]{qFilter});
                //查询任务对应质检库状态
                Map<Long, Long> qualityCheckSchemeIds = new HashMap<>(16);
                //存放智能的质检方案
                Map<Long, Long> smartQualityCheckSchemeIds = new HashMap<>(16);
                // Splits tasks by library kind. A plain library points to checkscheme, a smart one
                // to smartcheckscheme. Both maps are keyed by task id.
                for (int i = 0; i < recycleIds.length; i++) {
                    boolean isSmart = (boolean) recycleIds[i].get("qualitysamplelibrary.issmart");
                    if (!isSmart) {
                        Long taskId = (Long) recycleIds[i].get("id");
                        Long qualityCheckSchemeId = (Long) recycleIds[i].get("qualitysamplelibrary.checkscheme.id");
                        qualityCheckSchemeIds.put(taskId, qualityCheckSchemeId);
                    } else {
                        Long taskId = (Long) recycleIds[i].get("id");
                        Long qualityCheckSchemeId = (Long) recycleIds[i].get("qualitysamplelibrary.smartcheckscheme.id");
                        smartQualityCheckSchemeIds.put(taskId, qualityCheckSchemeId);
                    }
                }
                //存放成功ID
                Set<Object> ids = new HashSet<>(recycleIds.length);
                int successCount = 0;
                //查询分派规则并修改任务状态
                Iterator<Map.Entry<Long, Long>> iterator = qualityCheckSchemeIds.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, Long> entry = iterator.next();
                    Long value = entry.getValue();
                    QFilter filter = new QFilter("id", "=", value);
                    String disMethods = "id,dismethod";
                    DynamicObject[] idDisMethod = BusinessDataServiceHelper.load("task_qualitycheckscheme", disMethods, new QFilter[]{filter});
                    String disMethod = (String) idDisMethod[0].get("dismethod");
                    Long key = entry.getKey();
                    QFilter qfilter = new QFilter("id", "=", key);
                    String state = "id,state";
                    DynamicObject[] idStates = BusinessDataServiceHelper.load("task_task", state, new QFilter[]{qfilter});
                    // dismethod "0" returns the task to manual dispatch and "1" to automatic
                    // dispatch. Any other value saves the task with its state unchanged, and it is
                    // still counted as a success.
                    if (disMethod.equals("0")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
                    } else if (disMethod.equals("1")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_DIS.getValue());
                    }
                    // Each task is loaded and saved on its own, so one query and one save run per
                    // task.
                    SaveServiceHelper.save(idStates);
                    ids.add(key);
                    successCount++;
                }
                //处理智能质检任务
                Iterator<Map.Entry<Long, Long>> it = smartQualityCheckSchemeIds.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, Long> entry = it.next();
                    Long value = entry.getValue();
                    QFilter filter = new QFilter("id", "=", value);
                    String disMethods = "id,dismethod";
                    DynamicObject[] idDisMethod = BusinessDataServiceHelper.load("task_smartcheckscheme", disMethods, new QFilter[]{filter});
                    String disMethod = (String) idDisMethod[0].get("dismethod");
                    Long key = entry.getKey();
                    QFilter qfilter = new QFilter("id", "=", key);
                    String state = "id,state";
                    DynamicObject[] idStates = BusinessDataServiceHelper.load("task_task", state, new QFilter[]{qfilter});
                    if (disMethod.equals("0")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_MANUAL_DIS.getValue());
                    } else if (disMethod.equals("1")) {
                        idStates[0].set("state", TaskStateEnum.TO_BE_DIS.getValue());
                    }
                    SaveServiceHelper.save(idStates);
                    ids.add(key);
                    successCount++;
                }
                // Touches the library of every task with 0, the same as recycle does.
                for (int i = 0; i < recycleIds.length; i++) {
                    DynamicObject idData = recycleIds[i];
                    Long id = (Long) idData.get("qualitysamplelibrary.id");
                    QualityCheckSchemeUtil.changeQualitySampleLib(id, 0);
                }
                //记录日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("取消回收", "QualityCheckManagementListPlugin_59", "ssc-task-formplugin");
                this.addLog("cancelRecycle", opName, new ArrayList<>(ids));

                String msg = null;
                msg = String.format(ResManager.loadKDString("取消回收成功%s条。",
                        "QualityCheckManagementListPlugin_42", "ssc-task-formplugin", new Object[0]), successCount);
                this.getView().showSuccessNotification(msg, 2000);
                this.refreshBillList();
            }
        } else if ("btndiscard".equalsIgnoreCase(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                BillList list = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();//所有被选择的数据行集合
                Object[] selectedRowIds = selectedRows.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", selectedRowIds);
                String selectRecycleIds = "id,pooltype,state,qualitysamplelibrary";
                DynamicObject[] discardTasks = BusinessDataServiceHelper.load("task_task", selectRecycleIds, new QFilter[]{qFilter});
                // Discard moves tasks to the completed pool with the discard state. The change
                // stays in memory until the save inside the new transaction.
                Object state = TaskStateEnum.DISCARD.getValue();
                Object poolType = TaskPoolTypeEnum.COMPLETE.getValue();

                for (int i = 0; i < discardTasks.length; i++) {
                    DynamicObject task = discardTasks[i];
                    task.set("pooltype", poolType);
                    task.set("state", state);
                }

                // Discard runs in its own new transaction. On failure it is rolled back, an error
                // is shown, and the method returns before the success message.
                try (TXHandle txHandle = TX.requiresNew("som_do_qualitymanagement_discard")) {
                    try {
                        SaveServiceHelper.save(discardTasks);
                        //日志
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("废弃", "QualityCheckManagementListPlugin_57", "ssc-task-formplugin");
                        this.addLog("discard", opName, Arrays.stream(discardTasks).map(d -> d.get("id")).collect(Collectors.toList()));

                        //废弃更新质检库
                        for (DynamicObject discardId : discardTasks) {
                            // Each discarded task goes through saveQualityHistoryTask before the
                            // library totals change.
                            QualityTaskHelper.saveQualityHistoryTask(discardId.getLong("id"));
                        }
                        Map<Long, Integer> libTasks = new HashMap<>();
                        for (int i = 0; i < discardTasks.length; i++) {
                            DynamicObject idData = discardTasks[i];
                            Long id = (Long) idData.get("qualitysamplelibrary.id");
                            // Counts discarded tasks per library. For example, three tasks of
                            // library A and one of B give {A=3, B=1}, which becomes each library's
                            // addnum.
                            libTasks.compute(id,(k,v)->v==null? 1:v+1);
                        }
                        libTasks.forEach((libId, addNum) -> {
                            Map<String, Object> changeData = new HashMap<>(3);
                            changeData.put("addnum", addNum);
                            //废弃完成后质检库是否完成
                            if (QualityCheckSchemeUtil.isCompleteQualityCheckLibrary(libId)) {
                                changeData.put("checkcompletetime", new Date());
                                changeData.put("state", "4");
                            } else {
                                changeData.put("state", QualityCheckSchemeUtil.getLibState(libId));
                            }

                            changeData.put("expirestate", QualityCheckSchemeUtil.getLibExpireState(libId));
                            QualityCheckSchemeUtil.changeQualitySampleLib(libId.longValue(), changeData);
                        });
                    } catch (Exception e) {
                        txHandle.markRollback();
                        this.getView().showErrorNotification(ResManager.loadKDString(
                                "废弃失败。",
                                "QualityCheckManagementListPlugin_54",
                                "ssc-task-formplugin", new Object[0]));
                        log.error("废弃失败。", e);
                        return;
                    }
                }

                String msg = String.format(ResManager.loadKDString("任务废弃成功%s条。",
                        "QualityCheckManagementListPlugin_53",
                        "ssc-task-formplugin", new Object[0]), discardTasks.length);

                this.getView().showSuccessNotification(msg);
                this.refreshBillList();
            }
        }
    }

    /**
     * 删除任务时的日志记录
     *
     * @param deletedTaskIds 删除的任务id
     */
    private void addLog4DeletedTask(List<Object> deletedTaskIds) {
        //添加日志记录
        IFormView view = this.getView();
        // 获取应用编码
        String appNumber = view.getFormShowParameter().getAppId();
        // 获取应用ID
        String appId = " ";
        // The app id stays a single space when the form has no app number or the app is not in the
        // metadata cache.
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }

        // 单据实体编号
        String entityId = view.getEntityId();
        // 操作编号
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除任务", "QualityCheckManagementListPlugin_55", "ssc-task-formplugin");
        // 描述
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务单据编号%s，删除成功。", "TaskAdministrateListPlugin_86", "ssc-task-formplugin");
        Map<Long, String> taskBillNumMap = getTaskBillNumMap(deletedTaskIds);
        List<AppLogInfo> appLogInfoList = new ArrayList<>(deletedTaskIds.size());
        for (Object taskId : deletedTaskIds) {
            OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
            opLogAppInfo.setBizAppID(appId);
            opLogAppInfo.setBizObjID(entityId);
            opLogAppInfo.setOpName("deleteTask", opName);
            // One entry is written per deleted id, even when no bill number was found for it.
            opLogAppInfo.setOpDesc(opDes, new String[]{taskBillNumMap.get(taskId)});
            appLogInfoList.add(opLogAppInfo);
        }
        LogServiceHelper.addBatchLog(appLogInfoList);
    }

    /**
     * 获取任务和任务编号的Map对象
     *
     * @param taskIds 任务id
     * @return 任务和任务编号的Map对象
     */
    private Map<Long, String> getTaskBillNumMap(List<Object> taskIds) {
        QFilter filter = new QFilter("id", "in", taskIds);
        String selector = "id,billnumber";
        DynamicObject[] taskList = BusinessDataServiceHelper.load("task_task", selector, filter.toArray());
        // Only tasks still present in task_task appear in the map. Ids are primary keys, so toMap
        // meets no duplicate key.
        return Arrays.stream(taskList).collect(Collectors.toMap(dyo -> dyo.getLong("id"), dyo -> dyo.getString("billnumber")));
    }

    /**
     * 当最后一个任务删除时如果所有任务分派到了员工，该质检库的预计结束时间等于最后一个任务收件时间+质检时效
     *
     * @param libIdList 质检库id
     */
    private void setPlanFinishTimeIfNotExistTask(List<Long> libIdList) {
        // For each library with no to-be-dis task left, the latest receive time among its
        // processing tasks and its completed history tasks becomes the base for the planned finish
        // time. Example: receive times 09:00 and 14:30 give 14:30. Libraries with no such tasks
        // are skipped.
        HashMap<Long, Date> receiveTimeMap = new HashMap<>();
        for (Long libId : libIdList) {
            QFilter filterLibId = new QFilter("qualitysamplelibrary", "=", libId);
            QFilter filterProcess = new QFilter("pooltype", "=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
            if (QueryServiceHelper.exists("task_task", new QFilter[]{filterLibId, filterProcess})) {
                continue;
            }
            QFilter filterTask = new QFilter("pooltype", "=", TaskPoolTypeEnum.PROCESSING.getValue());
            QFilter filterTaskHistory = new QFilter("pooltype", "=", TaskPoolTypeEnum.COMPLETE.getValue());
            DynamicObjectCollection taskList = QueryServiceHelper.query("task_task", "id,receivetime,qualitysamplelibrary",
                    new QFilter[]{filterLibId, filterTask});
            DynamicObjectCollection taskHistoryList = QueryServiceHelper.query("task_taskhistory", "id,receivetime,qualitysamplelibrary",
                    new QFilter[]{filterLibId, filterTaskHistory});
            if (taskList.isEmpty() && taskHistoryList.isEmpty()) {
                continue;
            }
            for (DynamicObject dynamicObject : taskList) {
                if (receiveTimeMap.get(libId) == null) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                    continue;
                }
                // Keeps the later of the stored date and this task's date.
                if (receiveTimeMap.get(libId).compareTo(dynamicObject.getDate("receivetime"))<0) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                    continue;
                }
            }
            for (DynamicObject dynamicObject : taskHistoryList) {
                if (receiveTimeMap.get(libId) == null) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                    continue;
                }
                if (receiveTimeMap.get(libId).compareTo(dynamicObject.getDate("receivetime"))<0) {
                    receiveTimeMap.put(libId, dynamicObject.getDate("receivetime"));
                    continue;
                }
            }
        }
        for (Map.Entry<Long, Date> entry : receiveTimeMap.entrySet()) {
            DynamicObject checkScheme = QualityCheckSchemeUtil.getQualityCheckScheme(entry.getKey());
            Date planFinishTime = QualityCheckSchemeUtil.getPlanFinishTime(checkScheme, entry.getValue());
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("task_qualitysamplelibrary");
            dyo.set("id", entry.getKey());
            dyo.set("planFinishTime", planFinishTime);
            SaveServiceHelper.update(new DynamicObject[]{dyo});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A dialog closed without return data changes nothing.
        if (returnData == null) {
            return;
        }
        if ("redistributetask".equalsIgnoreCase(actionId) || "distributetask".equalsIgnoreCase(actionId)) {
            //分配、重分配回调
            boolean isReDis = "redistributetask".equalsIgnoreCase(actionId);
            try {
                String taskIdStr = this.getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SELECTTASKID");
                // Reads the comma-joined ids cached by assignTask or reAssign.
                String[] taskIds = StringUtils.split(taskIdStr, ",");
                Set<Long> taskIdSet = new HashSet<>(16);
                for (String taskId : taskIds) {
                    taskIdSet.add(Long.valueOf(taskId));
                }
                QFilter filterId = new QFilter("id", "in", taskIdSet);
                DynamicObject[] tasks = BusinessDataServiceHelper.load("task_task",
                        "id,personid,usergroup,orignalperson,receivetime,state,reformperson,matchrule,pooltype,qualitysamplelibrary.id, statelabel",
                        new QFilter[]{filterId});
                if (tasks != null && tasks.length != 0) {
                    Map<DynamicObject, Date> setStartTimeMap = new HashMap<>(tasks.length);
                    for (DynamicObject item : tasks) {
                        // The dispatch form returns "personId_groupId". For example, "1001_2002"
                        // sets handler 1001 and user group 2002 on every selected task.
                        String[] splits = ((String) returnData).split("_");
                        item.set("personid", splits[0]); // 受理人
                        String taskState = item.getString("state");
                        // For a task under rectification only the rectification person changes.
                        // Its original handler and receive time are kept.
                        if (taskState.equals(TaskStateEnum.RECTIFYING.getValue()) || taskState.equals(TaskStateEnum.PAUSE_RECTIFYING.getValue())) {
                            item.set("reformperson", splits[0]); // 整改人
                        } else {
                            item.set("orignalperson", splits[0]); // 原受理人
                            item.set("receivetime", new Date());
                        }
                        item.set("usergroup", splits[1]); // 受理组
                        //标记为手工分配
                        item.set("matchrule", 0L);
                        String statelabel = item.getString("statelabel");
                        // Only an empty label gets the manual-assignment mark ",3,". A null or
                        // non-empty label is left as it is. Recycle removes "3" again.
                        if ("".equals(statelabel)) {
                            item.set("statelabel", statelabel + ",3,");
                        }
                        // A first assignment moves the task into the checking state and the
                        // processing pool. A reassignment keeps both unchanged.
                        if (!isReDis) {
                            //修改任务状态
                            item.set("state", TaskStateEnum.CHECKING.getValue());
                            //修改任务池类型
                            item.set("pooltype", TaskPoolTypeEnum.PROCESSING.getValue());
                            setStartTimeMap.put(item, item.getDate("receivetime"));
                        }
                    }
                    SaveServiceHelper.save(tasks);
                    // Operation records, library start and plan times, and library updates run
                    // only after a first assignment. Tasks with library id 0 are left out of the
                    // library update.
                    if (!isReDis) {
                        //记录操作日志
                        TaskQcOperationRecordHelper.createOpRecordByBatch(Arrays.asList(tasks), RequestContext.get().getCurrUserId(), QualityOperationEnum.CHECKING);
                        //修改关联质检库的质检开始时间、质检结束时间
                        QualityCheckSchemeUtil.setStartTimeBatch(setStartTimeMap);
                        QualityCheckSchemeUtil.setPlanEndTime(tasks);
                        Set<Long> libs = Arrays.stream(tasks).filter(t -> t.getLong("qualitysamplelibrary.id") != 0L).map(t -> t.getLong("qualitysamplelibrary.id")).collect(Collectors.toSet());
                        QualityCheckSchemeUtil.changeQualitySampleLib4DisTask(libs);
                    }
                    if (isReDis) {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("质检任务重分配成功。",
                                        "QualityCheckManagementListPlugin_20",
                                        "ssc-task-formplugin",
                                        new Object[0]),
                                3000);
                    } else {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("质检任务已成功分配。",
                                        "QualityCheckManagementListPlugin_49",
                                        "ssc-task-formplugin", new Object[0]),
                                3000);
                    }
                    this.refreshBillList();
                } else {
                    if (isReDis) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("质检任务重分配失败。原因：未获取到您选择的质检任务信息。",
                                        "QualityCheckManagementListPlugin_19",
                                        "ssc-task-formplugin", new Object[0]));
                    } else {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("质检任务分配失败。原因：未获取到您选择的质检任务信息。",
                                        "QualityCheckManagementListPlugin_48",
                                        "ssc-task-formplugin", new Object[0]));
                    }
                }
            } catch (Exception exp) {
                if (isReDis) {
                    this.getView().showErrorNotification(ResManager.loadKDString("质检任务重分配失败。",
                            "QualityCheckManagementListPlugin_21",
                            "ssc-task-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("质检任务分配失败。",
                            "QualityCheckManagementListPlugin_50",
                            "ssc-task-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh");
            }
        } else if ("action_quality_pause".equals(actionId)) {
            QualityApprovalPendingHelper.qualityPauseAction(this.getView(), (Map<String, Object>) returnData);
            this.refreshBillList();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Marks the next filterContainerInit as the first panel build.
        isFirstInitialForCommonFilter = true;
        Map<String, Object> params = this.getCustomParams();
        // The first pool type passed by the caller is used. Otherwise the list opens on the
        // to-be-dis pool.
        List poolTypeList = params.get("pooltype") == null ? null : (List)params.get("pooltype");
        if (poolTypeList != null && poolTypeList.size() > 0) {
            this.setPageCache("pooltype", (String)poolTypeList.get(0));
        }else{
            this.setPageCache("pooltype", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        }

    }

    /**
     * 任务名称打开详情界面
     *
     * @param hyperlinkclickargs
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs hyperlinkclickargs) {
        super.billListHyperLinkClick(hyperlinkclickargs);
        // Cancels the default hyperlink handling. Only the subject column opens the quality check
        // page.
        hyperlinkclickargs.setCancel(true);
        HyperLinkClickEvent args = hyperlinkclickargs.getHyperLinkClickEvent();
        IFormView view = this.getView();

        String fieldName = args.getFieldName();
        if ("subject".equals(fieldName)) {
            BillList list = view.getControl("billlistap");
            ListSelectedRow row = list.getCurrentSelectedRowInfo();
            if(row == null){
                view.showTipNotification(ResManager.loadKDString(
                        "请选择要查看的质检任务。",
                        "QualityCheckManagementListPlugin_22",
                        "ssc-task-formplugin", new Object[0]));
                return;
            }
            Long taskId = Long.valueOf(row.getPrimaryKeyValue() + "");
            String poolType = this.getPageCache("pooltype");
            // In the completed pool the task is opened from history.
            boolean isHisTask = TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType);

            TaskApprevalHelper.showFormToQualityCheck(view, taskId, isHisTask, null, TaskApprovePageInvokerEnum.QUALITY_CHECK_MANAGE_LIST.getValue(), false);
        }

    }

    //以下为自定义方法
    private void removeFilterForCheck(List<FilterColumn> filterColumns, List<String> needRemoveColumnNameList) {
        filterColumns.removeIf(p -> needRemoveColumnNameList.contains(p.getFieldName()));
    }

    /**
     * 获取页面缓存
     *
     * @param key 缓存key
     * @return 缓存值
     */
    private String getPageCache(String key) {
        return this.getPageCache().get(key);
    }

    /**
     * 设置页面缓存
     *
     * @param key   缓存key
     * @param value 缓存值
     */
    private void setPageCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    /**
     * 刷新列表
     */
    private void refreshBillList() {
        BillList list = (BillList) this.getControl("billlistap");
        // The selection is cleared first, so later toolbar actions never act on rows from before
        // the refresh.
        list.clearSelection();
        list.refresh();
    }

    /**
     * 获取查询条件的组装条件
     *
     * @param list
     * @return
     */
    private String getGeneralFiler(BillList list) {
        List<QFilter> generalfilter = list.generalFilterParameter().getQFilters();
        // Starting from "1 = 1" keeps the serialized filter valid when the grid has no filters.
        // Each grid filter is ANDed on.
        QFilter generalqf = new QFilter("1", "=", 1);
        for (QFilter f : generalfilter) {
            generalqf = generalqf.and(f);
        }
        return generalqf.toSerializedString();
    }

    /**
     * 更改列表控件的来源
     *
     * @param localBillFormId
     */
    private void switchGridBillFormID(String localBillFormId, List<FilterColumn> listFilter) {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.setBillFormId(localBillFormId);
        // The entity id is blanked here and refilled from the list metadata in setMetaData. It
        // stays empty when the metadata has no BillList entry.
        billList.setEntityId("");

        billList.setOrderBy("taskcreatetime desc,receivetime desc, qualitychecktime desc");
        // 设置元数据
        this.setMetaData(localBillFormId);

        Map<String, List<String>> entryFields = new HashMap<String, List<String>>(1);
        // Fields of the billinfoentry entry that SwitchBillListEntryEntity handles when the grid
        // source changes.
        entryFields.put(
                "billinfoentry",
                Arrays.asList("costdept", "expenseitem", "expenseamount", "supplier"));

        // 切换列表头和过滤条件
        SwitchBillListEntryEntity switchEntryEntity = new SwitchBillListEntryEntity();
        switchEntryEntity.setEntityName(localBillFormId);
        switchEntryEntity.setEntryFileds(entryFields);
        switchEntryEntity.setFilterColumns(fastFilterColumns, listFilterColumns, schemeFilterColumns);
        switchEntryEntity.setListColumns(listColumns);
        switchEntryEntity.switchAction(billList);

        // Visibility is set last, because setMetaData has just replaced listColumns.
        rebuildGridColumn();  // 设置字段是否可见
    }

    /**
     * 设置控件的元数据
     *
     * @param billFormId
     */
    private void setMetaData(String billFormId) {
        BillList billList = (BillList) this.getControl("billlistap");
        Map<String, Object> meta = FormMetadataCache.getListMeta(billFormId);
        if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
            String strBillList = (String) meta.get(BillList.class.getSimpleName());
            BillList list = (BillList) ControlTypes.fromJsonString(strBillList);

            billList.setPageRow(list.getPageRow());
            billList.setEntityId(list.getEntityId());
            billList.getItems().clear();
            billList.getItems().addAll(list.getItems());

            ListUserConfig userConfig = ListUserConfig.retrieve("qualitytask-admin");
            // A page size saved by beforeCreateListColumns overrides the metadata default.
            if (userConfig != null) {
                billList.setPageRow(userConfig.getPageRows());
            }
        }

        BeforeCreateListColumnsArgs beforeCreateListColumnsArgs =
                ViewCommonUtil.createBeforeCreateListColumnArgs(billList);

        billList.setBeforeCreateListColumnsArgs(beforeCreateListColumnsArgs);

        // The replaced column list is what beforeCreateListColumns hands to the grid.
        listColumns = beforeCreateListColumnsArgs.getListColumns();
    }


    /**
     * 处理工具条的状态
     *
     * @param view
     */
    private void handleToolBarState(IFormView view) {
        String poolType = this.getPageCache("pooltype");   //任务池类型

        // An unset pool type is treated as to-be-dis.
        if (StringUtils.isEmpty(poolType) || TaskPoolTypeEnum.TO_BE_DIS.getValue().equalsIgnoreCase(poolType)) {
            //1未分配
            this.setUndistributedState(view);
        } else {
            // 2后续状态
            this.setDistributedState(view, poolType);
        }
        // Image button visibility is decided last and does not depend on the pool type.
        this.setImageButton();
    }

    /**
     * 新建工具栏，分配状态
     *
     * @param view
     */
    private void setUndistributedState(IFormView view) {
        //隐藏不操作按钮
        List<String> buttons2 = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_repulseonly"
                , "mytask_viewphoto", "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority"
                , "mytask_ask", "mytask_viewflowchart", "mytask_qingviewlist", "mytask_more"
                , "admin_repulse", "admin_viewphoto", "admin_pause", "admin_redistribution"
                , "admin_qingviewlist", "admin_assigntask", "admin_modifypriority", "admin_viewflowchart", "admin_back", "admin_cancleback", "admin_more", "maintenance"
                , "identifyinginvoice", "quality_returnassigntask", "checkvoucherbtn","quality_recycle","removemutexcache"
                , "admin_checkvoucher","quality_pause","quality_cancelpause", "recalctime","btncirculation","circulatelog");
        // The to-be-dis toolbar shows discard, delete, assign, analysis, export and cancel
        // recycle.
        List<String> buttons1 = Arrays.asList("quality_discard","quality_delete", "quality_assignimme", "quality_assigntask","quality_qingviewlist", "quality_export", "quality_cancelrecycle");
        view.setVisible(Boolean.FALSE, buttons2.toArray(new String[29]));
        view.setVisible(Boolean.TRUE, buttons1.toArray(new String[7]));
    }

    /**
     * 后续状态
     *
     * @param view
     * @param poolType
     */
    private void setDistributedState(IFormView view, String poolType) {
        List<String> buttons2 = Arrays.asList("mytask_pass", "mytask_nopass", "mytask_repulseonly"
                , "mytask_viewphoto", "mytask_viewphotocheck", "mytask_pause", "mytask_modifypriority"
                , "mytask_ask", "mytask_viewflowchart", "mytask_qingviewlist", "mytask_more"
                , "admin_repulse", "admin_viewphoto", "admin_pause", "admin_redistribution"
                , "admin_qingviewlist", "admin_assigntask", "admin_modifypriority", "admin_viewflowchart", "admin_back", "admin_cancleback", "admin_more", "maintenance"
                , "identifyinginvoice", "quality_delete", "quality_assignimme", "quality_assigntask", "checkvoucherbtn"
                , "quality_cancelrecycle","removemutexcache","admin_checkvoucher", "recalctime","quality_discard","btncirculation","circulatelog");

        List<String> buttons = Arrays.asList("quality_qingviewlist", "quality_export");
        view.setVisible(Boolean.FALSE, buttons2.toArray(new String[29]));
        view.setVisible(Boolean.TRUE, buttons.toArray(new String[5]));
        // Only the processing pool shows reassign, recycle, pause and cancel pause.
        if (TaskPoolTypeEnum.PROCESSING.getValue().equalsIgnoreCase(poolType)) {
            view.setVisible(Boolean.TRUE, new String[]{"quality_returnassigntask"});
            view.setVisible(Boolean.TRUE, new String[]{"quality_recycle"});
            view.setVisible(Boolean.TRUE, new String[]{"quality_pause", "quality_cancelpause"});
        } else {
            view.setVisible(Boolean.FALSE, new String[]{"quality_returnassigntask"});
            view.setVisible(Boolean.FALSE, new String[]{"quality_recycle"});
            view.setVisible(Boolean.FALSE, new String[]{"quality_pause", "quality_cancelpause"});
        }
    }

    /**
     * 删除或废弃需求影响的记录是否都是待分配状态
     *
     * @param taskIds
     * @return
     */
    private boolean isExistedUnToDoTasks(List<Object> taskIds) {
        QFilter filterIds = new QFilter("id", "in", taskIds);
        QFilter filterPoolType = new QFilter("pooltype", "!=", TaskPoolTypeEnum.TO_BE_DIS.getValue());
        if (QueryServiceHelper.exists("task_task", new QFilter[]{filterIds, filterPoolType})) {
            return true;
        }
        return QueryServiceHelper.exists("task_taskhistory", new QFilter[]{filterIds, filterPoolType});
    }

    private void reBuildCommonFilter(List<FilterColumn> listFilter, List<Map<String, List<Object>>> customlist) {
        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;

            // The library options are emptied here and rebuilt further down from the centre and
            // scheme cache.
            if (columnName.equals(this.qualityLibraryFilter)) {
                //清空子过滤项，后面根据条件重新构造
                filterColumn.getFilterColumns().clear();
            }

            //质检任务管理列表的公共过滤字段处理
            if (TaskCommonFilterFactory.getQualityListFieldSet().contains(columnName)) {
                TaskCommonFilterService service = TaskCommonFilterFactory.getFilterService(columnName);
                CommonFilterDTO commonFilterDTO = new CommonFilterDTO(commonFilterColumn, this.getPageCache(), this.getView(), (FilterContainer) this.getControl("filtercontainerap"));
                service.invokeQualityList(commonFilterDTO);
            }

            //智能质检方案过滤
            String sscId = this.getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
            // Smart scheme options are added only once a shared centre is cached.
            if (columnName.equals(this.qualityCheckFilter) && StringUtils.isNotBlank(sscId)) {
                CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, Long.parseLong(sscId));
            }
            //质检库过滤
            String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
            String schemeId = this.getPageCache(somSchemeIdKey);
            if (columnName.equals(this.qualityLibraryFilter) && StringUtils.isNotBlank(sscId)) {
                // Scheme "0" appends the centre's smart libraries to the existing options. No
                // scheme builds a new list of the existing options plus the smart libraries.
                if ("0".equals(schemeId)) {
                    //方案id为0时加载共享中心下的智能质检库
                    createSmartLibraryFilter(commonFilterColumn, Long.parseLong(sscId));
                    setPageCache(somSchemeIdKey, "0");
                } else if (StringUtils.isEmpty(schemeId)) {
                    //未指定方案时，在已有选项后追加共享中心下的智能质检库
                    createSmartLibraryFilter2(commonFilterColumn, Long.parseLong(sscId));
                }
            }
        }
        // 根据任务池类型处理时间过滤字段
        removeFilterColsByPoolType();
        // Time filters are remapped only on a search, where there is a submitted filter to
        // rewrite.
        if (null != customlist){
            setTimeFilterColsByPoolType(listFilter, customlist);
        }

    }

    /**
     * 向质检库过滤项追加共享中心下的智能质检库
     * @param filterColumn
     * @param sscId
     */
    private void createSmartLibraryFilter(CommonFilterColumn filterColumn, Long sscId) {
        QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "=", sscId);
        filters.and(new QFilter("issmart", "=", "1"));
        DynamicObjectCollection sampleLibraries = QueryServiceHelper.query("task_qualitysamplelibrary", "id,number,name", new QFilter[]{filters});
        if (!sampleLibraries.isEmpty()) {
            List<ComboItem> hadComboItems = filterColumn.getComboItems();
            // The option text is the library number and its value is the library id.
            sampleLibraries.forEach(lib -> hadComboItems.add(new ComboItem(new LocaleString(lib.get("number") + ""), lib.get("id") + "")));
        }
    }
    private void createSmartLibraryFilter2(CommonFilterColumn filterColumn, Long sscId) {
        List<ComboItem> hadComboItems = filterColumn.getComboItems();
        QFilter filters = new QFilter("smartcheckscheme.ssccenter.id", "=", sscId);
        filters.and(new QFilter("issmart", "=", "1"));
        DynamicObjectCollection sampleLibraries = QueryServiceHelper.query("task_qualitysamplelibrary", "id,number,name", new QFilter[]{filters});
        if (!sampleLibraries.isEmpty()) {
            List<ComboItem> comboItems = new ArrayList<>(10);
            comboItems.addAll(hadComboItems);
            sampleLibraries.forEach(lib -> comboItems.add(new ComboItem(new LocaleString(lib.get("number") + ""), lib.get("id") + "")));
            filterColumn.setComboItems(comboItems);
        }
    }



    /**
     * 根据任务池类型，移除重复的日期过滤
     */
    private void removeFilterColsByPoolType() {
        // Leaves one time filter per pool: to-be-dis keeps taskcreatetime, processing keeps
        // receivetime, and completed keeps completetime. Nothing is removed when the panel has no
        // pooltype column or the pool is another value.
        String poolType = this.getPageCache("pooltype");
        Set<String> needRemoveCols = new HashSet<>(4);
        for (int i = 0, size = this.listFilterColumns.size(); i < size; i++) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) this.listFilterColumns.get(i);
            if (!filterColumn.getFieldName().equals("pooltype")) {
                continue;
            }
            if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                //待分配-查询滤掉重复控件：任务收件时间、质检完成时间
                needRemoveCols.add("receivetime");
                needRemoveCols.add("completetime");
            } else if (TaskPoolTypeEnum.PROCESSING.getValue().equals(poolType)) {
                //处理中-查询滤掉重复控件：任务生成时间、处理完成时间
                needRemoveCols.add("taskcreatetime");
                needRemoveCols.add("completetime");
            } else if (TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                //已完成-查询滤掉重复控件：任务生成时间、任务收件时间
                needRemoveCols.add("taskcreatetime");
                needRemoveCols.add("receivetime");
            }
            break;
        }
        if (!needRemoveCols.isEmpty()) {
            this.listFilterColumns.removeIf(o -> needRemoveCols.contains(o.getFieldName()));
        }
    }

    /**
     * 设置任务池对应的时间字段过滤器
     */
    private void setTimeFilterColsByPoolType(List<FilterColumn> listFilter, List<Map<String, List<Object>>> customlist) {
        // Maps the submitted time values onto the time field of the current pool. This matches the
        // single time column that removeFilterColsByPoolType leaves. Example: in the processing
        // pool a taskcreatetime value is searched as receivetime.
        Set<String> timeFieldSet = TaskCommonFilterFactory.getQuaAdminTimeFieldSet();
        String pooltype = this.getPageCache("pooltype");
        // An empty pool type counts as to-be-dis.
        if (StringUtils.isEmpty(pooltype)) {
            pooltype = TaskPoolTypeEnum.TO_BE_DIS.getValue();
        }

        String timeFieldName = "taskcreatetime";
        TaskPoolTypeEnum poolTypeEnum = TaskPoolTypeEnum.getTaskPoolType(pooltype);
        switch (poolTypeEnum) {
            case PROCESSING:
                timeFieldName = "receivetime";
                break;
            case COMPLETE:
                timeFieldName = "completetime";
                break;
            default:
                break;
        }

        for (FilterColumn filterColumn : listFilter) {
            String columnName = filterColumn.getFieldName();
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            if (!timeFieldSet.contains(columnName)) {
                continue;
            }
            for (Map<String, List<Object>> customMap : customlist)  {
                List<Object> listValue = customMap.get("Value");
                List<Object> listFieldName = customMap.get("FieldName");
                for (int j = 0; j < listFieldName.size(); ++j) {
                    if ("taskcreatetime".equals(listFieldName.get(j)) ||
                            "receivetime".equals(listFieldName.get(j)) ||
                            "completetime".equals(listFieldName.get(j))) {
                        // The remaining time column shows the submitted value as its default.
                        commonFilterColumn.setDefaultValues(listValue);
                        //修改筛选字段为任务池的字段
                        listFieldName.set(j, timeFieldName);
                    }
                }
            }

        }
    }

    /**
     * 设置列表布局
     */
    private void rebuildGridColumn() {
        String poolType = this.getPageCache("pooltype");
        setColumnVisable(listColumns, poolType);
    }


    /**
     * 根据任务池类型设置列表字段的显示
     *
     * @param listColumns 列表字段
     * @param poolType    任务池类型
     */
    private void setColumnVisable(List<IListColumn> listColumns, String poolType) {
        List<String> needShowFields = Arrays.asList(
                "fseq",
                // 质检库编号
                "qualitysamplelibrary.number",
                // 任务名称
                "subject",
                // 业务单据类型
                "billtype.name",
                // 单据创建时间
                "createtime",
                // 任务收件时间（除了待分配）
                "receivetime",
                // 质检结束时间（除了待分配）
                "qualitychecktime",
                // 处理完成时间（已处理）
                "completetime",
                // 时限状态（除了待分配）
                "expirestate",
                // 质检结果（除了待分配）
                "qualityresult",
                // 质检状态
                "qualitystate",
                "state",
                "autoprocessforcheck",
                "billnumber","creator.number");
        List<String> needShowFields1 = needShowFields;
        // Copied into an ArrayList because the fixed-size list from Arrays.asList does not allow
        // remove.
        needShowFields = new ArrayList<>(needShowFields1);
        // 凭证相关字段
        List<String> voucherFields = Arrays.asList("vouchernolistcolumn", "voucherstat", "isgenvoucher");
        //获取共享中心
        String sscId = this.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");

        boolean flag = false;
        //按任务池类型移除不显示的字段，待分配时隐藏原受理人
        if (StringUtils.isNotEmpty(poolType)) {
            if (!TaskPoolTypeEnum.COMPLETE.getValue().equals(poolType)) {
                needShowFields.remove("completetime");
            }
            // The to-be-dis pool hides receive time, check end, time state and result. The flag
            // also hides merged columns that hold the original handler.
            if (TaskPoolTypeEnum.TO_BE_DIS.getValue().equals(poolType)) {
                needShowFields.remove("receivetime");
                needShowFields.remove("qualitychecktime");
                needShowFields.remove("expirestate");
                needShowFields.remove("qualityresult");
                flag = true;
            }
        }

        for (IListColumn iListColumn : listColumns) {
            if(iListColumn instanceof MergeListColumn){
                List<Control> listColumnsMerges = ((MergeListColumn)iListColumn).getItems();
                for(Control listMergeColumn :listColumnsMerges){
                    IListColumn listColumn = (IListColumn)listMergeColumn;
                    String key = listColumn.getListFieldKey();
                    // A merged column holding personid.name is always hidden. The whole merged
                    // column is switched, not the inner field.
                    if("personid.name".equalsIgnoreCase(key)){
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }else if("orignalperson.name".equalsIgnoreCase(key) && flag){
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                }
                continue;
            }
            // Dynamic text and approver columns keep their visibility.
            if (iListColumn instanceof DynamicTextListColumn || iListColumn instanceof ApproverListColumn) {
                continue;
            } else if (iListColumn instanceof VoucherNoListColumn) {
                String key = iListColumn.getListFieldKey();
                // Voucher fields are shown only when the cached shared centre is of FI type.
                if (voucherFields.contains(key)) {
                    //凭证相关字段控制，判断是否为FI
                    String sscType= DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
                    if (SSCTypeEnum.FI.getValue().equals(sscType)) {
                        iListColumn.setVisible(ListColumnDisplay.show.getValue());
                    }else {
                        iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                    }
                }
                continue;
            }
            ListColumn listcolumn = (ListColumn) iListColumn;
            String key = listcolumn.getListFieldKey();
            if (needShowFields.contains(key)) {
                listcolumn.setVisible(ListColumnDisplay.show.getValue());
            } else {
                listcolumn.setVisible(ListColumnDisplay.hide.getValue());
            }
            if (voucherFields.contains(key)) {
                String sscType= DutyManageDataHelper.getSSCType(Long.parseLong(sscId));
                if (SSCTypeEnum.FI.getValue().equals(sscType)) {
                    iListColumn.setVisible(ListColumnDisplay.show.getValue());
                }else {
                    iListColumn.setVisible(ListColumnDisplay.hide.getValue());
                }
            }
            //设置质检任务名称可以点击
            if ("subject".equals(key)) {
                // A clickable subject leads to billListHyperLinkClick.
                listcolumn.setHyperlink(true);
            }
        }
    }


    /**
     * 打开重分配质检任务的表单
     *
     * @param taskidList
     */
    private void openRedistributeForm(List<Long> taskidList, String closeCallBackId) {
        // The three lists are parallel: entry i of each belongs to the same task. Tasks whose
        // library has no scheme add nothing to them, although their group is still checked.
        List<String> tTypeBTypeList = new ArrayList<>();
        List<String> orgIDList = new ArrayList<>();
        List<String> sscList = new ArrayList<>();
        //员工、组的权限控制
        Set<Long> userGroupSet = new HashSet<>(8);
        ORM orm = ORM.create();
        String selectFields = "id,tasktypeid,billtype,state,orgid,sscid";
        //是否包含整改任务
        boolean isRectification = false;
        //分批查询，避免表达式过长
        List<List<Long>> taskIdListList = splitTaskIdList(taskidList);
        for (List<Long> taskIdList : taskIdListList) {
            QFilter taskIdFilter = new QFilter("id", "in", taskIdList);
            DynamicObjectCollection taskObjects = orm.query("task_task", "id,tasktypeid,billtype,state,orgid,sscid, autoprocess, sourcetaskid," +
                    "autoprocessforcheck,qualitysamplelibrary,usergroup", new QFilter[]{taskIdFilter});

            Set<Long> libIdSet = taskObjects.stream().map(dy -> dy.getLong("qualitysamplelibrary")).collect(Collectors.toSet());
            //管控方式
            String approvalType = null;
            //质检触发方式
            String dislueType = null;
            String tTypeBType = null;
            boolean autoprocess = false;
            boolean quaCheckDisRule = false;
            //批量获取质检方案
            Map<Long, DynamicObject> libMapSchemeObject = QualityCheckSchemeUtil.getLibMapSchemeObject(libIdSet);
            for (DynamicObject taskRow : taskObjects) {

                //根据当前质检任务的质检方案判断是否需要进入分配界面
                Long libId = taskRow.getLong("qualitysamplelibrary");
                String state = taskRow.getString("state");

                //员工、组的权限控制
                userGroupSet.add(taskRow.getLong("usergroup"));

                DynamicObject dyScheme = libMapSchemeObject.get(libId);
                if (dyScheme == null) {
                    continue;
                }
                approvalType = dyScheme.getString("isautoprocess");
                dislueType = dyScheme.getString("disrule");
                //校验是否需要分配
                autoprocess = taskRow.getBoolean("autoprocess");
                // When dispatch follows the trigger rule, the task's own type, organisation and
                // centre are sent. Otherwise they come from the source task in task_taskhistory,
                // and the batch is flagged as containing rectification.
                quaCheckDisRule = this.isQualityCheckDisRule(approvalType, dislueType, autoprocess, state);
                if (quaCheckDisRule) {
                    tTypeBType = taskRow.getString("tasktypeid") + "," + taskRow.getString("billtype");
                    tTypeBTypeList.add(tTypeBType);
                    orgIDList.add(taskRow.getString("orgid"));
                    sscList.add(taskRow.getString("sscid"));
                    continue;
                }
                // 查询来源任务的单据类型
                Long sourcetaskid = taskRow.getLong("sourcetaskid");
                QFilter filterHistoryTaskId = new QFilter("id", "=", sourcetaskid);
                DynamicObject taskHistory = orm.queryOne("task_taskhistory", selectFields, new QFilter[]{filterHistoryTaskId});
                tTypeBType = taskHistory.getString("tasktypeid") + "," + taskHistory.getString("billtype");
                tTypeBTypeList.add(tTypeBType);
                orgIDList.add(taskHistory.getString("orgid"));
                sscList.add(taskHistory.getString("sscid"));
                //是否包含整改
                isRectification = true;
            }
        }
        //员工、组的权限控制
        String pageCacheByKey = getPageCache("identity");
        // A user who is not sysadmin must manage every group of the selected tasks. Otherwise the
        // dispatch form does not open.
        if (!"sysadmin".equals(pageCacheByKey) && !UserGroupUtil.allMyManageGroup(sscList, userGroupSet, this.getView())) {
            return;
        }
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setCustomParam("operation", null);
        parameEdit.setCustomParam("taskdis", taskidList);
        parameEdit.setCustomParam("taskdisParameters", tTypeBTypeList);
        parameEdit.setCustomParam("orgIDList", orgIDList);
        parameEdit.setCustomParam("sscs", sscList);
        //参数把是否例外重分配传递过去
        parameEdit.setCustomParam("isexceptrebots", Boolean.TRUE);
        //参数把是否含有整改任务传递过去
        parameEdit.setCustomParam("isRectification", isRectification);
        //参数把身份标识传递过去
        parameEdit.setCustomParam("identity", pageCacheByKey);
        String formId = TaskUserWorkLoadHelper.getFormId();
        // The newer workload form also receives ismergerows as false.
        if ("task_userworkload_new".equals(formId)) {
            parameEdit.setCustomParam("ismergerows", Boolean.FALSE);
        }
        parameEdit.setFormId(formId);
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);

        // closedCallBack uses this callback id to tell a first assignment from a reassignment.
        CloseCallBack closeCallBack = new CloseCallBack(this, closeCallBackId);
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 基于不同的管控方式判断质检任务是否按质检触发方式分配
     * @param approvalType
     * @param dislueType
     * @param autoprocess
     * @param state
     * @return
     */
    private boolean isQualityCheckDisRule(String approvalType, String dislueType, boolean autoprocess, String state) {
        //整改中、整改暂挂的任务不理会触发方式
        if (TaskStateEnum.RECTIFYING.getValue().equals(state)|| TaskStateEnum.PAUSE_RECTIFYING.getValue().equals(state)) {
            // Tasks that are rectifying or rectification-paused never follow the trigger rule,
            // whatever the scheme says.
            return false;
        }
        // Decides whether a task follows the scheme's trigger rule. approvalType "0" gives true.
        // "1" gives true only when disrule is "0". "2" gives disrule "0" when autoprocess is set,
        // and true otherwise. Any other approvalType gives false. Example: "2" with autoprocess
        // false and disrule "1" gives true.
        if ("0".equals(approvalType)) {
            return true;
        }
        if ("1".equals(approvalType)) {
            if ("0".equals(dislueType)) {
                return true;
            }
        } else if ("2".equals(approvalType)) {
            return autoprocess ? "0".equals(dislueType) : true;
        }
        return false;
    }

    /**
     * 快速过滤项准备进行筛选，如果是共享中心，则根据类型进行过滤
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        Long userId = RequestContext.get().getCurrUserId();
        List<QFilter> qfilters = args.getQfilters();
        String name = args.getFieldName();

        //常规的共享中心过滤条件处理
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormIdForF7 = showParameter.getBillFormId();
        List<String> ssccenterList = SscCenterHelper.getSsccenterList(billFormIdForF7);
        // The shared centre F7 is limited to centres listed in the cached scheme filter and kept
        // by type.
        if (ssccenterList.contains(name)) {
            //共享中心
            String schemeFilter = this.getPageCache().get("schemeFilter");
            if (StringUtils.isNotEmpty(schemeFilter)) {
                ArrayList<String> sscIdList = (ArrayList) SerializationUtils.fromJsonStringToList(schemeFilter, String.class);
                HashSet<Long> sscIdLong = new HashSet<>(16);
                String appId = SscCenterHelper.resolveAppId(this.getView());
                SscCenterHelper.retainSscByType(sscIdList, sscIdLong, appId);
                qfilters.add(new QFilter("id", "in", sscIdLong));
            }
        }

        String sscId = this.getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        // Field-specific limits apply only once a shared centre is cached.
        if (StringUtils.isNotEmpty(sscId)) {
            switch (name) {
                case "billtype.id":
                    args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                    qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
                    break;
                case "qualitysamplelibrary.id":
                    //处理平台二开指定方案跳转过来的查询
                    String somSchemeIdKey = CacheKey.getSOMKey("qualityCheckManager_schemeId");
                    String checkSchemeId = getPageCache(somSchemeIdKey);

                    // Allows libraries whose plain or smart scheme belongs to the centre. Scheme
                    // "0" also requires a smart library.
                    QFilter filter = new QFilter("checkscheme.ssccenter", "=", Long.valueOf(sscId));
                    filter.or(new QFilter("smartcheckscheme.ssccenter", "=", Long.valueOf(sscId)));
                    if ("0".equals(checkSchemeId)) {
                        filter.and(new QFilter("issmart", "=", "1"));
                    }
                    qfilters.add(filter);
                    args.addCustomParam("showDisabledCheckbox", Boolean.FALSE);
                    break;
                case "qualitysamplelibrary.checkscheme.id":
                    //质检方案
                    qfilters.add(new QFilter("ssccenter", "=", Long.valueOf(sscId)));
                    break;
                case "sscid.id":
                case "sscid.name":
                    //顶部快速筛选条件
                    String schemeFilter = this.getPageCache().get("schemeFilter");
                    if (kd.bos.util.StringUtils.isNotEmpty(schemeFilter)) {
                        ArrayList<String> sscIdList = (ArrayList) SerializationUtils.fromJsonStringToList(schemeFilter, String.class);
                        HashSet<Long> sscIdLong = new HashSet<>(16);
                        this.filterSscBySscTpe(sscIdList, sscIdLong);
                        qfilters.add(new QFilter("id", "in", sscIdLong));
                    }
                    break;
                case "orgid.id":
                case "orgid.name":
                    SscCenterHelper.handleOrgF7BeforeSelect(args, sscId, this.getView());
                    if (StringUtils.isNotEmpty(sscId)) {
                        // Only the first id of a comma-separated centre list sets the organisation
                        // scope.
                        String firstSscId = sscId.split(",")[0];
                        List<Long> orgIds = OrgRelationQueryHelper.getFromOrgListFilterDutyScope(Long.parseLong(firstSscId), true);
                        if (!ObjectUtils.isEmpty(orgIds)) {
                            args.addCustomQFilter(new QFilter("id", "in", orgIds));
                        }
                    }
                    break;
                case "usergroup.id":
                    qfilters.add(new QFilter("createorg", "=", Long.valueOf(sscId)));
                    boolean isSysAdminAndAllRight = TeamLeaderApi.
                            isAdminRoleByControlScenario(sscId, userId, ControlScenarioEnum.TASK_QUALITY, roleIds);
                    // groupOwnCtl is true unless the user holds one of roleIds for quality tasks
                    // in this centre.
                    args.getCustomParams().put("groupOwnCtl", !isSysAdminAndAllRight);
                    //组获取的时候过滤使用
                    args.getCustomParams().put("sscId",sscId);
                    break;
                case "usergroup.name":
                    // Centres are looked up by name and sorted by number, and the first one sets
                    // the group scope.
                    List<Object> sscNames = this.getControlFilters().getFilter("sscid.name");
                    QFilter nameFilter = new QFilter("name", "in", sscNames);
                    //获取到共享中心名称，搜索第一个共享中心的用户组
                    DynamicObjectCollection ids = QueryServiceHelper.query("bos_org",
                            "id,number",
                            new QFilter[]{nameFilter},
                            "number");
                    if (!CollectionUtils.isEmpty(ids)) {
                        List<Long> orgIds = ids.stream().map(o -> o.getLong("id")).collect(Collectors.toCollection(() -> new ArrayList<>(ids.size())));
                        Long firstSscId = orgIds.get(0);
                        boolean isSysAdminAndAllRight1 = TeamLeaderApi.
                                isAdminRoleByControlScenario(String.valueOf(firstSscId), userId, ControlScenarioEnum.TASK_QUALITY, roleIds);
                        args.getCustomParams().put("groupOwnCtl", !isSysAdminAndAllRight1);
                        //组获取的时候过滤使用
                        args.getCustomParams().put("sscId",String.valueOf(firstSscId));
                        break;
                    }
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请选择共享中心。", "QualityCheckManagementListPlugin_0",
                            "ssc-task-formplugin", new Object[0]));
                    // With no matching centre the F7 is cancelled after the tip.
                    args.setCancel(true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断是否具备单据权限
     *
     * @param operationKey
     * @return
     */
    private boolean permission(String operationKey) {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isNotEmpty(appId)) {
            // The app number is turned into an app id. The fixed default id is used when the form
            // has no app.
            appId = BizAppServiceHelp.getAppIdByAppNumber(appId);
        } else {
            //默认应用id
            appId = "/K1N3DDJX/R9";
        }

        String entityName = "task_doqualitymanagement";  // 实体ID
        Long userId = Long.parseLong(RequestContext.get().getUserId());   // 当前用户ID
        Long sscId = Long.parseLong(this.getPageCache("CACHE_QUALITYCHECKMANAGEMENT_SSCID"));          // 共享中心组织ID
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(userId, sscId, appId, entityName, permissionId);
        // 权限校验通过
        if (result == 1) {
            return true;
        }
        return false;
    }


    /**
     * 打开页面前校验权限
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = "task_doqualitymanagement";
        // Without the group licence the method returns before the shared centre check.
        boolean hasLicense = SscLicenseUtil.checkGroupLicense5_0(e, formId);
        if (!hasLicense) {
            return;
        }
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), formId, e.getFormShowParameter().getAppId());
        // A user with no shared centre permitted for task_doqualitymanagement cannot open the
        // list.
        if (allPermSSC.size() == 0) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。",
                    "QualityCheckManagementListPlugin_35",
                    "ssc-task-formplugin", new Object[0]));
        }
    }

    /**
     * 为了解决查询表达式长度限制问题，按批拆分任务id
     * @param taskIdList
     * @return
     */
    private List<List<Long>> splitTaskIdList(List<Long> taskIdList) {
        // Splits the ids into batches of RUNPAGESIZE. For example, 2500 ids give times = ceil(2500
        // / 1000) = 3 batches: [0,1000), [1000,2000) and [2000,2500). An empty list gives times 0
        // and an empty result.
        int inputSize = taskIdList.size();
        int times = (int) Math.ceil(inputSize * 1.0 / RUNPAGESIZE);
        List<List<Long>> taskIdListList = new ArrayList<>(times);
        int fromIndex = 0;
        int toIndex = Math.min(inputSize, RUNPAGESIZE);
        // Each batch is a subList view over the input list, so the input must not be changed while
        // the batches are still in use.
        while (times-- > 0) {
            taskIdListList.add(taskIdList.subList(fromIndex, toIndex));
            fromIndex = toIndex;
            toIndex = Math.min(inputSize, toIndex + RUNPAGESIZE);
        }
        return taskIdListList;
    }

    /**
     * 质检暂挂按钮的实现
     * @param selectedRows
     */
    private void qualityPause(ListSelectedRowCollection selectedRows) {
        List<Long> taskIds = new ArrayList<>(8);
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection taskDos = QueryServiceHelper.query("task_task", "id,state", new QFilter[]{idFilter});
        int abnormalQualityTask = 0;
        for (DynamicObject taskDo : taskDos) {
            //检测是否为可暂挂的状态
            long id = taskDo.getLong("id");
            taskIds.add(id);
            String state = taskDo.getString("state");
            if (!QualityApprovalPendingHelper.isPause(state)) {
                abnormalQualityTask++;
            }
        }
        // The tip is shown only when every selected task cannot be paused. A mixed selection
        // passes all ids to the reason dialog. Example: 3 selected, 1 pausable gives 2 ≠ 3, so the
        // dialog opens with all 3 ids.
        if (taskIds.size() == abnormalQualityTask) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择待质检、待整改或待复核的质检任务。",
                    "QualityCheckManagementListPlugin_45",
                    "ssc-task-formplugin",
                    new Object[0]));
            return;
        }
        this.openQualityPendingDialog(taskIds);
    }

    /**
     * 打开暂挂原因选择框
     * @param taskIds
     */
    private void openQualityPendingDialog(List<Long> taskIds) {
        if (!CollectionUtils.isEmpty(taskIds)) {
            IFormView view = this.getView();
            FormShowParameter para = new FormShowParameter();
            para.setFormId("task_qcpendingreasonsel");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.getOpenStyle().setTargetKey("tabap");
            para.setHasRight(true);
            // The dialog's result is handled in closedCallBack under "action_quality_pause".
            para.setCloseCallBack(new CloseCallBack(this, "action_quality_pause"));
            para.setCustomParam("taskIds", taskIds);
            view.showForm(para);
        }
    }

    /**
     * 取消暂挂
     * @param selectedRows
     */
    private void qualityCancelPause(ListSelectedRowCollection selectedRows) {
        List<Long> taskIds = new ArrayList<>(8);
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        QFilter idFilter = new QFilter("id", "in", primaryKeyValues);
        DynamicObjectCollection taskDos = QueryServiceHelper.query("task_task", "id,state", new QFilter[]{idFilter});
        int abnormalQualityTask = 0;
        for (DynamicObject taskDo : taskDos) {
            //检测是否为可取消暂挂的状态
            long id = taskDo.getLong("id");
            taskIds.add(id);
            String state = taskDo.getString("state");
            if (!QualityApprovalPendingHelper.isCancelPause(state)) {
                abnormalQualityTask++;
            }
        }
        // The tip is shown only when no selected task can be taken out of pause. A mixed selection
        // goes ahead with all ids.
        if (taskIds.size() == abnormalQualityTask) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择“质检暂挂”、“整改暂挂”或“复核暂挂”的质检任务。",
                    "QualityCheckManagementListPlugin_46",
                    "ssc-task-formplugin",
                    new Object[0]));
            return;
        }
        //开始进行取消暂挂
        Map<String, Object> returnData = QualityApprovalPendingHelper.qualityCancelPending(taskIds);

        //记录日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("取消暂挂", "QualityCheckManagementListPlugin_56", "ssc-task-formplugin");
        // The log lists every id found, including tasks that could not be taken out of pause.
        this.addLog("qualityCancelPause", opName, new ArrayList<>(taskIds));

        QualityApprovalPendingHelper.qualityCancelPauseAction(getView(), returnData);

    }

    /**
     * 日志记录的统一方法
     * @param opKey 操作Key
     * @param opName 操作名称
     * @param ids 影响的任务ID
     */
    private void addLog(String opKey, MultiLangEnumBridge opName, List<Object> ids) {
        // Nothing is logged for an empty id list.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        String poolType = this.getPageCache("pooltype");
        String formId = "task_task";
        // The log entity follows the pool: completed tasks are logged against task_taskhistory.
        if (TaskPoolTypeEnum.COMPLETE.getValue().contains(poolType)) {
            formId = "task_taskhistory";
        }

        IFormView view = this.getView();
        String appNumber = view.getFormShowParameter().getAppId();
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        String bizAppID = appId;
        String bizObjID = formId;

        //获取任务单据编号和任务id的Map
        Map<Long, String> taskBillNumMap = getTaskBillNumMap(ids);
        // 描述
        MultiLangEnumBridge opDes = new MultiLangEnumBridge("任务单据编号%1$s，%2$s成功。", "QualityCheckManagementListPlugin_63", "ssc-task-formplugin");
        String localOpName = opName.getDescription();
        //批量记录日志
        List<AppLogInfo> logs = taskBillNumMap.values().stream().map(row -> {
            OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
            opLogAppInfo.setBizAppID(bizAppID);
            opLogAppInfo.setBizObjID(bizObjID);
            opLogAppInfo.setOpName(opKey, opName);
            opLogAppInfo.setOpDesc(opDes, new String[]{row, localOpName});
            return opLogAppInfo;
        }).collect(Collectors.toList());
        // A logging failure only reaches the error log, so the operation that called addLog still
        // completes.
        try {
            LogServiceHelper.addBatchLog(logs);
        } catch (Throwable e) {
            log.error(e);
        }
    }

    /**
     *  处理质检快速过滤条件
     * @param sscIdList 过滤条件的共享中心
     * @param sscIdLong 处理后共享中心
     */
    private void filterSscBySscTpe(ArrayList<String> sscIdList, HashSet<Long> sscIdLong) {
        String appId = this.getView().getFormShowParameter().getAppId();
        String cusAppId = (String)this.getView().getFormShowParameter().getCustomParam("cusAppId");
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        for (String item : sscIdList) {
            Long sscId = Long.valueOf(item);
            String sscType = DutyManageDataHelper.getSSCType(sscId);
            // HSTC and HSOM apps keep only HR centres, and every other app keeps only non-HR
            // centres. A cusAppId parameter overrides the form's app.
            if (AppTypeEnum.HSTC.getValue().equals(appId) || AppTypeEnum.HSOM.getValue().equals(appId)) {
                if (SSCTypeEnum.HR.getValue().equals(sscType)) {
                    sscIdLong.add(sscId);
                }
            } else if (!SSCTypeEnum.HR.getValue().equals(sscType)) {
                sscIdLong.add(sscId);
            }
        }
    }

    /**
     * 影像按钮显示控制
     */
    private void setImageButton() {
        boolean displayImage = this.imageDisplayCtrl();
        if (displayImage) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"quality_viewphoto"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"quality_viewphoto"});
        }
    }

    /**
     * 影像按钮显示控制
     * @return 是否显示影像按钮
     */
    private boolean imageDisplayCtrl() {
        String sscIdStr = this.getView().getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        Long sscId = null;
        if (StringUtils.isNotEmpty(sscIdStr)) {
            sscId = Long.valueOf(sscIdStr);
        } else {
            // With no centre cached, a null centre id is passed on.
            log.info("imageDisplayCtrl()：当前共享任务中心id为空");
        }
        String billTypeJson = this.getView().getPageCache().get(BILL_TYPE_JSON);
        List<Long> billTypeIdList = new ArrayList<>();
        if (StringUtils.isNotEmpty(billTypeJson)) {
            // These bill type ids were cached by a bill type search in filterContainerSearchClick.
            billTypeIdList = SerializationUtils.fromJsonString(billTypeJson, List.class);
        }
        return SscImageServiceUtil.imageDisplayCtrl(sscId, billTypeIdList);
    }


    /**
     * 重写 list 的 beforeShowBill 事件方法
     *
     * @param e
     */
     @Override
     public void beforeShowBill(BeforeShowBillFormEvent e) {
	     super.beforeShowBill(e);
	     // Bills opened from this list receive the centre chosen in the filter as the "sscid"
	     // custom parameter.
	     String sscid = this.getPageCache().get("sscid");
	     if(StringUtils.isNotEmpty(sscid)) {
		     BillShowParameter parameter = e.getParameter();
		     if(parameter != null){
			    parameter.setCustomParam("sscid", sscid);
			 }
	     }
     }
}
