/*
 * Narrows a list view by shared service center. The page cache links three events. When the filter
 * panel starts, the common filter columns and the page cache go to SscCenterHelper. When F7 is
 * opened on a service-center field, the choices are limited to the center ids cached under
 * "schemeFilter", kept by the current app. When a search is run on a service-center id field, the
 * chosen center id is stored under "sscid". That id is then passed to any bill opened from the
 * list.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.ssc.task.helper.SscCenterHelper;

/**
 * 共享运营中心列表插件
 **/
public class SscCenterListPlugin extends AbstractListPlugin {
    //日志
    private static final Log LOG = LogFactory.getLog(SscCenterListPlugin.class);
    /**
     * This key is passed to SscCenterHelper.processFilterColumns, which decides how it is used.
     */
    private static final String IS_FIRSTTIME_FROM_INDEX = "is_firsttime_from_index";
    //过滤器中的常用过滤字段
    private List<FilterColumn> listFilterColumns;


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //取出所有常用过滤项
        listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        //取出当前列表的单据标识
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = showParameter.getBillFormId();
        //当前显示的过滤器
        FilterContainer filterContainer = getControl("filtercontainerap");
        // The helper gets the same column list object that is kept in listFilterColumns. It is
        // called before the base class handles the event.
        SscCenterHelper.processFilterColumns(listFilterColumns, billFormId, this.getView(), this.getPageCache(), filterContainer, IS_FIRSTTIME_FROM_INDEX);
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String name = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        //取出当前列表的单据标识
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = showParameter.getBillFormId();
        // Gives the field names that count as service-center fields for this bill form. Only those
        // fields are narrowed below.
        List<String> ssccenterList = SscCenterHelper.getSsccenterList(billFormId);
        //处理服务共享中心
        if (ssccenterList.contains(name)) {
            //页面缓存中的共享中心过滤条件
            String schemeFilter = this.getPageCache().get("schemeFilter");
            // If no schemeFilter is cached, the F7 list is left unrestricted.
            if (StringUtils.isNotEmpty(schemeFilter)) {
                // The cached value is a JSON list of id strings. retainSscByType fills sscIdLong
                // from it according to appId, and only those ids stay selectable.
                ArrayList<String> sscIdList = (ArrayList<String>) SerializationUtils.fromJsonStringToList(schemeFilter, String.class);
                HashSet<Long> sscIdLong = new HashSet<>(16);
                String appId = SscCenterHelper.resolveAppId(this.getView());
                SscCenterHelper.retainSscByType(sscIdList, sscIdLong, appId);
                qfilters.add(new QFilter("id", "in", sscIdLong));
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // sscid is only present after a service-center search has been run. Without it, the bill
        // opens without the custom parameter.
        String sscid = this.getPageCache().get("sscid");
        if (StringUtils.isNotEmpty(sscid)) {
            BillShowParameter parameter = e.getParameter();
            if (parameter != null) {
                parameter.setCustomParam("sscid", sscid);
            }
        }
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // If there is no filter map or no FieldName entry, nothing is cached and the previous
        // sscid remains.
        if (currentCommonFilter == null) {
            return;
        }
        List<Object> fieldNames = currentCommonFilter.get("FieldName");
        if (fieldNames == null || fieldNames.isEmpty()) {
            return;
        }
        // Only the first filtered field is checked. With fields ["x.id", "y"], only "x.id" is
        // considered.
        String fieldName = (String) (fieldNames.get(0));
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = showParameter.getBillFormId();
        List<String> ssccenterList = SscCenterHelper.getSsccenterList(billFormId);
        //处理服务共享中心
        if (fieldName.endsWith(".id") && ssccenterList.contains(fieldName)) {
            List<Object> values = currentCommonFilter.get("Value");
            if (values == null || values.isEmpty()) {
                return;
            }
            String newSscid = String.valueOf(values.get(0));
            // An empty value leaves the earlier cached sscid in place rather than clearing it.
            if (StringUtils.isNotEmpty(newSscid)) {
                this.getPageCache().put("sscid", newSscid);
            }
        }
    }

}
