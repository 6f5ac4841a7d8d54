/*
 * Shows the shared-center opinions entity as a lazily loaded tree, filtered by the shared center
 * picked in the common filter. It can also copy one center's whole opinion tree to another center.
 * The selected center id is kept in the page cache: the filter events write it, and both tree
 * refresh and copy read it. Copy runs in three steps: the copy operation succeeds, a permission
 * check passes, and a modal dialog returns a target id to the close callback. In one new
 * transaction, the callback deletes the target's records and then rebuilds them level by level
 * from the source.
 */
package kd.ssc.task.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.events.SetFilterContainerFlatEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 常用审批意见
 */
public class ApprovalOpinionListPlugin extends AbstractTreeListPlugin {
    /**
     * Page cache key for the current shared center id, stored as a string; refreshNode,
     * showCopyOpinionForm and closedCallBack read it.
     */
    private static final String CK_SSCID = "curSscid";
    /**
     * Action id that routes the copy dialog's close back into closedCallBack.
     */
    private static final String CBK_AFTERCOPY = "afterCopy";
    private static final Log log = LogFactory.getLog(ApprovalOpinionListPlugin.class);
    private static final String ENTITYID = "task_appropinions";
    private static final String ENTITY_NUMBER = "number";
    private static final String ENTITY_LONGNUMBER = "longnumber";
    private static final String LONG_NUMBER_SEPARATOR = ".";
    /**
     * Page cache flag so the default-filter handling in filterContainerInit runs once per page.
     */
    private static final String CACHE_KEY_OVER_CLICK = "overclick";

