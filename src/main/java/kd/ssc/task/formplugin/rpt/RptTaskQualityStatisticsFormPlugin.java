/*
 * Drives the task quality statistics report for a shared service center. It checks menu and export
 * permission, sets a default share center in the filter panel, keeps the task type and
 * organization choices limited to the chosen center, and turns raw counts into percentages on each
 * row. The chosen center id is kept in the page cache under the old-SSC key. filterContainerInit
 * writes it first, and filterContainerSearchClick replaces it when the user picks another center.
 * The export check and the F7 pickers read it. Before each query, beforeQuery rewrites the
 * dimension filter from the model value, and verifyQuery stops any query that has no share center.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.ExportExcel;
import kd.bos.list.ControlContext;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * description: plugin of taskquality statistics
 */
public class RptTaskQualityStatisticsFormPlugin extends AbstractReportFormPlugin {

    //以前的SSC是哪个
    private static final String KEY_RPTTASKQUALITY_OLD_SSC = "rptTaskQualityOldSSC";
    //是否已完成首次初始化
    private static final String KEY_RPTTASKQUALITY_FIRST_ROAD = "rptTaskQualityFirstRoad";
    /**
     * DIMENSION names both the model field that beforeQuery reads and the filter item it writes.
     * ALLDIM is the value that beforeQuery expands into the four concrete dimensions listed below.
     */
    private static final String DIMENSION = "dimension";
    private static final String ALLDIM = "alldim";
    private static final String ORGDIM = "orgdim";
    private static final String TASKTYPEDIM = "tasktypedim";
    private static final String BUSSINESSBILLDIM = "bussinessbilldim";
    private static final String HANDLEPERSONDIM = "handlepersondim";

