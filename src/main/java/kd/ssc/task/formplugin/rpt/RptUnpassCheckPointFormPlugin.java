/*
 * Drives the failed quality check point report. It computes an unpass rate and an unpass percent
 * on each row, sets the dimension filter before queries, reloads the quality check scheme combo
 * for the chosen share centers, limits the scheme picker, and checks menu permission.
 * filterContainerSearchClick stores the selected center ids in the page cache under "sscid", and
 * filterContainerBeforeF7Select reads them to restrict the scheme picker. The filter columns saved
 * by filterContainerInit let search click rebuild the scheme combo.
 */
package kd.ssc.task.formplugin.rpt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.ssc.task.cache.CacheKey;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.SscUtil;

/**
 * description: plugin of unpass check point report
 */
public class RptUnpassCheckPointFormPlugin extends AbstractReportFormPlugin {

    /**
     * Page cache key that filterContainerInit checks before applying its one-time defaults.
     */
    private static final String KEY_RPTQCUNPASS_FIRSTROAD = "rptQCUnpassFirstRoad";
    /**
     * Set on every filterContainerInit; search click reloads the scheme combo only when this holds
     * columns.
     */
    private List<FilterColumn> commonFilters;

    @Override
    public void processRowData(String gridId, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // unpassrate is unpasstime × 100 / taskcount, and unpasspercent is unpasstime × 100 /
        // totalunpasstime. For example, 2 failures with 8 tasks and 20 total failures give 25.0
        // and 10.0. A zero denominator sets the value to 0 instead of dividing.
        for (DynamicObject row : rowData) {
            int taskcount = row.getInt("taskcount");
            int unpasstime = row.getInt("unpasstime");
            int totalunpasstime = row.getInt("totalunpasstime");
            if (taskcount !=0) {
                row.set("unpassrate", 100d * unpasstime / taskcount);
            } else {
                row.set("unpassrate", 0);
            }
            if (totalunpasstime != 0) {
                row.set("unpasspercent", 100d * unpasstime / totalunpasstime);
            } else {
                row.set("unpasspercent", 0);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //维度
        String valueStr = (String)this.getModel().getValue("dimension");

        //获取查询参数
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("dimension");
        // "alldim", matched without regard to case, clears the value of an existing dimension item
        // to null and adds no item. Any other value becomes a one-element "in" list.
        if("alldim".equalsIgnoreCase(valueStr)){
            //质检点使用alldim == null就行
            if(itemInfo != null){
                itemInfo.setValue(null);
            }
            return;
        }

        List<String> dimensionlist = new ArrayList<>();
        dimensionlist.add(valueStr);
        // An existing item is reused, so repeated queries keep a single dimension item.
        if(itemInfo != null){
            itemInfo.setValue(dimensionlist);
        }else{
            filterInfo.addFilterItem("dimension", dimensionlist, "in");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // CommonFilterUtil.handleMultiSelectSSC is given the share center field and the task type
        // and bill field names. Its result is cached as an id list string only when it holds a
        // center, for the scheme picker to use.
        List<String> nullFieldValues0 = Arrays.asList("tasktype.id","taskbill.id");
        String cacheSscId = CommonFilterUtil.handleMultiSelectSSC(args,"sharecenter.id",nullFieldValues0);//同时为了给schmemid过滤用
        if(CommonFilterUtil.hasSsc(cacheSscId)){
            this.getPageCache().put("sscid", CommonFilterUtil.getSscIdListString(cacheSscId));
        }
        // The helper is called again with the organization and scheme field names. For the scheme
        // column, the combo is reloaded from task_qualitycheckscheme for all selected centers with
        // status "C", newest first, and a smart scheme filter is added for each center.
        if(commonFilters!=null && commonFilters.size()>0){
            List<String> nullFieldValues = Arrays.asList("org.id","qualitycheckscheme.id");
            String sscId = CommonFilterUtil.handleMultiSelectSSC(args, "sharecenter.id", nullFieldValues);
            for(FilterColumn filterColumn : commonFilters) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("qualitycheckscheme".equalsIgnoreCase(fieldName)) {
                    if(CommonFilterUtil.hasSsc(sscId)){
                        List<Long> sscIdList = CommonFilterUtil.getSscIdList(sscId);
                        QFilter filter = new QFilter("ssccenter.id", "in", sscIdList);
                        filter.and(new QFilter("status", "=", "C"));
                        CommonFilterUtil.resetComboItems(
                                this.getPageCache(),
                                "qualityCheckFail_schemeId",
                                commonFilterColumn,
                                "task_qualitycheckscheme",
                                filter,"createtime desc",
                                sscId,false);
                        sscIdList.forEach(id -> CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn,id));
                    }
                }
            }
            Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
            // When the search comes from the share center field, the query keeps only the share
            // center, completetime and aduittype items, so conditions tied to the previous centers
            // are dropped.
            if ("sharecenter.id".equals(currentCommonFilter.get("FieldName").get(0)))  {
                List<FilterItemInfo> filterItems = getQueryParam().getFilter().getFilterItems();
                Iterator<FilterItemInfo> iterator = filterItems.iterator();
                while (iterator.hasNext()) {
                    FilterItemInfo next = iterator.next();
                    String propName = next.getPropName();
                    if(!"sharecenter.id".equals(propName) && !"completetime".equals(propName) && !"aduittype".equals(propName)) {
                        iterator.remove();
                    }
                }
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if("dimension".equalsIgnoreCase(propertyName)){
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
            this.getView().showTipNotification(ResManager.loadKDString("请选择共享中心。","RptUnpassCheckPointFormPlugin_0", "ssc-task-formplugin"));
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // sscId stays "-1" here, so the first scheme combo and smart filter are built for center
        // -1 until a search supplies real centers.
        String sscId = "-1";
        commonFilters = contInitEvent.getCommonFilterColumns();
        // Defaults are applied only while the first-road key is absent from the page cache.
        if(this.getPageCache().get(CacheKey.getSSCKey(KEY_RPTQCUNPASS_FIRSTROAD)) == null){
            for(FilterColumn filterColumn : contInitEvent.getCommonFilterColumns()) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String fieldName = commonFilterColumn.getFieldName();
                if ("completetime".equals(fieldName)) {
                    filterColumn.setDefaultValue("63");
                }else if("qualitycheckscheme".equals(fieldName) && StringUtils.isNotBlank(sscId)) {
                    QFilter filter = new QFilter("ssccenter.id", "=", Long.valueOf(sscId));
                    filter.and(new QFilter("status", "=", "C"));
                    CommonFilterUtil.resetComboItems(
                            this.getPageCache(),
                            "qualityCheckFail_schemeId",
                            commonFilterColumn,
                            "task_qualitycheckscheme",filter,"createtime desc",
                            sscId,
                            false);
                    CommonFilterUtil.createSmartSchemeFilter(commonFilterColumn, Long.parseLong(sscId));
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<QFilter> qfilters = args.getQfilters();
        String sscid = this.getPageCache().get("sscid");
        String name = args.getFieldName();
        // The scheme picker is limited to the centers cached by the last search, and only when
        // that cache holds a center.
        if(CommonFilterUtil.hasSsc(sscid)&&"qualitycheckscheme.id".equals(name)){
            qfilters.add(new QFilter("ssccenter", "in", CommonFilterUtil.getSscIdList(sscid)));
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(), "task_qcpointfaildetailrpt",e.getFormShowParameter().getAppId());
        // The form is not opened when the user has no permitted share center for
        // task_qcpointfaildetailrpt within the form's app.
        if(allPermSSC.size() == 0){
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。","RptUnpassCheckPointFormPlugin_1", "ssc-task-formplugin"));
        }
    }
}