    public void filterContainerSetFlat(SetFilterContainerFlatEvent args) {
        // 关闭折叠按钮，不支持折叠
        args.setNewFilter(false);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // Skipped in lookup mode and after the first pass; the flag is set before the loop, so
        // later inits do nothing even when no default value is found.
        if (!isOverClick() && !formShowParameter.isLookUp()) {
            getPageCache().put(CACHE_KEY_OVER_CLICK,"true");

            List<FilterColumn> columnList = args.getCommonFilterColumns();
            for (FilterColumn singleColumn : columnList) {
                String fieldName = singleColumn.getFieldName();
                // Matches any common filter column whose field name contains sscid, such as
                // sscid.id. Only a String first default value is cached; if several columns match,
                // the last one processed wins.
                if (StringUtils.isNotBlank(fieldName) && fieldName.contains("sscid")) {
                    List<Object> valueList = singleColumn.getDefaultValues();
                    if (!valueList.isEmpty()) {
                        Object firstValueTmp = valueList.get(0);
                        if (firstValueTmp instanceof String) {
                            String sscid = (String) firstValueTmp;
                            getPageCache().put(CK_SSCID, sscid);
                            refreshTreeListWithFilter();
                        }
                    }
                }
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
        // With no common filter there is nothing to compare, so the cached center stays as is.
        if (currentCommonFilter == null) {
            return;
        }
        // Only the first entries of the FieldName and Value lists are checked. The tree is reset
        // only when the chosen center differs from the cached one.
        if ("sscid.id".equals(currentCommonFilter.get("FieldName").get(0))) {
            Object org = currentCommonFilter.get("Value").get(0);
            String cachedSscid = getPageCache().get(CK_SSCID);
            if (cachedSscid == null || !cachedSscid.equals(org)) {
                getPageCache().put(CK_SSCID, String.valueOf(org));
                // The root is focused before refreshing so the tree reloads from the top under the
                // new center filter.
                getTreeListView().focusRootNode();
                refreshTreeListWithFilter();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String appId = getView().getFormShowParameter().getAppId();
        // The copy dialog opens only when the tblcuscopy operation succeeded and the user holds
        // the copy-to-target permission.
        if (StringUtils.equals(e.getOperateKey(), "tblcuscopy")
                && e.getOperationResult().isSuccess()) {
            //校验当前用户是否常用意见复制到目标功能权限
            boolean hasPermission = checkCopyOpinionPermission(appId);
            if(!hasPermission){
                return;
            }

            showCopyOpinionForm();
        }
    }

    /**
     *  校验当前用户是否常用意见复制到目标功能权限
     * @param appId 权限应用
     */
    private boolean checkCopyOpinionPermission(String appId) {
        // A blank app id falls back to ssc and is then resolved to the app's id through the
        // metadata cache.
        if(StringUtils.isBlank(appId)){
            appId = "ssc";
        }
        IListView listView = (IListView) getView();
        // The first selected main org is taken as the shared center for the permission check, so
        // at least one must be selected.
        List<Long> sscIds = listView.getSelectedMainOrgIds();
        Long sscId = sscIds.get(0);
        Long userId = RequestContext.get().getCurrUserId();
        appId = AppMetadataCache.getAppInfo(appId).getId();
        // Only a return value of 1 counts as granted; any other value shows the error notification
        // and returns false.
        int isPermission = PermissionServiceHelper.checkPermission(userId,sscId,appId,ENTITYID,"16G+FIXN+/=D");
        boolean permissionResult = isPermission == 1 ? true:false;
        if(!permissionResult){
            getView().showErrorNotification(ResManager.loadKDString("无“常用审批意见”的“复制到目标”权限，请联系管理员。","ApprovalOpinionListPlugin_0",
                    "ssc-task-formplugin",new Object[0]));
        }
        return permissionResult;
    }


    /**
     * 显示目标共享中心
     */
    private void showCopyOpinionForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("task_copyopinions");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the cached center id string to the dialog under sscid; it is null if no center
        // was ever cached.
        parameter.getCustomParams().put("sscid",getPageCache().get(CK_SSCID));
        CloseCallBack callBack = new CloseCallBack(this, CBK_AFTERCOPY);
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String backId = event.getActionId();
        //处理选择目标共享中心后的回调
        if(StringUtils.equals(CBK_AFTERCOPY,backId)){
            Object rtnValue = event.getReturnData();
            if(rtnValue instanceof Map){
                Map<String,Object> keyInfo = (Map<String,Object>)rtnValue;
                Object certainCopy = keyInfo.get("certainCopy");
                if(certainCopy instanceof Boolean){
                    Boolean isCertainCopy = (Boolean)certainCopy;
                    if(isCertainCopy){
                        Object sscidTmp = keyInfo.get("sscid");
                        if(sscidTmp instanceof Long){
                            Long targetSscid = (Long)sscidTmp;
                            // The source is the center currently cached for this list, parsed back
                            // from its string form.
                            Long sourSscid = Long.valueOf(getPageCache().get(CK_SSCID));
                            //执行复制意见项
                            copyOpinionFromSourceToTarget(sourSscid,targetSscid);
                        }
                    }
                }
            }
        }
    }

    /**
     * 同步常用审批意见数据
     * @param sourSscid 源数据sscid
     * @param targetSscid 目标数据sscid
     */
    private void copyOpinionFromSourceToTarget(Long sourSscid, Long targetSscid) {
        // Delete and save share one new transaction. Any exception marks it for rollback, which
        // undoes the target deletion. The failure is only logged, and the success notification
        // appears only when both steps finish.
        try(TXHandle th = TX.requiresNew()) {
            try {
                //删除目标数据里的数据
                deleteTargetOpinions(targetSscid);
                //保存复制数据
                saveCopyOpinions(sourSscid,targetSscid);
                getView().showSuccessNotification(ResManager.loadKDString("审批意见复制成功。","ApprovalOpinionListPlugin_1",
                        "ssc-task-formplugin",new Object[0]));
            } catch (Exception e) {
                th.markRollback();
                log.error("formplugin.ApprovalOpinionListPlugin.copyOpinionFromSourceToTarget同步数据错误",e);
            }
        }
    }

    /**
     * 保存目标sscid
     * @param sourSscid 源sscid
     * @param targetSscid 目标sscid
     */
    private void saveCopyOpinions(Long sourSscid, Long targetSscid) {
        // A null id on either side copies nothing.
        if (sourSscid == null || targetSscid == null) {
            return;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("sscid", "=", sourSscid)};
        String selectField = getSelectField(ENTITYID);
        //源数据中最大层级
        int level = getTreeLevel(sourSscid);
        if(level<=0){
            return;
        }
        // All entity fields of the source center are loaded once, ordered by number. Each level
        // then works on a copy, so the original stays available for the next pass.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("SSC_ApprovalOpinions"
                , ENTITYID, selectField, qFilters, ENTITY_NUMBER)) {
            // map holds, per level, source id to new id. dstObjMap holds new id to saved object,
            // so children can read a parent's long number.
            Map<Integer,Map<Long,Long>> map = new HashMap<>(2);
            Map<Long,DynamicObject> dstObjMap = new HashMap<>(16);
            // Levels run in ascending order so each parent is saved before its children. For
            // example, level 3 resolves parents through map.get(2).
            for (int i = 1; i <= level; i++) {
                try (DataSet dataSetCopy = dataSet.copy()) {
                    //按层级保存数据
                    saveEachLevelData(dataSetCopy, map, targetSscid, i,dstObjMap);
                }
            }
        }
    }

    /**
     * 获取常用审批意见数据最大级别
     * @param sscid 共享中心id
     * @return 最大级别
     */
    private int getTreeLevel(Long sscid) {
        QFilter[] qFilters = new QFilter[]{new QFilter("sscid", "=", sscid)};
        String selectField = "level";
        // Sorting by level in descending order and taking one row yields the deepest level.
        DynamicObjectCollection levelDyos = QueryServiceHelper.query(ENTITYID, selectField, qFilters, "level desc",1);
        if(levelDyos!=null && !levelDyos.isEmpty()){
            DynamicObject levelDyo = levelDyos.get(0);
            return levelDyo.getInt("level");
        }
        return -1;
    }

    /**
     * 按层级保存数据
     * @param dataSet 数据集
     * @param map 父子集合关联对象
     * @param targetSscid 目标sscid
     * @param i 级次
     * @param dstObjMap 目标对象集合
     */
    private void saveEachLevelData(DataSet dataSet, Map<Integer,Map<Long,Long>> map, Long targetSscid, int i, Map<Long,DynamicObject> dstObjMap) {
        // Keeps only rows of level i, sorted by number. A second copy is taken because the save
        // loop consumes levelData and rememberMapping needs the same rows again.
        DataSet levelData = dataSet.filter("level = " + i).orderBy(new String[]{ENTITY_NUMBER});
        try (DataSet levelDataCopy = levelData.copy()) {
            // First-level records are roots, so the long number equals the newly generated number.
            if(i==1){
                //创建待保存集合
                List<DynamicObject> copyData = new ArrayList<>(10);
                for (Row row : levelData) {
                    DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(ENTITYID);
                    copyDyoFromRow(row, newDyo);
                    newDyo.set("sscid", targetSscid);
                    // The target gets a fresh number from the code rule instead of the source
                    // number. copyDyoFromRow skips id, number and long number for that reason.
                    String newNumber = getCodeRuleNumber(ENTITYID, newDyo, null);
                    newDyo.set(ENTITY_NUMBER, newNumber);
                    newDyo.set(ENTITY_LONGNUMBER, newNumber);
                    copyData.add(newDyo);
                }
                //保存数据
                DynamicObject[] newDyos = SaveServiceHelper.save(copyData.toArray(new DynamicObject[0]));
                rememberMapping(levelDataCopy, newDyos, map, i,dstObjMap);
            }else{
                // Translation table from source ids at the previous level to the ids just saved
                // for them.
                Map<Long,Long> childMap = map.get(i-1);
                List<DynamicObject> copyData = new ArrayList<>(10);
                for (Row row : levelData) {
                    DynamicObject newDyo = BusinessDataServiceHelper.newDynamicObject(ENTITYID);
                    copyDyoFromRow(row, newDyo);
                    newDyo.set("sscid", targetSscid);
                    String newNumber = getCodeRuleNumber(ENTITYID, newDyo, null);
                    newDyo.set(ENTITY_NUMBER, newNumber);
                    // The source parent id is mapped to its new counterpart. A row whose parent is
                    // not found in that table is not added to the save list.
                    Long parentId = childMap.get(row.getLong("parent"));
                    if(parentId != null) {
                        DynamicObject parent = dstObjMap.get(parentId);
                        if(parent!= null){
                            // Builds the long number as the parent's long number, a dot, and the
                            // new number; for example, parent 001 and new number 002 give 001.002.
                            StringBuilder longNumber = new StringBuilder(parent.getString(ENTITY_LONGNUMBER))
                                    .append(LONG_NUMBER_SEPARATOR).append(newNumber);
                            newDyo.set(ENTITY_LONGNUMBER, longNumber.toString());
                        }
                        //设置父项
                        newDyo.set("parent", parentId);
                        copyData.add(newDyo);
                    }
                }
                //保存数据
                DynamicObject[] newDyos = SaveServiceHelper.save(copyData.toArray(new DynamicObject[0]));
                rememberMapping(levelDataCopy, newDyos, map, i,dstObjMap);
            }
        }
    }



    /**
     *  记录旧子id和父id的关联信息
     * @param levelData 级别数据
     * @param newDyos 新数据
     * @param map 父子集合关联对象
     * @param i 级次
     * @param dstObjMap 目标对象集合
     */
    private void rememberMapping(DataSet levelData, DynamicObject[] newDyos,Map<Integer,Map<Long,Long>> map,int i,Map<Long,DynamicObject> dstObjMap) {
        // The next level only needs level i-1, so older tables are dropped; at i = 3 the level 1
        // table is removed.
        if(i>2){
            map.remove(i-2);
        }
        // Pairs the n-th row with the n-th saved object, so it depends on the rows and saved
        // objects matching in count and order.
        int index = 0;
        Map<Long,Long> childMap = new HashMap<>(10);
        for (Row row : levelData) {
            Long srcId = row.getLong("id");
            Long dstId = (Long)newDyos[index].getPkValue();
            childMap.put(srcId,dstId);
            dstObjMap.put(dstId,newDyos[index]);
            index++;
        }
        map.put(i,childMap);
    }

    /**
     * 根据查询出来的数据生成原始动态对象
     *
     * @param row 行数据
     * @param newDyo 新数据项
     */
    private void copyDyoFromRow(Row row, DynamicObject newDyo) {
        String selectField = getSelectField(ENTITYID);
        // Every field named in the select list is copied except id, number and long number.
        // Masterid and parent are copied too; parent is overwritten for levels above 1.
        for (String name : selectField.split(",")) {
            if (StringUtils.equals("id", name)
                    || StringUtils.equals(ENTITY_NUMBER, name)
                    || StringUtils.equals(ENTITY_LONGNUMBER, name)) {
                continue;
            }
            newDyo.set(name, row.get(name));
        }
    }

    /**
     * 获取编码规则
     *
     * @param entityId 实体id
     * @param dataInfo 数据信息
     * @param orgID 组织id
     * @return number
     */
    private String getCodeRuleNumber(String entityId, DynamicObject dataInfo, String orgID) {
        // The code rule is looked up for this entity and data object, and the number is generated
        // from it.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ENTITYID, dataInfo, null);
        return CodeRuleServiceHelper.getNumber(codeRule, dataInfo);
    }

    /**
     * 获取实体字段
     *
     * @param entity 实体
     * @return 查询字段
     */
    private String getSelectField(String entity) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        Map<String, IDataEntityProperty> fields = entityType.getAllFields();
        // The field list is all field keys of the entity's metadata joined by commas, with id and
        // masterid appended.
        return String.join(",", fields.keySet()) + ",id,masterid";
    }