    /**
     * Holds the panel's common filter columns, set on every filterContainerInit. beforeQuery skips
     * the combo refresh while this is null or empty.
     */
    private List<FilterColumn> commonFilters =  null;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object operation = args.getSource();
        // Only the Excel export operation is checked here; every other operation passes through
        // untouched.
        if(operation instanceof ExportExcel) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // The permission check uses the form's own app id unless the "cusAppId" custom
            // parameter holds a non-empty value, which then replaces it.
            String appId = fsp.getAppId();
            String cusAppId = (String) fsp.getCustomParam("cusAppId");
            if(StringUtils.isNotEmpty(cusAppId)){
                appId = cusAppId;
            }
            Long userId = RequestContext.get().getCurrUserId();
            // The share center comes from the page cache written by filterContainerInit or
            // filterContainerSearchClick, so the export right is checked for the center currently
            // selected.
            Long sscId = Long.parseLong(this.getPageCache().get(CacheKey.getSSCKey(KEY_RPTTASKQUALITY_OLD_SSC)));
            // 判断当前用户有没有“导出”操作。
            int isPermission = PermissionServiceHelper.checkPermission(userId, sscId, "12",
                    appId, "task_qualitystatisticsrpt", "4730fc9f000004ae");
            // 如果当前用户没有“导出”操作，就结束了。
            if(isPermission != 1){

                // Any result other than 1 shows this error and cancels the export.
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“任务质量统计表”的“导出”的权限。", "RptTaskQualityStatisticsFormPlugin_2", "ssc-task-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Each rate is count × 100 / taskcount as a double. For example, 3 unpassed tasks out of
        // 12 give an unpassrate of 25.0. Rows with a taskcount of 0 are left with whatever rate
        // values they already hold, so no division by zero happens.
        for (DynamicObject dyn : rowData) {
            // The casts need each count field to hold an Integer in the row data.
            int taskcount = (Integer) dyn.get("taskcount");
            int unpasscount = (Integer) dyn.get("unpasscount");
            int returncount = (Integer) dyn.get("returncount");
            int pendingcount = (Integer) dyn.get("pendingcount");
            int exceptioncount = (Integer) dyn.get("exceptioncount");
            if(taskcount>0){
                dyn.set("unpassrate", (double)100*unpasscount/taskcount);//不通过率%
                dyn.set("returnrate", (double)100*returncount/taskcount);
                dyn.set("pendingrate", (double)100*pendingcount/taskcount);
                dyn.set("exceptionrate", (double)100*exceptioncount/taskcount);
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Reads the field that started the search and its first value, which is compared with the
        // cached center below.
        String curFieldName = (String)currentCommonFilter.get("FieldName").get(0);
        String curValue = (String)currentCommonFilter.get("Value").get(0);
        String oldSsc = this.getPageCache().get(CacheKey.getSSCKey(KEY_RPTTASKQUALITY_OLD_SSC));
        // Dependent filters are reset only when the search comes from the share center field and
        // its value differs from the cached one. Searching again with the same center skips all of
        // this.
        if("sharecenter.id".equals(curFieldName) && !curValue.equals(oldSsc)) {
            // Updates the cache first, so later F7 pickers, export checks and comparisons use the
            // new center.
            this.getPageCache().put(CacheKey.getSSCKey(KEY_RPTTASKQUALITY_OLD_SSC), curValue);
            Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            // Task type and organization values are blanked, because values picked for the old
            // center need not exist under the new one.
            customfilter.forEach(filter->{
                String  fieldName= (String)filter.get("FieldName").get(0);
                if("tasktype.id".equals(fieldName)) {
                    filter.get("Value").set(0,"");
                }
                if("org.id".equals(fieldName)) {
                    filter.get("Value").set(0, "");
                }
            });

            //过滤queryparam,有sscid和receivetime就行
            List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
            Iterator<FilterItemInfo> iterator = filterItems.iterator();
            while (iterator.hasNext()) {
                FilterItemInfo next = iterator.next();
                String propName = next.getPropName();
                if(!"sharecenter.id".equals(propName) && !"receivetime".equals(propName)) {
                    iterator.remove();
                }
            }

        }
    }

    /**
     * 每次query之前都会运行beforeQuery
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //初始化维度
        //获取查询参数
        FilterInfo filterInfo = queryParam.getFilter();
        //获取维度值
        FilterItemInfo itemInfo = filterInfo.getFilterItem(DIMENSION);
        // The dimension is taken from the model field, not from the query filter, and the filter
        // item is then rewritten to match it.
        String valueStr = (String) this.getModel().getValue(DIMENSION);

        // A null value or "alldim" becomes an "in" list of the task type, org, handle person and
        // business bill dimensions. Any other value becomes a one-element list; for example,
        // "orgdim" gives ["orgdim"].
        if(valueStr == null || ALLDIM.equals(valueStr.trim())){

            ArrayList<String> list = new ArrayList<String>();
            list.add(TASKTYPEDIM);
            list.add(ORGDIM);
            list.add(HANDLEPERSONDIM);
            list.add(BUSSINESSBILLDIM);

            // An existing item gets its value replaced rather than a second item added, so
            // repeated queries keep a single dimension item.
            if(itemInfo != null){
                itemInfo.setValue(list);
            }else{
                filterInfo.addFilterItem(DIMENSION, list, "in");
            }
        } else {
            List<String> dimensionList = new ArrayList<>();
            dimensionList.add(valueStr);
            if(itemInfo != null){
                itemInfo.setValue(dimensionList);
            }else{
                filterInfo.addFilterItem(DIMENSION, dimensionList, "in");
            }
        }
        //初始化完毕

        if(commonFilters == null || commonFilters.size() == 0) {
            return;
        }


        for(FilterColumn filterColumn : commonFilters) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            // The task type combo is reloaded from task_tasktype. It is limited to types whose
            // orgfield matches the share center item, using that item's own compare type and
            // value, and whose qualityjudge is "0".
            if ("tasktype".equalsIgnoreCase(fieldName)) {
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if(oItemInfo != null) {
                    String comType = oItemInfo.getCompareType();
                    Object sscFilterValue = oItemInfo.getValue();
                    QFilter idFilter = new QFilter("orgfield.id", comType, sscFilterValue);
                    QFilter judgeFilter = new QFilter("qualityjudge", "=", "0");
                    CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskQualityTaskType", commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscFilterValue ,false);
                }
            } else if ("org".equalsIgnoreCase(fieldName)) {
                FilterInfo oFilterInfo = queryParam.getFilter();
                FilterItemInfo oItemInfo = oFilterInfo.getFilterItem("sharecenter.id");
                if(oItemInfo != null) {
                    Object sscFilterValue = oItemInfo.getValue();
                    QFilter filter;
                    // With several centers selected, the value is a list. The org filter for the
                    // first center is built, and the filters for the remaining centers are passed
                    // to its or. A single value is used directly.
                    if (sscFilterValue instanceof List) {
                        List<Long> sscValues = (List<Long>)sscFilterValue;
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(this.getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(0));
                        for(int i = 1; i < sscValues.size(); i++) {
                            filter.or(CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(this.getPageCache(), "rptTaskQualityOrgFilter", sscValues.get(i)));
                        }
                    } else {
                        filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(this.getPageCache(), "rptTaskQualityOrgFilter", sscFilterValue);
                    }
                    // Reloads the organization combo from bos_org with the filter built above,
                    // cached under the rptTaskQualityOrg key for this center value.
                    CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskQualityOrg", commonFilterColumn, "bos_org", filter, sscFilterValue,false);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the dimension refreshes the view, so the report is drawn again with the
        // dimension that beforeQuery applies.
        if(DIMENSION.equals(e.getProperty().getName())){
            this.getView().refresh();
        }
    }

    /**
     * 每次查询前先验证是否有共享中心
     * @param queryParam
     * @return
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfoComm = filterInfo.getFilterItem("sharecenter.id");
        FilterItemInfo itemInfoSche = filterInfo.getFilterItem("sharecenter.name");
        // The query is allowed when either the share center id item or the share center name item
        // is present.
        if(itemInfoComm == null && itemInfoSche == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心。","RptTaskQualityStatisticsFormPlugin_0", "ssc-task-formplugin"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 初始化查询控件
     * @param contInitEvent
     * @param queryParam
     */
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // "-1" is the center id used by the tasktype and org cases whenever no sharecenter.name
        // column has set one earlier in the loop.
        String sscid = "-1";
        // Saved on every init, even when the defaults below are skipped, so that beforeQuery can
        // refresh the combos.
        commonFilters = contInitEvent.getCommonFilterColumns();
        // The first-road flag is stored when the share center column is handled, so defaults are
        // applied once per page. Later inits only refresh commonFilters.
        if (this.getPageCache().get(CacheKey.getSSCKey(KEY_RPTTASKQUALITY_FIRST_ROAD)) == null) {  //只在初始化中对控件进行初始化
            for(FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                // Column order matters: tasktype and org see the chosen center only when they come
                // after sharecenter.name in the list.
                switch (fieldName) {
                    case "sharecenter.name":
                        ControlContext context = commonFilterColumn.getContext();
                        //控件属性
                        ControlFilters controlFilters = context.getControlFilters();
                        // With no control filters, a default center is picked from the combo items
                        // for the current org through TaskRptHelper. Otherwise, the first preset
                        // sharecenter.id filter value is used.
                        if (controlFilters == null) {
                            List<ComboItem> sscItems = commonFilterColumn.getComboItems();
                            Long orgId = RequestContext.get().getOrgId();
                            sscid = TaskRptHelper.getDefSscId(sscItems, orgId);
                        } else {
                            List<Object> filter = controlFilters.getFilter("sharecenter.id");
                            sscid = String.valueOf(filter.get(0));
                        }
                        // Caches the starting center, which search click compares against and
                        // which the export check and F7 pickers read.
                        this.getPageCache().put(CacheKey.getSSCKey(KEY_RPTTASKQUALITY_OLD_SSC), sscid);
                        this.getPageCache().put(CacheKey.getSSCKey(KEY_RPTTASKQUALITY_FIRST_ROAD), "true");
                        commonFilterColumn.setDefaultValue(sscid);
                        commonFilterColumn.setDefValue(sscid);
                        // Making the share center required matches verifyQuery, which refuses
                        // queries without it.
                        commonFilterColumn.setMustInput(true);
                        break;
                    case "tasktype":
                        if(StringUtils.isNotBlank(sscid)){
                            QFilter idFilter = new QFilter("orgfield.id","=", Long.valueOf(sscid));
                            QFilter judgeFilter = new QFilter("qualityjudge","=", "0");
                            CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskQualityTaskType", commonFilterColumn, "task_tasktype", idFilter.and(judgeFilter), sscid,false);
                        }
                        break;
                    case "org":
                        QFilter filter = CommonFilterUtil.getDeputeOrgOfSSCCenterFilter(this.getPageCache(), "rptTaskQualityOrgFilter", sscid);
                        CommonFilterUtil.resetComboItems(this.getPageCache(), "rptTaskQualityOrg", commonFilterColumn, "bos_org", filter, sscid,false);
                        break;
                    case "receivetime":
                        filterColumn.setDefaultValue("92");
                    default:break;
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        String sscIDStr = this.getPageCache().get(CacheKey.getSSCKey(KEY_RPTTASKQUALITY_OLD_SSC));
        // Pickers are limited only when a center is cached. The task type picker gets the same
        // orgfield and qualityjudge "0" conditions as the combo, and the organization picker is
        // prepared by OrgF7ViewShowHelper with that center id.
        if (kd.bos.util.StringUtils.isNotEmpty(sscIDStr)) {
            if ("tasktype.id".equals(name)) {
                qfilters.add(new QFilter("orgfield", "=", Long.valueOf(sscIDStr)));
                qfilters.add(new QFilter("qualityjudge", "=", "0"));
            }else if ("org.id".equals(name)) {
                OrgF7ViewShowHelper.beforeFilterContainerF7(args, Long.parseLong(sscIDStr));
            }
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
        for (SortAndFilterEvent event : list) {
            // For the personid column, sorting is turned off and filtering is left on.
            if ("personid".equals(event.getColumnName())) {
                event.setSort(false);
                event.setFilter(true);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_qualitystatisticsrpt",e.getFormShowParameter().getAppId());
        // The form is not opened when the user has no permitted share center for
        // task_qualitystatisticsrpt within the form's app.
        if(allPermSSC.size() == 0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。","RptTaskQualityStatisticsFormPlugin_1", "ssc-task-formplugin"));
        }
    }
}
