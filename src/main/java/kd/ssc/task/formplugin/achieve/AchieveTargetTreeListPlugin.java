/*
 * Drives a tree-and-list view of performance indicators ("ssc_achievetarget") grouped by indicator
 * classifications ("ssc_achieveclassify"), scoped to one business organization. The organization
 * id is taken from the "useorg.id" common filter, first from its default value and then from each
 * search, and kept in the page cache under CUR_SSC. Changing it triggers a tree refresh, and
 * refreshNode then rebuilds the tree filter from that cached id through buildFilter. The
 * before-click, before-item-click and before-operation handlers cancel new, copy and delete
 * actions for the selected classification or rows when the rules below are broken.
 */
package kd.ssc.task.formplugin.achieve;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.New;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.formplugin.util.AchieveUtil;

public class AchieveTargetTreeListPlugin extends AbstractTreeListPlugin{
    private static final String OP_TBLDEL = "tbldelete";
    /**
     * Page-cache key holding the current organization id as a string; buildFilter and the
     * classification delete check in beforeClick read it.
     */
    private static final String CUR_SSC = "currSSCId";// 缓存当前sscId
    /**
     * Id of the tree's root node; the root is not a real classification, so it is excluded from
     * new-indicator and delete checks.
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689"; 
    /**
     * Page-cache key for a flag that makes the default-filter handling in filterContainerInit run
     * only once per page.
     */
    private static final String CACHE_KEY_OVER_CLICK = "overclick";
    @Override
    public void initialize() {
        super.initialize();
        // Hides two controls named for containing current and lower levels, so the tree shows only
        // the filter built in refreshNode.
        getView().setVisible(Boolean.FALSE, "iscontainnow", "iscontainlower");
    }

    @Override
    public void registerListener(EventObject e) {
        // Click listeners are what route the new and delete buttons through beforeClick.
        addClickListeners("btnnew");
        addClickListeners("btndel");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // Lookup lists and repeat initializations skip the default-organization setup; the flag is
        // set before the loop, so even a run that finds no usable default counts as done.
        if (this.isOverClick() || formShowParameter.isLookUp()) {
            return;
        }
        getPageCache().put(CACHE_KEY_OVER_CLICK, "true");
        List<FilterColumn> columnList  = args.getCommonFilterColumns();
        for (FilterColumn singleColumn : columnList) {
            String fieldName = singleColumn.getFieldName();
            // Only a column whose field name contains "useorg.id" carries the organization; its
            // first default value is used only if it is a String.
            if (StringUtils.isNotBlank(fieldName) && fieldName.contains("useorg.id")) {
                List<Object> valueList = singleColumn.getDefaultValues();
                if (valueList.isEmpty()) {
                    continue;
                }
                Object firstValueTmp = valueList.get(0);
                if (!(firstValueTmp instanceof String)) {
                    continue;
                }
                String sscid = (String) firstValueTmp;
                getPageCache().put(CUR_SSC, sscid);
                // Caching the id before refreshing matters, because the refresh reaches
                // refreshNode, which reads CUR_SSC through buildFilter.
                refreshTreeNode();
            }
        }
    }

    private boolean isOverClick() {
        return "true".equals(getPageCache().get(CACHE_KEY_OVER_CLICK));
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        // Acts only when the first common filter field is "useorg.id"; any other search leaves the
        // cached organization and the tree as they are.
        if(currentCommonFilter == null || !"useorg.id".equals(currentCommonFilter.get("FieldName").get(0))) return;

        Object org = currentCommonFilter.get("Value").get(0);
        // Refreshes only when the organization really changed; focusing the root first stops a
        // node from the old organization from staying selected.
        if(!String.valueOf(org).equals(getPageCache().get(CUR_SSC))){
            getPageCache().put(CUR_SSC, String.valueOf(org));
            getTreeListView().focusRootNode();
            refreshTreeNode();
        }
    }
    