    /**
     * 删除目标sscid
     *
     * @param targetSscid 目标sscid
     */
    private void deleteTargetOpinions(Long targetSscid) {
        if (targetSscid == null) {
            return;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("sscid", "=", targetSscid)};

        // Removes every opinion record of the target center before the copy is saved.
        DeleteServiceHelper.delete(ENTITYID, qFilters);
    }

    /**
     * 刷新树列表
     */
    private void refreshTreeListWithFilter() {
        getTreeListView().refreshTreeView();
    }

    /**
     * 动态赋值父节点，根据父节点节点信息、sscid动态加载子节点数据
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String sscIdString = getPageCache().get(CK_SSCID);
        TreeListModel treeModel = (TreeListModel) getTreeListView().getTreeModel();
        List<QFilter> treeFilter = treeModel.getTreeFilter();
        // The list is cleared because getChildNodes appends a long-number filter to this same
        // list. Without clearing, filters from earlier expansions would pile up.
        treeFilter.clear();
        // If no center is cached, the tree is not filtered by center.
        if (StringUtils.isNotEmpty(sscIdString)) {
            Long sscId = Long.valueOf(sscIdString);
            QFilter qFilter = new QFilter("sscid", "=", sscId);
            treeModel.getTreeFilter().add(qFilter);
        }
        TreeListModel treeListModel = (TreeListModel) e.getSource();
        // 树控件的根节点
        TreeNode root = treeListModel.getRoot();
        // 树列表父节点展开时，根据当前父id获取到对应的父节点，重新获取子节点数据
        TreeNode curNode = root.getTreeNode(String.valueOf(e.getNodeId()), 20);
        List<TreeNode> childNodes = getChildNodes(treeFilter, curNode.getLongNumber(), curNode.getId());
        e.setChildNodes(childNodes);
    }
    /**
     * 树结构异步加载
     *
     * @param longNumber 父节点长编码
     */
    List<TreeNode> getChildNodes(List<QFilter> filter, String longNumber, String curNodeId) {
        List<TreeNode> list = new ArrayList<>();
        TreeNode node = null;
        Map<String, TreeNode> map = new HashMap<>();
        if (StringUtils.isNotEmpty(longNumber)) {
            // The like pattern returns all descendants, not only direct children. For example, 001
            // matches 001.002 and 001.002.003.
            filter.add(new QFilter(ENTITY_LONGNUMBER, "like", longNumber + LONG_NUMBER_SEPARATOR + "%"));
        }
        // 按照编码排序
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ApprovalOpinionListPlugin#getChildNodes", ENTITYID, "id, name, number, longnumber, parent",
                filter.toArray(new QFilter[0]), ENTITY_NUMBER)) {

            for (Row row : dataSet) {
                node = new TreeNode();
                node.setId(row.getString("id"));
                // 获取名称
                String name = (row.getString("name") == null) ? "" :
                        row.getString("name");
                // 设置树节点名称
                node.setText(name);
                // 长编码，排序的时候用
                node.setLongNumber(
                        (row.getString(ENTITY_LONGNUMBER) == null) ? "" : row.getString(ENTITY_LONGNUMBER));
                node.setParentid(row.getString("parent"));
                // Nodes are indexed by long number so each can later find its parent by the
                // prefix.
                map.put(row.getString(ENTITY_LONGNUMBER), node);
                list.add(node);

            }

        }
        // 把每个节点放到父节点的子节点集合里，最后父节点返回，是树结构
        List<TreeNode> result = new ArrayList<>();
        for (TreeNode nodes : list) {
            // The parent long number is the text before the last dot, for example 001.002.003
            // gives 001.002; with no dot it is empty. A node whose parent was not loaded, such as
            // 001.002 when expanding 001, goes to the result list; deeper nodes are attached under
            // it.
            String parentNumber = (nodes.getLongNumber().lastIndexOf(LONG_NUMBER_SEPARATOR) == -1) ? "" :
                    nodes.getLongNumber().substring(0, nodes.getLongNumber().lastIndexOf(LONG_NUMBER_SEPARATOR));
            TreeNode parentNode = map.get(parentNumber);
            if (parentNode != null) {
                parentNode.addChild(nodes);
                nodes.setParentid(map.get(parentNumber).getId());
            } else {
                // 没父亲节点，是根节点，说明是第一级 只放第一级节点，其他的都是第一级的子节点
                result.add(nodes);
            }
        }

        // 总根才沿用传过来的parentId
        if (longNumber == null) {
            result.forEach(x -> x.setParentid(curNodeId));
        }
        return result;
    }
}
