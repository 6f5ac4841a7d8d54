/*
 * Limits organisation pickers to the organisations that OrgUnitServiceHelper links to a shared
 * service center under the ssc view type. It does this either by building a lookup list on bos_org
 * or by adding the same id filter to a filter panel F7 event.
 */
package kd.ssc.task.business.task;

import java.util.List;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 共享中心服务的组织的选择界面
 */
public class OrgF7ViewShowHelper {
    private static final String VIEW_TYPE_SSC = "ssc";

    /**
     * 组织列表选择界面（formId为空时用bos_listf7），只列出把业务交给共享中心处理的组织
     */
    public static ListShowParameter buildOrgShowFormParameter(boolean multiSelect, String formId, Long sscId) {
        ListShowParameter lsp = new ListShowParameter();
        // Only a null formId falls back to bos_listf7; an empty string is used as given.
        lsp.setFormId(formId == null ? "bos_listf7" : formId);
        lsp.setBillFormId("bos_org");
        lsp.setLookUp(true);
        lsp.setMultiSelect(multiSelect);
        // The organisation ids are fetched again on every call; nothing is cached.
        List<Long> orgIds = OrgUnitServiceHelper.getFromOrgs(VIEW_TYPE_SSC, sscId, false);
        lsp.getListFilterParameter().setFilter(new QFilter("id", "in", orgIds));
        return lsp;
    }

    /**
     * 过滤面板的组织F7：只列出把业务交给共享中心处理的组织
     */
    public static void beforeFilterContainerF7(kd.bos.form.field.events.BeforeFilterF7SelectEvent args, Long sscId) {
        List<Long> orgIds = OrgUnitServiceHelper.getFromOrgs(VIEW_TYPE_SSC, sscId, false);
        args.addCustomQFilter(new QFilter("id", "in", orgIds));
    }
}