    /**
     *  构造树节点过滤条件(查询组织特征值= 指定组织特征值)
     */
    private QFilter buildFilter(){
    	String currentSSC = getPageCache().get(CUR_SSC);
    	// 业务单元为空的时候不过滤数据。
    	if(StringUtils.isBlank(currentSSC)) return null;
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);

        // 组织包含的分类数据
        QFilter useOrgFilter = baseDataService.getBaseDataFilter("ssc_achieveclassify",Long.valueOf(currentSSC));

        // 指标使用分类中的分类
        QFilter groupFilter = null;
        // Second branch: collects the classifications that enabled indicators visible to this
        // organization point to through their "group" field, so those classifications show up even
        // if they are not themselves assigned to the organization.
        QFilter achieveUseOrgFilter = baseDataService.getBaseDataFilter("ssc_achievetarget",Long.valueOf(currentSSC));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection collection = QueryServiceHelper.query("ssc_achievetarget", "group",
            new QFilter[] {enableFilter, achieveUseOrgFilter});

        if(collection != null && collection.size() > 0){
            // Turns the group ids into a de-duplicated set, e.g. indicators in groups 5, 5 and 7
            // give {5, 7}; the double cast only widens the Set<Long> type for the "in" filter.
            Set<Object> group = (Set<Object>)(Set<?>)collection.stream().map(dynamicObject ->dynamicObject.getLong("group")).collect(Collectors.toSet());
            groupFilter = new QFilter("id", "in", group);
        }
        if(groupFilter != null){
            // Combines both conditions with OR, so a classification is shown when it is available
            // to the organization or holds one of its enabled indicators.
            useOrgFilter.or(groupFilter);
        }
        return useOrgFilter;
    }    
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Guards the toolbar delete: two or more selected rows are refused outright, exactly one
        // row is refused if its indicator is preset, and zero rows pass through unchanged.
        if(StringUtils.equals(OP_TBLDEL, evt.getItemKey())) {
            ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
            if(listSelectedRowCollection.size() > 1){
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "AchieveTargetTreeListPlugin_2", "ssc-task-formplugin", new Object[0]));
                evt.setCancel(true);
            }else if(listSelectedRowCollection.size() == 1){
                Object selectedTarget = listSelectedRowCollection.get(0).getPrimaryKeyValue();
                DynamicObject target = BusinessDataServiceHelper.loadSingle(selectedTarget, "ssc_achievetarget");
                // The preset check runs only when "ispreset" loads as a Boolean; a missing
                // indicator or other value type lets the delete continue.
                if(target !=null &&(target.get("ispreset") instanceof Boolean)){
                	boolean isPresent = target.getBoolean("ispreset");
                	if(isPresent) {
                		getView().showTipNotification(ResManager.loadKDString("预置的绩效指标不可删除，仅可禁用。", "AchieveTargetTreeListPlugin_3", "ssc-task-formplugin", new Object[0]));
                        evt.setCancel(true);
                	}
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Stops at once if the base class or an earlier plugin already cancelled the operation.
        if(args.isCancel()) {
            return;
        }

        Object operation = args.getSource();
        // Whether a coding rule exists for indicators is checked once here and used by both the
        // New and the Copy branches.
        boolean hasRule = AchieveUtil.codeRule("ssc_achievetarget");
        if(operation instanceof New){
            if(!hasRule){
                getView().showErrorNotification(ResManager.loadKDString("操作失败，请配置编码规则后重试。", "AchieveTargetTreeListPlugin_6", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                TreeView treeView = (TreeView) getView().getControl("treeview");
                if(treeView != null){
                    List<Map<String,Object>> serClassifyId = treeView.getTreeState().getSelectedNodes();
                    // A new indicator needs a selected classification to belong to, and the first
                    // selected node must not be the root; if the tree control is missing, no node
                    // check is made.
                    if(serClassifyId == null || serClassifyId.size()==0){
                        getView().showErrorNotification(ResManager.loadKDString("请选择绩效指标分类。", "AchieveTargetTreeListPlugin_9", "ssc-task-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    Map<String, Object> serClassifyMap = serClassifyId.get(0);
                    String nodeId = (String)serClassifyMap.get("id");
                    if(TREE_ROOT.equals(nodeId)){
                        getView().showErrorNotification(ResManager.loadKDString("新增绩效指标时，不支持选择根节点。", "AchieveTargetTreeListPlugin_7", "ssc-task-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
            }
        }else if(operation instanceof Copy){
            if(!hasRule){
                getView().showErrorNotification(ResManager.loadKDString("操作失败，请配置编码规则后重试。", "AchieveTargetTreeListPlugin_6", "ssc-task-formplugin", new Object[0]));
                args.setCancel(true);
            }else{
                ListSelectedRowCollection listSelectedRowCollection = ((IListView) getView()).getSelectedRows();
                // Copy works on one row at a time; a single row or none is let through.
                if(listSelectedRowCollection.size() > 1){
                    getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择一行数据。", "AchieveTargetTreeListPlugin_4", "ssc-task-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String key = ((Vector) evt.getSource()).getKey();
        TreeView treeview = (TreeView) getView().getControl("treeview");
        if(treeview !=null){
            List<Map<String,Object>> serClassifyId = treeview.getTreeState().getSelectedNodes();
            // Acts only on the delete button with a selected, non-root classification; the node id
            // must parse as a long.
            if(serClassifyId == null || serClassifyId.size()==0) return;
            Map<String, Object> serClassifyMap = serClassifyId.get(0);
            String nodeId = (String)serClassifyMap.get("id");
            if("btndel".equalsIgnoreCase(key) && !TREE_ROOT.equals(nodeId) ){
                Long id =Long.parseLong(nodeId);
                DynamicObject kind = BusinessDataServiceHelper.loadSingle(id, "ssc_achieveclassify");
                // Three checks run in order, each cancelling and returning: preset classifications
                // cannot be deleted, only the creating organization may delete, and
                // classifications that still have indicators are kept.
                String ispreset = kind.getString("ispreset");
                if("true".equals(ispreset)){
                    getView().showErrorNotification(ResManager.loadKDString("预置绩效指标分类不能删除。", "AchieveTargetTreeListPlugin_13", "ssc-task-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                String currSSC = getPageCache().get(CUR_SSC);
                String dataCreateSSC = kind.getDynamicObject("createorg").getString("id");
                // If no organization is cached, currSSC is null and the comparison fails, so the
                // delete is refused.
                if(!dataCreateSSC.equals(currSSC)){
                    getView().showErrorNotification(ResManager.loadKDString("当前业务组织不是绩效指标分类的创建组织，不允许删除。", "AchieveTargetTreeListPlugin_14", "ssc-task-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                boolean hasData = QueryServiceHelper.exists("ssc_achievetarget", new QFilter[] { new QFilter("group", "=", id) });
                if(hasData){
                    getView().showTipNotification(ResManager.loadKDString("不能删除存在绩效指标的分类。", "AchieveTargetTreeListPlugin_12", "ssc-task-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 刷新树形列表
     */
    private void refreshTreeNode(){
        getTreeListView().refreshTreeView();
    }
    
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		// super.refreshNode runs first; the organization filter is then applied on top of it.
		QFilter qfilter = buildFilter();
		if (qfilter == null) {
			return;
		}
		// 增添树过滤项：业务单元
		List<QFilter> treeFilter = this.getTreeModel().getTreeFilter();

		// Clearing before adding replaces the filter left by the previous organization instead of
		// stacking them; enabled-only is always added next to the organization filter.
		treeFilter.clear();
		treeFilter.add(qfilter);	
		treeFilter.add(new QFilter("enable", "=", "1"));
	}	
}
