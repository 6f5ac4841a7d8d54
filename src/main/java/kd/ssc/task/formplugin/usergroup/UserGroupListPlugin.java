/*
 * List plugin for user groups that remembers the selected shared-service centre in the page cache
 * under "sscid" from the organisation filter's default or searched value. Before the list opens, a
 * lookup without an sscId is cancelled, and historical user-group data is upgraded on every open,
 * with the open cancelled if that upgrade reports failure.
 */
package kd.ssc.task.formplugin.usergroup;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.task.UserGroupUpgradeHelper;
import kd.ssc.task.formplugin.imports.TaskAbstractListPlugin;

/***
 * 用户组
 */
public class UserGroupListPlugin extends TaskAbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the first initialisation fills the cache; once "sscid" is set, later inits keep it.
        String ssc = getPageCache().get("sscid");
        if (ssc == null) {
            List<FilterColumn> comMonFiltCol = args.getCommonFilterColumns();
            for (FilterColumn filCol : comMonFiltCol) { // 先处理选择组织过滤条件
                if ("useorg.id".equals(filCol.getFieldName())) {
                    List<Object> ssccenters = filCol.getDefaultValues();
                    // With no default organisation the method stops and "sscid" stays unset.
                    if (ssccenters.size() == 0) {
                        return;
                    }
                    // The first default value is taken as the centre, so a multi-value default
                    // keeps only its first entry.
                    getPageCache().put("sscid", (String) ssccenters.get(0));
                }
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter(); // 选择组织过滤条件
        if (currentCommonFilter != null) {
            // Assumes the current filter map carries "FieldName" and "Value" lists with at least
            // one entry each; only the first value is cached.
            if ("useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) {
                getPageCache().put("sscid", String.valueOf(currentCommonFilter.get("Value").get(0)));
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();

        String sscStr = (String) formShowParameter.getCustomParam("sscId");
        // Only lookup (selection) lists require an sscId; a normal list opens without one.
        if (((ListShowParameter) formShowParameter).isLookUp() && StringUtils.isEmpty(sscStr)) {
            String msg = ResManager.loadKDString("共享中心为空，请联系管理员。", "UserGroupListPlugin_2", "ssc-task-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
        }

        // Runs even when the lookup check has already cancelled; if it fails too, its message
        // replaces the first.
        boolean result = UserGroupUpgradeHelper.upgradeHisUserGroupToDefault();
        if (!result) {
            String msg = ResManager.loadKDString("部分用户组历史数据升级异常，请联系管理员。", "UserGroupListPlugin_1", "ssc-task-formplugin");
            e.setCancel(true);
            e.setCancelMessage(msg);
        }
    }
}
