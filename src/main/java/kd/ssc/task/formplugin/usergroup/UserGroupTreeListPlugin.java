/*
 * Drives a tree-and-list page for user groups: the tree holds group classify nodes under a fixed
 * root id, and the list shows the user groups allowed for the selected node. State shared between
 * handlers sits in the page cache as strings: "sscid" (read here, never written, and expected to
 * hold a number), the current user id, the groupOwnCtl flag, a flag saying the tree has been
 * built, and a fast-query flag. Tree toolbar buttons check a permission, then open the classify
 * form in a modal or ask to confirm a delete. The closedCallBack and confirmCallBack handlers
 * receive those results and, on success, call refreshTreeByRootNode, which clears the cached flags
 * and rebuilds the tree from the root.
 */
package kd.ssc.task.formplugin.usergroup;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.business.task.UserGroupUpgradeHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.utils.ObjectUtils;

public class UserGroupTreeListPlugin extends StandardTreeListPlugin {
    private static final Log log = LogFactory.getLog(UserGroupTreeListPlugin.class);

    private static final String SSC_TASK_FORMPLUGIN = "ssc-task-formplugin";

    /**
     * Id of the tree's root node. Handlers compare node ids against it before calling
     * Long.valueOf, because only non-root ids are parsed as classify ids.
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Page-cache key that holds "true" once the root's children have been built. From then on
     * refreshNode serves children from the in-memory tree instead of calling the helper again.
     */
    public static final String REFACTORED = "refactored";
    /**
     * Page-cache key for the groupOwnCtl flag, stored as "true" or "false". An empty or missing
     * value means getGroupOwnCtlByCache has to resolve the flag again.
     */
    public static final String GROUP_OWN_CTL = "groupOwnCtl";
    /**
     * Page-cache key for the current user id as a string. It is filled on first use and is not
     * cleared by refreshTreeByRootNode.
     */
    public static final String CUR_USERID = "curUserId";
    /**
     * A classify at exactly this level cannot get a child classify. showUserGroupClassify checks
     * this with ==, so 10 is refused and 9 is allowed.
     */
    private static final int MAX_LEVEL = 10;

    /**
     * Action ids that route dialog results. The update and adjust ids come back through
     * closedCallBack; the delete and work-group ids come back through confirmCallBack.
     */
    private static final String CALLBACKID_UPDATE_CLASSIFY = "callBackId_update_classify";
    private static final String CALLBACKID_DELETE_CLASSIFY = "callBackId_delete_classify";
    private static final String CALLBACKID_ADJUST_CLASS = "callBackId_adjust_class";
    private static final String CALLBACKID_WORKGROUP_UPDATE = "callBackId_workGroup_update";

    /**
     * Page-cache key set to "true" when the last filter search carried fast filters. A search with
     * no fast filters or a tree node click clears it, and setFilter reads it.
     */
    private static final String IS_FAST_QUERY = "isFastQuery";


    // tree toolbar button key -> permission item id
    private static Map<String, String> permissionMap = new HashMap<>(8);

    static {
        // permission() looks up this map by the clicked toolbar key, so each key handled in
        // treeToolbarClick needs an entry here.
        permissionMap.put("btnnew", "5IGF4R3IY9IV");
        permissionMap.put("btnedit", "5IGF91CBO40O");
        permissionMap.put("btndel", "5IGF=QNGI9D9");
    }

