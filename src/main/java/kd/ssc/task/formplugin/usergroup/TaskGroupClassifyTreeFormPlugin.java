/*
 * Drives a dialog that shows a tree of user group classifications under a disabled "all" root and
 * lets the user pick one as a new parent classification. After data binding it builds the tree
 * through UserGroupHelper and disables nodes outside the rights hierarchy, plus the descendants of
 * the classification being edited. A tree click stores the node id in the page cache. The OK
 * button reads that id back, checks it against the custom show parameters, returns the chosen id
 * and the edited classification's descendants to the parent form, then closes.
 */
package kd.ssc.task.formplugin.usergroup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.dto.UserGroupHierarchyDto;
import kd.ssc.task.business.task.UserGroupHelper;

public class TaskGroupClassifyTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final Log log = LogFactory.getLog(TaskGroupClassifyTreeFormPlugin.class);

    /**
     * Id of the synthetic root node. It is not numeric, so btnOk must reject it before
     * Long.valueOf, which would throw NumberFormatException.
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Page cache key that carries the last clicked node id from treeNodeClick to btnOk.
     */
    public static final String CUR_NODEID = "curNodeID";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        TreeView tree = (TreeView) this.getView().getControl("treeview");
        // Without this registration treeNodeClick never fires, the cache stays empty, and OK
        // always reports that nothing was selected.
        tree.addTreeNodeClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        // The tree is built here rather than in the constructor because it needs the form show
        // parameters and the view's tree control.
        initPropTree();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            btnOk();
        }
    }

    private void btnOk() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //共享中心ID
        String sscStr = (String) showParameter.getCustomParam("sscId");
        // sscId must arrive as a numeric string.
        Long sscId = Long.valueOf(sscStr);
        //是否考虑归属管控
        boolean groupOwnCtl = (Boolean) showParameter.getCustomParam("groupOwnCtl");
        //当前用户ID
        long curUserId = RequestContext.get().getCurrUserId();

        IPageCache pageCache = this.getPageCache();
        //当前点击的节点ID
        String curNodeIdStr = pageCache.get(CUR_NODEID);
        // The cache is empty until a node has been clicked.
        if (StringUtils.isEmpty(curNodeIdStr)) {
        	this.getView().showTipNotification(ResManager.loadKDString("请选择用户组分类。", "TaskGroupClassifyTreeFormPlugin_4", "ssc-task-formplugin", new Object[0]));
            return;
        }

        // This check must come before Long.valueOf below, because the root id cannot be parsed.
        if (TREE_ROOT.equals(curNodeIdStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("无法设置为根节点。", "TaskGroupClassifyTreeFormPlugin_2", "ssc-task-formplugin", new Object[0]));
            return;
        }

        Long curNodeId = Long.valueOf(curNodeIdStr);
        //原上级分类ID
        String classifyId = (String) showParameter.getCustomParam("classifyId");
        if (StringUtils.isNotEmpty(classifyId)) {
            // Choosing the edited classification as its own parent is rejected. The ids are
            // compared as strings, so both must use the same decimal form.
            if (curNodeIdStr.equals(classifyId)) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的上级分类为当前用户组分类，请重新选择。", "TaskGroupClassifyTreeFormPlugin_6", "ssc-task-formplugin", new Object[0]));
            	return;
            }
        }

        //校验是否必须是叶子节点
        boolean mustLeaf = (Boolean) showParameter.getCustomParam("mustLeaf");
        // When the caller sets mustLeaf, only nodes that UserGroupHelper.isLeafNode reports as
        // leaves are accepted.
        if (mustLeaf) {
            boolean isLeafNode = UserGroupHelper.isLeafNode(curNodeId);
            if (!isLeafNode) {
            	this.getView().showTipNotification(ResManager.loadKDString("请选择叶子节点。", "TaskGroupClassifyTreeFormPlugin_5", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }
        //校验是否直接没有用户组
        boolean directNone = (Boolean) showParameter.getCustomParam("directNone");
        // When directNone is set, a target that already directly holds a user group in this shared
        // service center is refused.
        if (directNone) {
            boolean directExists = UserGroupHelper.isDirectExistUserGroup(sscId, curNodeId);
            if (directExists) {
            	this.getView().showTipNotification(ResManager.loadKDString("您选择的上级分类已存在用户组，请重新选择。", "TaskGroupClassifyTreeFormPlugin_3", "ssc-task-formplugin", new Object[0]));
                return;
            }
        }
        Map<String, Object> returnMap = new HashMap<>(8);
        returnMap.put("newClassifyId", curNodeIdStr);
        UserGroupHierarchyDto userGroupHierarchyDto =
                UserGroupHelper.getRightMapByCache(Long.valueOf(sscStr), curUserId, groupOwnCtl, pageCache);
        Map<Long, List<Long>> allChildrenMap = userGroupHierarchyDto.getAllChildrenMap();
        //当前用户组的全部子节点中因不受归属管控而限制的节点
        if (StringUtils.isNotEmpty(classifyId)) {
            // Holds every descendant of the edited classification. For example, editing 10 with
            // descendants [11, 12]: picking 12 is refused, while picking 20 returns newClassifyId
            // "20" and childrenIdList [11, 12]. If there is no entry, the check is skipped and
            // null is returned.
            List<Long> childrenIdList = allChildrenMap.get(Long.valueOf(classifyId));
            // A classification can't be moved under its own subtree.
            if (childrenIdList != null && childrenIdList.contains(curNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("您选择的上级分类为当前用户组分类的下级分类，请重新选择。", "TaskGroupClassifyTreeFormPlugin_7", "ssc-task-formplugin", new Object[0]));
                return;
            }
            returnMap.put("childrenIdList", childrenIdList);
        }
        // Data is handed back first, then the dialog closes.
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    /**
     * 树节点点击
     *
     * @param event 树节点事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // Only records the selection; all validation waits until OK is pressed.
        String curNodeId = (String) event.getNodeId();
        this.getPageCache().put(CUR_NODEID, curNodeId);
    }

    private void initPropTree() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        //共享中心ID
        String sscStr = (String) showParameter.getCustomParam("sscId");
        //是否考虑归属管控
        boolean groupOwnCtl = (Boolean) showParameter.getCustomParam("groupOwnCtl");
        //当前用户ID
        long curUserId = RequestContext.get().getCurrUserId();

        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        String treeRootId = TREE_ROOT;
        String text = ResManager.loadKDString("全部", "TaskGroupClassifyTreeFormPlugin_1", "ssc-task-formplugin", new Object[0]);
        TreeNode root = new TreeNode();
        root.setId(treeRootId);
        root.setText(text);
        root.setIsOpened(true);
        //根不可用
        root.setDisabled(true);

        List<TreeNode> childrenNodeList = UserGroupHelper.generateClassifyNodeByOwnCtl(root.getId(),
                Long.valueOf(sscStr), curUserId, groupOwnCtl);

        IPageCache pageCache = this.getPageCache();
        UserGroupHierarchyDto userGroupHierarchyDto =
                UserGroupHelper.getRightMapByCache(Long.valueOf(sscStr), curUserId, groupOwnCtl,pageCache);
        Map<Long, List<Long>> rightMap = userGroupHierarchyDto.getRightMap();
        //当前用户组的直接上级ID
        String classifyId = (String) showParameter.getCustomParam("classifyId");
        // Starts as an empty list so disableByOwnCtl can call contains when no classification is
        // being edited.
        List<Long> disabledIdList = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(classifyId)) {
            Map<Long, List<Long>> allChildrenMap = userGroupHierarchyDto.getAllChildrenMap();
            if (allChildrenMap != null) {
                // Descendants of the edited classification are disabled so it cannot be moved
                // beneath itself.
                disabledIdList = allChildrenMap.get(Long.valueOf(classifyId));
            }
        }
        // Nodes are disabled before they are attached to the root and added to the view.
        disableByOwnCtl(childrenNodeList, rightMap, disabledIdList);

        root.addChildren(childrenNodeList);
        treeView.addNode(root);
    }

    /**
     * Walks down until it meets a node whose id is a key in rightMap. Nodes above such a key are
     * disabled, and the walk continues with the same map. A key node stays enabled unless it is in
     * disabledIdList, and its whole subtree is checked against that key's list. Example: with
     * rightMap {1:[2]} and the tree 1→2→3, node 1 stays enabled, 2 stays enabled and 3 is
     * disabled.
     */
    private void disableByOwnCtl(List<TreeNode> childrenNodeList, Map<Long, List<Long>> rightMap, List<Long> disabledIdList) {
        if (CollectionUtils.isNotEmpty(childrenNodeList)) {
            for (TreeNode node : childrenNodeList) {
                Long curClassifyId = Long.valueOf(node.getId());
                List<TreeNode> nextChildren = node.getChildren();
                if (rightMap.containsKey(curClassifyId)) {
                    //在受管控map中，找到后向全部子节点传递
                    if (disabledIdList.contains(curClassifyId)) {
                        node.setDisabled(true);
                    }
                    List<Long> enableList = rightMap.get(curClassifyId);
                    doDisableByOwnCtl(nextChildren, enableList, disabledIdList);
                } else {
                    node.setDisabled(true);
                    disableByOwnCtl(nextChildren, rightMap, disabledIdList);
                }
            }
        }
    }

    /**
     * Inside a key node's subtree, a child stays enabled only when it is in enableList and not in
     * disabledIdList. Every deeper level reuses the same enableList. An empty or null enableList
     * disables every node.
     */
    private void doDisableByOwnCtl(List<TreeNode> childrenNodeList, List<Long> enableList, List<Long> disabledIdList) {
        if (CollectionUtils.isNotEmpty(childrenNodeList)) {
            for (TreeNode childNode : childrenNodeList) {
                Long childId = Long.valueOf(childNode.getId());
                if (CollectionUtils.isNotEmpty(enableList) && enableList.contains(childId)) {
                    if (disabledIdList.contains(childId)) {
                        childNode.setDisabled(true);
                    }
                } else {
                    childNode.setDisabled(true);
                }
                List<TreeNode> nextChildren = childNode.getChildren();
                // Stops the recursion at leaves.
                if (CollectionUtils.isNotEmpty(nextChildren)) {
                    doDisableByOwnCtl(nextChildren, enableList, disabledIdList);
                }
            }
        }
    }

}