    /**
     * When a bill form opens from the list, the selected tree node is passed as the custom param
     * "parentId", parsed to Long. Nothing is passed when the root is selected.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        if (!TREE_ROOT.equals(currentNodeId)) {
            e.getParameter().setCustomParam("parentId", Long.valueOf(currentNodeId));
        }
    }

    /**
     * Only the "new" item is checked. The click is cancelled unless the selected node is a
     * non-root leaf classify and hasRightByCurClassify, called with its flag set to true, grants
     * the right. The leaf check runs before the rights check.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if ("new".equals(operationKey)) {
            String sscStr = this.getPageCache().get("sscid");
            // "sscid" is parsed before the root test, so the cache must hold a numeric string even
            // when the root is selected.
            Long sscId = Long.valueOf(sscStr);
            Long curUserId = getCurUserIdByCache();
            boolean groupOwnCtl = getGroupOwnCtlByCache();
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            // Selecting the root always cancels the click, with the same tip shown for a non-leaf
            // node.
            if (TREE_ROOT.equals(currentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能在叶子节点分类下新增用户组。", "UserGroupTreeListPlugin_4", SSC_TASK_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            } else {
                Long curNodeId = Long.valueOf(currentNodeId);
                boolean isLeafNode = UserGroupHelper.isLeafNode(curNodeId);
                if (!isLeafNode) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能在叶子节点分类下新增用户组。", "UserGroupTreeListPlugin_4", SSC_TASK_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                IPageCache pageCache = getPageCache();
                boolean hasRight = UserGroupHelper.hasRightByCurClassify(sscId, curUserId, groupOwnCtl, curNodeId, true, pageCache);
                if (!hasRight) {
                    this.getView().showTipNotification(ResManager.loadKDString("无权限新增用户组。", "UserGroupTreeListPlugin_16", SSC_TASK_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * When the first common-filter field name is "useorg.id", the tree is rebuilt from the root.
     * Other fields leave the tree as it is, and a null filter map returns at once.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        List<Object> objectList = currentCommonFilter.get("FieldName");
        if ("useorg.id".equals(objectList.get(0))) {
            refreshTreeByRootNode();
        }
    }

    /**
     * Records whether this search carried fast filters, so that a later setFilter knows to add the
     * tree-node filter. Putting null removes the flag.
     */
    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        List<QFilter> fastQFilters = args.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            getPageCache().put(IS_FAST_QUERY, "true");
        } else {
            getPageCache().put(IS_FAST_QUERY, null);
        }
    }

    /**
     * A node click ends fast-query mode, so setFilter stops adding the node filter;
     * buildTreeListFilter supplies it for the click instead.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        getPageCache().put(IS_FAST_QUERY, null);
    }

    /**
     * The cache is reset before the refresh so that refreshNode and getGroupOwnCtlByCache
     * recompute everything. REFACTORED is set to "false" so the root children are regenerated,
     * groupOwnCtl is cleared so it is resolved again, and the hierarchy entry for this sscid is
     * cleared. Then both the tree model and the tree view are refreshed at the root.
     */
    private void refreshTreeByRootNode() {
        String sscStr = this.getPageCache().get("sscid");
        getPageCache().put(REFACTORED, "false");
        getPageCache().put(GROUP_OWN_CTL, null);
        // For example, an sscid of "100" gives the key "userGroupHierarchyDto_100".
        String cacheKey = "userGroupHierarchyDto_" + sscStr;
        getPageCache().put(cacheKey, null);
        this.getTreeModel().refreshNode(TREE_ROOT);
        this.getTreeListView().refreshTreeNode(TREE_ROOT);
    }

    /**
     * Children are built only once, when the root is expanded while REFACTORED is not "true". The
     * helper then generates the classify nodes allowed for this user and groupOwnCtl flag, and the
     * flag is set. After that, any expand, including the root, takes the children of the matching
     * node already in the model. A non-root request before the first build adds nothing beyond
     * what super did.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        String sscStr = this.getPageCache().get("sscid");
        TreeNode root = this.getTreeModel().getRoot();
        String currentNodeId = (String) e.getNodeId();

        // once the whole tree has been built, children come from the cached model
        String refactored = getPageCache().get(REFACTORED);
        if ("true".equals(refactored)) {
            TreeNode curNode = root.getTreeNode(currentNodeId);
            List<TreeNode> childrenNode = curNode.getChildren();
            e.setChildNodes(childrenNode);
            return;
        }

        if (TREE_ROOT.equals(currentNodeId)) {
            Long curUserId = getCurUserIdByCache();
            boolean groupOwnCtl = getGroupOwnCtlByCache();
            List<TreeNode> childrenNodeList = UserGroupHelper.generateClassifyNodeByOwnCtl(root.getId(), Long.valueOf(sscStr), curUserId, groupOwnCtl);
            e.setChildNodes(childrenNodeList);
            root.setIsOpened(true);
            getPageCache().put(REFACTORED, "true");
            log.info("UserGroupTreeListPlugin.refreshNode, sscID = {}, groupOwnCtl = {}: return load", sscStr, groupOwnCtl);
        }
    }

    /**
     * Adds the filter from getTreeListFilter for the clicked node and then cancels the event.
     * setFilter reuses the same filter builder while a fast query is active.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        super.buildTreeListFilter(evt);
        String currentNodeId = (String) evt.getNodeId();
        QFilter treeListFilter = getTreeListFilter(currentNodeId);
        evt.addQFilter(treeListFilter);
        evt.setCancel(true);
    }

    /**
     * Only during a fast query is the selected node's filter added as a custom filter, so the fast
     * search results stay limited to that node and the user's scope.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        String isFastQuery = getPageCache().get(IS_FAST_QUERY);
        if ("true".equals(isFastQuery)) {
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            QFilter treeListFilter = getTreeListFilter(currentNodeId);
            evt.addCustomQFilter(treeListFilter);
        }
    }

    /**
     * Combines "sscid", the cached user id, the groupOwnCtl flag and the includeClassify custom
     * param into UserGroupHelper.buildGroupOwnCtlFilter, and passes the page cache along to it.
     */
    private QFilter getTreeListFilter(String curNodeId) {
        String sscStr = this.getPageCache().get("sscid");
        Long curUserId = getCurUserIdByCache();
        boolean groupOwnCtl = getGroupOwnCtlByCache();
        boolean includeClassify = false;
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object cusIncludeClassify = formShowParameter.getCustomParam("includeClassify");
        // A missing or non-Boolean includeClassify param leaves the value false.
        if (cusIncludeClassify instanceof Boolean) {
            includeClassify = (boolean) cusIncludeClassify;
        }
        IPageCache pageCache = getPageCache();
        return UserGroupHelper.buildGroupOwnCtlFilter(Long.valueOf(sscStr), curUserId, curNodeId, groupOwnCtl, includeClassify, pageCache);
    }

    /**
     * Resolves the flag once per page and caches it as "true" or "false". In lookup mode it comes
     * from the "groupOwnCtl" custom param and defaults to false. Otherwise it comes from
     * TeamLeaderApi.isGroupOwnCtl for this sscid and user. For example, a cached "true" parses to
     * true without calling the API. The cast to ListShowParameter requires the page to be opened
     * with a list show parameter.
     */
    private boolean getGroupOwnCtlByCache() {
        String groupOwnCtlStr = getPageCache().get(GROUP_OWN_CTL);
        if (StringUtils.isEmpty(groupOwnCtlStr)) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            if (((ListShowParameter) formShowParameter).isLookUp()) {
                boolean groupOwnCtl = false;
                Object cusGroupOwnCtl = formShowParameter.getCustomParam("groupOwnCtl");
                if (cusGroupOwnCtl instanceof Boolean) {
                    groupOwnCtl = (boolean) cusGroupOwnCtl;
                }
                getPageCache().put(GROUP_OWN_CTL, String.valueOf(groupOwnCtl));
                return groupOwnCtl;
            }
            String sscStr = this.getPageCache().get("sscid");
            Long sscId = Long.valueOf(sscStr);
            Long curUserId = getCurUserIdByCache();
            boolean groupOwnCtl = TeamLeaderApi.isGroupOwnCtl(sscId, curUserId);
            getPageCache().put(GROUP_OWN_CTL, String.valueOf(groupOwnCtl));
            return groupOwnCtl;
        }
        return Boolean.parseBoolean(groupOwnCtlStr);
    }

    /**
     * Reads the user id from RequestContext on the first call and caches it. Later calls parse the
     * cached string.
     */
    private Long getCurUserIdByCache() {
        String curUserIdStr = getPageCache().get(CUR_USERID);
        if (StringUtils.isEmpty(curUserIdStr)) {
            long curUserId = RequestContext.get().getCurrUserId();
            getPageCache().put(CUR_USERID, String.valueOf(curUserId));
            return curUserId;
        }
        return Long.valueOf(curUserIdStr);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The refresh button also clears the cached flags and rebuilds the whole tree through
        // refreshTreeByRootNode.
        if ("tblrefresh".equals(key)) {
            refreshTreeByRootNode();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After the adjustclass operation, only the classify picker is opened here. The groups are
        // moved later, in closedCallBack, once the picker returns a classify.
        if ("adjustclass".equals(operateKey)) {
            adjustClass();
        }
    }


    /**
     * Shows the classify tree form built by UserGroupHelper for this sscid and flag. Closing it
     * routes to closedCallBack under CALLBACKID_ADJUST_CLASS.
     */
    private void adjustClass() {
        String sscStr = this.getPageCache().get("sscid");
        boolean groupOwnCtl = getGroupOwnCtlByCache();
        FormShowParameter classifyShowParameter = UserGroupHelper.showGroupClassifyTree(sscStr, groupOwnCtl, true, false, new CloseCallBack(this, CALLBACKID_ADJUST_CLASS));
        getView().showForm(classifyShowParameter);
    }

    /**
     * Resolves sscid, user, flag and selected node once, then dispatches on the button key. Each
     * of the three actions runs only if permission() grants it and otherwise shows an error. Any
     * other key is ignored.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        Control ctl = (Control) e.getSource();
        String key = ctl.getKey();
        String sscStr = this.getPageCache().get("sscid");
        Long sscId = Long.valueOf(sscStr);
        Long curUserId = getCurUserIdByCache();
        boolean groupOwnCtl = getGroupOwnCtlByCache();
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        if ("btnnew".equals(key)) {
            if (permission(sscId, key)) {
                createGroupClassify(sscId, curUserId, currentNodeId, groupOwnCtl);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("无“用户组”的“分类新增”权限，请联系管理员。", "UserGroupTreeListPlugin_10", SSC_TASK_FORMPLUGIN, new Object[0]));
            }
        } else if ("btnedit".equals(key)) {
            if (permission(sscId, key)) {
                updateGroupClassify(sscId, curUserId, currentNodeId, groupOwnCtl);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("无“用户组”的“分类编辑”权限，请联系管理员。", "UserGroupTreeListPlugin_11", SSC_TASK_FORMPLUGIN, new Object[0]));
            }
        } else if ("btndel".equals(key)) {
            if (permission(sscId, key)) {
                deleteGroupClassify(sscId, curUserId, currentNodeId, groupOwnCtl);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("无“用户组”的“分类删除”权限，请联系管理员。", "UserGroupTreeListPlugin_12", SSC_TASK_FORMPLUGIN, new Object[0]));
            }
        }
    }

    /**
     * At the root, a new classify is allowed only when groupOwnCtl is false. Under another node,
     * groupOwnCtl requires hasRightByCurClassify with its flag set to true, and without
     * groupOwnCtl no check is made. Before the form opens, the user may be asked whether to create
     * groups from work groups, and confirmCallBack acts on the answer.
     */
    private void createGroupClassify(Long sscId, Long curUserId, String currentNodeId, boolean groupOwnCtl) {
        if (TREE_ROOT.equals(currentNodeId)) {
            if (groupOwnCtl) {
                getView().showTipNotification(ResManager.loadKDString("无权限新增用户组分类。", "UserGroupTreeListPlugin_13", SSC_TASK_FORMPLUGIN, new Object[0]));
                return;
            }
        } else {
            Long curNodeId = Long.valueOf(currentNodeId);
            if (groupOwnCtl) {
                IPageCache pageCache = getPageCache();
                boolean hasRight = UserGroupHelper.hasRightByCurClassify(sscId, curUserId, groupOwnCtl, curNodeId, true, pageCache);
                if (!hasRight) {
                    this.getView().showTipNotification(ResManager.loadKDString("无权限新增用户组分类。", "UserGroupTreeListPlugin_13", SSC_TASK_FORMPLUGIN, new Object[0]));
                    return;
                }
            }
        }

        boolean matchFirstNew = UserGroupUpgradeHelper.checkTaskWorkGroupUpdate(sscId);
        if (matchFirstNew) {
            String confirmMsg = ResManager.loadKDString("根据工作组自动创建用户组？", "UserGroupTreeListPlugin_17", SSC_TASK_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_WORKGROUP_UPDATE, this));
        } else {
            showUserGroupClassify(OperationStatus.ADDNEW, sscId, currentNodeId);
        }
    }

    /**
     * The root cannot be edited. Under groupOwnCtl, a user without the right still gets the form,
     * but opened in VIEW status instead of EDIT. The rights check here passes false as its flag,
     * where the new-classify checks pass true.
     */
    private void updateGroupClassify(Long sscId, Long curUserId, String currentNodeId, boolean groupOwnCtl) {
        if (TREE_ROOT.equals(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能编辑。", "UserGroupTreeListPlugin_1", SSC_TASK_FORMPLUGIN, new Object[0]));
        } else {
            OperationStatus operationStatus = OperationStatus.EDIT;
            if (groupOwnCtl) {
                IPageCache pageCache = getPageCache();
                Long curNodeId = Long.valueOf(currentNodeId);
                boolean hasRight = UserGroupHelper.hasRightByCurClassify(sscId, curUserId, groupOwnCtl, curNodeId, false, pageCache);
                if (!hasRight) {
                    operationStatus = OperationStatus.VIEW;
                }
            }
            showUserGroupClassify(operationStatus, sscId, currentNodeId);
        }
    }

    /**
     * The steps run in order: refuse the root, check rights under groupOwnCtl, refuse if the node
     * or its children hold user groups, then ask for confirmation using the node's text. The
     * delete itself runs in confirmCallBack through deleteUserGroup.
     */
    private void deleteGroupClassify(Long sscId, Long curUserId, String currentNodeId, boolean groupOwnCtl) {
        if (TREE_ROOT.equals(currentNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "UserGroupTreeListPlugin_2", SSC_TASK_FORMPLUGIN, new Object[0]));
        } else {
            Long curNodeId = Long.valueOf(currentNodeId);
            if (groupOwnCtl) {
                IPageCache pageCache = getPageCache();
                boolean hasRight = UserGroupHelper.hasRightByCurClassify(sscId, curUserId, groupOwnCtl, curNodeId, false, pageCache);
                if (!hasRight) {
                    this.getView().showTipNotification(ResManager.loadKDString("无权限删除用户组分类。", "UserGroupTreeListPlugin_14", SSC_TASK_FORMPLUGIN, new Object[0]));
                    return;
                }
            }
            boolean exists = isExistUserGroupIncludeChild(sscId, currentNodeId);
            if (exists) {
                this.getView().showTipNotification(ResManager.loadKDString("当前用户组分类下有用户组，不允许删除，请先移除该分类下的用户组。", "UserGroupTreeListPlugin_6", SSC_TASK_FORMPLUGIN, new Object[0]));
                return;
            }
            TreeNode root = this.getTreeModel().getRoot();
            TreeNode curNode = root.getTreeNode(currentNodeId);
            String curNodeName = curNode.getText();
            String confirmMsg = String.format(ResManager.loadKDString("您确认要删除分组“%s”?", "UserGroupTreeListPlugin_8", SSC_TASK_FORMPLUGIN, new Object[0]), curNodeName);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACKID_DELETE_CLASSIFY, this));
        }
    }

    /**
     * Collects the ids from generateChildrenIdList for the node's children, adds the node's own id
     * when it is not the root, and asks isExistUserGroup about the whole list. For example, if the
     * helper returns [6, 7] for node 5, the query covers [6, 7, 5]. The add call needs the helper
     * to return a modifiable list.
     */
    private boolean isExistUserGroupIncludeChild(Long sscId, String currentNodeId) {
        TreeNode root = this.getTreeModel().getRoot();
        TreeNode curNode = root.getTreeNode(currentNodeId);
        List<TreeNode> childrenNodeList = curNode.getChildren();
        List<Long> parentIdList = UserGroupHelper.generateChildrenIdList(childrenNodeList);
        if (!TREE_ROOT.equals(currentNodeId)) {
            parentIdList.add(Long.valueOf(currentNodeId));
        }
        return UserGroupHelper.isExistUserGroup(sscId, parentIdList);
    }

    /**
     * Return data is turned into a map. A null or empty map returns at once, so closing a dialog
     * without data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Map<String, Object> returnMap = ObjectUtils.getObjectMap(e.getReturnData());
        if (returnMap == null || returnMap.size() == 0) {
            return;
        } else {
            String sscStr = this.getPageCache().get("sscid");
            if (CALLBACKID_UPDATE_CLASSIFY.equals(actionId)) {
                // Success must be the string "true". A Boolean true in the map would not match
                // this equals check.
                if ("true".equals(returnMap.get("success"))) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserGroupTreeListPlugin_3", SSC_TASK_FORMPLUGIN, new Object[0]));
                    refreshTreeByRootNode();
                }
            } else if (CALLBACKID_ADJUST_CLASS.equals(actionId)) {
                // Both the success notice and the rebuild depend on adjustClassCallBack returning
                // true.
                boolean result = adjustClassCallBack(Long.valueOf(sscStr), returnMap);
                if (result) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("调整分类成功。", "UserGroupTreeListPlugin_15", SSC_TASK_FORMPLUGIN, new Object[0]));
                    refreshTreeByRootNode();
                }
            }
        }
    }

    /**
     * For delete, a Yes runs deleteUserGroup and then either refreshes the tree or shows the
     * failed result. For the work-group prompt, Yes creates groups from work groups, and any other
     * answer falls back to the normal add-classify form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (CALLBACKID_DELETE_CLASSIFY.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                OperationResult operationResult = deleteUserGroup();
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "UserGroupTreeListPlugin_9", SSC_TASK_FORMPLUGIN, new Object[0]));
                    refreshTreeByRootNode();
                } else {
                    this.getView().showOperationResult(operationResult);
                }
            }
        } else if (CALLBACKID_WORKGROUP_UPDATE.equals(callBackId)) {
            String sscStr = this.getPageCache().get("sscid");
            Long sscId = Long.valueOf(sscStr);
            if (event.getResult() == MessageBoxResult.Yes) {
                workGroupUpdateCallBack(sscId);
            } else {
                // The selected node is read again when the answer arrives, rather than taken from
                // the toolbar click.
                String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
                showUserGroupClassify(OperationStatus.ADDNEW, sscId, currentNodeId);
            }
        }
    }

    /**
     * Builds the same id list as isExistUserGroupIncludeChild for the node selected now, and runs
     * the "delete" operation of task_usergroup on those classify ids.
     */
    private OperationResult deleteUserGroup() {
        TreeNode root = this.getTreeModel().getRoot();
        String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
        TreeNode curNode = root.getTreeNode(currentNodeId);
        List<TreeNode> childrenNodeList = curNode.getChildren();
        List<Long> parentIdList = UserGroupHelper.generateChildrenIdList(childrenNodeList);
        if (!TREE_ROOT.equals(currentNodeId)) {
            parentIdList.add(Long.valueOf(currentNodeId));
        }
        return OperationServiceHelper.executeOperate("delete", "task_usergroup", parentIdList.toArray(), null);
    }

    /**
     * For ADDNEW under a non-root node, the parent classify is loaded first. Creation is refused
     * when the parent's level equals MAX_LEVEL or when the parent directly holds user groups.
     * Otherwise the parent's level is passed as "parentLevel"; for example, a parent at level 9
     * passes 9. At the root, and in EDIT or VIEW status, these checks are skipped. Closing the
     * form routes to the update branch of closedCallBack.
     */
    private void showUserGroupClassify(OperationStatus operationStatus, Long sscId, String currentNodeId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_usergroup_classify");
        showParameter.setStatus(operationStatus);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (operationStatus == OperationStatus.ADDNEW) {
            if (!TREE_ROOT.equals(currentNodeId)) {
                Long curNodeId = Long.valueOf(currentNodeId);
                DynamicObject parentClassifyDo = UserGroupHelper.queryUserGroupClassify(sscId, curNodeId);
                // The helper must return a classify record for a non-root node; the level is read
                // from it without a null check.
                int level = parentClassifyDo.getInt("level");
                if (level == MAX_LEVEL) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多只能新增10级用户组分类。", "UserGroupTreeListPlugin_7", SSC_TASK_FORMPLUGIN, new Object[0]));
                    return;
                }
                boolean directExists = UserGroupHelper.isDirectExistUserGroup(sscId, curNodeId);
                if (directExists) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在用户组，不能新增用户组分类。", "UserGroupTreeListPlugin_5", SSC_TASK_FORMPLUGIN, new Object[0]));
                    return;
                }
                showParameter.setCustomParam("parentLevel", level);
            }
        }

        boolean groupOwnCtl = getGroupOwnCtlByCache();
        // sscId is passed as a String, while groupOwnCtl is passed as a Boolean.
        showParameter.setCustomParam("sscId", sscId.toString());
        showParameter.setCustomParam("currentNodeId", currentNodeId);
        showParameter.setCustomParam("groupOwnCtl", groupOwnCtl);

        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACKID_UPDATE_CLASSIFY));
        this.getView().showForm(showParameter);
    }

    /**
     * The app id comes from the show parameter, and a non-empty "cusAppId" custom param overrides
     * it. A checkPermission result of 1 means granted; any other value means denied.
     */
    private boolean permission(Long sscId, String operationKey) {
        String appId = getView().getFormShowParameter().getAppId();
        String cusAppId = (String) getView().getFormShowParameter().getCustomParam("cusAppId");
        if (StringUtils.isNotEmpty(cusAppId)) {
            appId = cusAppId;
        }
        Long curUserId = getCurUserIdByCache();
        String permissionId = permissionMap.get(operationKey);
        int result = PermissionServiceHelper.checkPermission(curUserId, sscId, appId, "task_usergroup", permissionId);
        return result == 1;
    }

    private boolean adjustClassCallBack(Long sscId, Map<String, Object> returnMap) {
        // The returned "newClassifyId" must be a String. An empty value, or a classify that cannot
        // be found, returns false and skips the success notice.
        String newClassifyId = (String) returnMap.get("newClassifyId");
        if (StringUtils.isEmpty(newClassifyId)) {
            return false;
        }
        DynamicObject curClassifyDo = UserGroupHelper.queryUserGroupClassify(sscId, Long.valueOf(newClassifyId));
        if (curClassifyDo != null) {
            // Moved groups sit one level under their new classify. For example, a classify at
            // level 3 makes every selected group level 4 with that classify as its parent.
            int newLevel = curClassifyDo.getInt("level") + 1;

            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The groups moved are the rows currently selected in the "billlistap" list. They are
            // loaded with only the listed fields before being changed and saved.
            Object[] pkIds = selectedRows.getPrimaryKeyValues();

            QFilter qFilter1 = new QFilter("id", "in", pkIds);
            DynamicObject[] userGroups = BusinessDataServiceHelper.load("task_usergroup", "id,number,name,createorg,parent,level,isgroup", new QFilter[]{qFilter1});
            for (DynamicObject userGroup : userGroups) {
                userGroup.set("parent", Long.valueOf(newClassifyId));
                userGroup.set("level", newLevel);
            }
            SaveServiceHelper.save(userGroups);
            return true;
        }
        return false;
    }

    /**
     * A null result shows a tip and leaves the tree as it is. On success a notice is shown and the
     * tree is rebuilt. On failure the tree is rebuilt first and then the failed result is shown.
     */
    private void workGroupUpdateCallBack(Long sscId){
        OperationResult opResult = UserGroupUpgradeHelper.upgradeHisTaskWorkGroup(sscId);
        if(opResult!=null){
            if(opResult.isSuccess()){
                String msg = ResManager.loadKDString("创建成功。", "UserGroupTreeListPlugin_18", SSC_TASK_FORMPLUGIN, new Object[0]);
                this.getView().showSuccessNotification(msg);
                refreshTreeByRootNode();
            }else{
                refreshTreeByRootNode();
                this.getView().showOperationResult(opResult);
            }
        }else{
            String msg = ResManager.loadKDString("工作组自动创建用户组异常，请联系管理员。", "UserGroupTreeListPlugin_19", SSC_TASK_FORMPLUGIN, new Object[0]);
            this.getView().showTipNotification(msg);
        }
    }

}
