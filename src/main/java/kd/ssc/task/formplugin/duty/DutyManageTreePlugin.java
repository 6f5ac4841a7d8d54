/*
 * Drives an org tree of shared centres beside an embedded ssc_dutymanage form in the
 * "settingspanel" container. After binding, it checks save permission, builds a tree limited to
 * the user's permitted orgs, walks down to a permitted node and clicks it to open that centre's
 * form. The page cache carries state between requests: the serialized tree, the form's pageId, the
 * current node id, a can-save flag and a confirm-change marker. Switching nodes or closing checks
 * the form for unsaved changes and asks the user. The toolbar save is replaced by a confirm, and
 * the save itself runs in confirmCallBack.
 */
package kd.ssc.task.formplugin.duty;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.enums.SSCTypeEnum;

/**
 * <h1>SSC任务中心职责配置-树型面板</h1> <h2>功能列表</h2>
 * <p>
 * 1、展示共享中心及其下级组织<br>
 * {@link #initTreeNode()}<br>
 * {@link #getOrgTreeParam(long)}<br>
 * {@link #findInitFocusNode(TreeNode)}<br>
 * {@link #hasOrgPermission(Long)}<br>
 * 2、搜索<br>
 * {@link #search(SearchEnterEvent)}<br>
 * 3、树节点点击事件<br>
 * {@link #treeNodeClick(TreeNodeEvent)}<br>
 * 4、树节点懒加载<br>
 * {@link #queryTreeNodeChildren(TreeNodeEvent)}<br>
 * 5、校验切换组织、关闭面板时是否要保存<br>
 * {@link #confirmCallBack(MessageBoxClosedEvent)}<br>
 * {@link #beforeClosed(BeforeClosedEvent)}<br>
 * {@link #closeConfigForm()}<br>
 * 6、打开职责配置表单<br>
 * {@link #openConfigForm(long)}<br>
 * 7、用户是否拥有保存权限<br>
 * {@link #checkUserPermission()}<br>
 * 8、保存<br>
 * {@link #beforeDoOperation(BeforeDoOperationEventArgs)}<br>
 * {@link #getCurrentCofFormView()}<br>
 * {@link #confirmCallBack(MessageBoxClosedEvent)}<br>
 * 9、刷新<br>
 * {@link #itemClick(ItemClickEvent)}<br>
 * </p>
 */
public class DutyManageTreePlugin extends AbstractFormPlugin
		implements TreeNodeClickListener, TreeNodeQueryListener, SearchEnterListener {
	// region static code

	private static final String KEY_TREE_VIEW = "treeviewap";

	/** 树在页面缓存中的key值 */
	private static final String CK_TREE_NODE = "treeCache";

	/** 职责配置表单pageId在页面缓存中的key值 */
	private static final String CK_CONFIG_PAGE_ID = "configFormPageIdCache";

	/** 是否拥有用户修改权限在页面缓存中的key值 */
	private static final String CK_CAN_SAVE = "canSaveCache";

	/** 当前树节点id在页面缓存中的key值 */
	private static final String CK_CURRENT_NODE_ID = "currentTreeNodeId";

	/**
	 * <p>
	 * 用户已确认放弃改动（切换组织或关闭页面）的标记<br>
	 * 存在时不再对改动做二次校验</p>
	 *
	 * @see #beforeClosed(BeforeClosedEvent)
	 */
	private static final String IS_CONFIRM_CHANGE = "isConfirmChange";

	/**
	 * 保存面板数据回调
	 */
	private static final String SAVE_CONFIRM_CALLBACK = "save_callback";

	// endregion static code end

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");

		// Tree clicks, lazy child loading and search Enter are all routed to this plugin's
		// listener methods.
		TreeView treeView = this.getView().getControl(KEY_TREE_VIEW);
		treeView.addTreeNodeClickListener(this);
		treeView.addTreeNodeQueryListener(this);

		Search search = this.getControl("searchap");
		search.addEnterListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Permission is checked before the tree is built, so the can-save flag is already cached
		// when the first openConfigForm passes it on as canEdit.
		this.checkUserPermission();
		this.initTreeNode();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("btnrefresh".equals(itemKey)) {
			// Refresh reloads only the embedded config form; the tree is not rebuilt.
			IFormView dutyConfigForm = this.getCurrentCofFormView();
			if (dutyConfigForm != null) {
				dutyConfigForm.invokeOperation("refresh");
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("save".equals(operateKey)) {
			// Every save is cancelled here. The real save happens in confirmCallBack under
			// SAVE_CONFIRM_CALLBACK, on the embedded form's model, after the user confirms.
			args.setCancel(true);
			String msg = ResManager.loadKDString("共享中心类型保存后不能轻易修改，请谨慎操作。确认要保存吗？", "SSC-C-746745", "ssc-task-formplugin",
					new Object[0]);
			this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(SAVE_CONFIRM_CALLBACK, this));
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		// A click on the node whose form is already open does nothing, so that form is neither
		// reopened nor prompted for.
		if (nodeId.equals(this.getPageCache().get(CK_CURRENT_NODE_ID))) {
			return;
		}
		// Children are loaded on click as well as on expand, so the clicked node is in the cached
		// tree before openConfigForm looks it up.
		this.queryTreeNodeChildren(evt);
		// closeConfigForm returns false while a confirm box is showing. The switch is then
		// finished or reverted in confirmCallBack under "data_change_confirm".
		if (this.closeConfigForm()) {
			this.openConfigForm(Long.parseLong(nodeId));
		}
	}

	/**
	 * 懒加载查询子节点
	 */
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		kd.bos.org.model.OrgTreeParam param = this.getOrgTreeParam(Long.parseLong(nodeId));
		List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);

		// An empty child list leaves both the view and the cached tree unchanged.
		if (treeChildren.size() > 0) {
			// 拿到根节点并挂上子节点
			TreeNode treeNodeRoot = this.getTreeNodeRoot();
			if (treeNodeRoot == null) {
				return;
			}

			TreeNode node = treeNodeRoot.getTreeNode(nodeId);
			node.setChildren(treeChildren);
			TreeView tree = this.getView().getControl(KEY_TREE_VIEW);
			tree.updateNode(node);
			tree.expand(nodeId);
			this.getPageCache().put(CK_TREE_NODE, SerializationUtils.toJsonString(treeNodeRoot));
		}
	}

	/**
	 * <h1>弹框回调</h1>
	 *
	 * <pre>
	 * 弹框ID：     作用：
	 * close        表单直接关闭时的校验
	 *
	 * data_change_confirm  切换选中的共享中心时会对Model中的数据做校验。
	 *                      当数据有变化时，会对用户的选择结果处理：
	 *                      {@link MessageBoxResult#Yes} - 重新调用openConfigForm，切换组织
	 *                      其他                         - 重新将树节点聚焦回改动前的节点
	 *
	 * save_callback     点击保存按钮时弹框会提示保存的后果，用户选择是/否。
	 *
	 * </pre>
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		IFormView view = this.getView();
		String callBackId = event.getCallBackId();
		MessageBoxResult result = event.getResult();

		if ("close".equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				// The marker makes the repeated beforeClosed skip the unsaved-change check.
				// Without it the prompt would show again and the view would never close.
				this.getPageCache().put(IS_CONFIRM_CHANGE, "");
				view.close();
			}
		} else if ("data_change_confirm".equals(callBackId)) {
			TreeView tree = view.getControl(KEY_TREE_VIEW);
			if (MessageBoxResult.Yes.equals(result)) {
				// The marker makes closeConfigForm close the old form directly and then remove the
				// marker.
				this.getPageCache().put(IS_CONFIRM_CHANGE, "");
				// The tree's focus has already moved to the clicked node, so its id is the switch
				// target.
				String focusNodeId = tree.getTreeState().getFocusNodeId();
				this.closeConfigForm();
				this.openConfigForm(Long.parseLong(focusNodeId));
			} else {
				// On any answer but Yes, focus goes back to the node whose form is still open, and
				// its unsaved changes are kept.
				String currentNodeId = this.getPageCache().get(CK_CURRENT_NODE_ID);
				TreeNode rootNode = this.getTreeNodeRoot();
				if (rootNode != null) {
					TreeNode curNode = rootNode.getTreeNode(currentNodeId);
					tree.focusNode(curNode);
				}
			}
		} else if (SAVE_CONFIRM_CALLBACK.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(result)) {
				IFormView dutyConfigView = this.getCurrentCofFormView();
				if (dutyConfigView != null) {
					IDataModel dutyConfigModel = dutyConfigView.getModel();
					// The save goes through the operation service on the embedded form's full data
					// entity, not through that view's own save.
					OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ssc_dutymanage",
							new DynamicObject[] { dutyConfigModel.getDataEntity(true) }, OperateOption.create());
					if (!operationResult.isSuccess()) {
						this.getView().showOperationResult(operationResult);
					} else {
						// The dirty flag is cleared so that switching or closing afterwards does
						// not prompt.
						dutyConfigModel.setDataChanged(false);
						this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DutyManageTreePlugin_6",
								"ssc-task-formplugin", new Object[0]));
						// 保存后需刷新表单，HR类型的共享中心保存后不能修改
						String sscType = (String) dutyConfigModel.getValue("sscbusinesstype");
						// After saving an HR centre, its type field is locked. sendFormAction
						// pushes this change of the embedded view to the client in the current
						// response.
						if (SSCTypeEnum.HR.getValue().equals(sscType)) {
							dutyConfigView.setEnable(Boolean.FALSE, "sscbusinesstype");
							this.getView().sendFormAction(dutyConfigView);
						}
					}
					// This runs after both success and failure, storing the embedded model's state
					// for its later requests.
					dutyConfigModel.updateCache();
				}
			}
		}
	}

	/**
	 * <p>
	 * 在关闭面板时校验表单是否有改动<br>
	 * 有则增加弹框提示用户选择是要保存还是要关闭页面
	 * </p>
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The marker means the user has already chosen to discard changes. It is not removed here.
		if (this.getPageCache().get(IS_CONFIRM_CHANGE) != null) {
			return;
		}

		// 获取职责配置面板
		IFormView dutyConfigForm = this.getCurrentCofFormView();

		// With no embedded form open, the panel closes without a prompt.
		if (dutyConfigForm != null) {// 表单存在则进行校验

			// 获取表单数据修改状态
			boolean dataChanged = dutyConfigForm.getModel().getDataChanged();

			// The close is cancelled and a confirm is shown. Yes ("exit directly") is handled by
			// the "close" branch of confirmCallBack; Cancel returns the user to save.
			if (dataChanged) {// 表单数据有变更则提示
				e.setCancel(true);// 不关闭页面
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
				// 设置具体操作
				Map<Integer, String> btnNameMaps = new HashMap<>();
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
						ResManager.loadKDString("返回保存", "DutyManageTreePlugin_3", "ssc-task-formplugin", new Object[0]));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(),
						ResManager.loadKDString("直接退出", "DutyManageTreePlugin_4", "ssc-task-formplugin",
								new Object[0]));
				MessageBoxOptions options = MessageBoxOptions.OKCancel;
				this.getView()
						.showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。",
								"DutyManageTreePlugin_2", "ssc-task-formplugin", new Object[0]),
								"", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			}
		}
	}

	@Override
	public void search(SearchEnterEvent evt) {
		String searchText = evt.getText();
		// Blank search text is ignored.
		if (StringUtils.isBlank(searchText)) {
			return;
		}

		IFormView view = this.getView();
		TreeView treeView = this.getControl(KEY_TREE_VIEW);
		// The search uses the same cache key and org view as the rest of this plugin, so it looks
		// in the cached lazy tree. setClickNode requests a click on the node it finds.
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(searchText, view, treeView, CK_TREE_NODE, "12");
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	private void initTreeNode() {
		// Id 0 asks for the root node; getOrgTreeParam sets buildRootNodeInRange to true.
		kd.bos.org.model.OrgTreeParam rootOrgParam = this.getOrgTreeParam(0L);
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(rootOrgParam);
		if (root == null) {
			// If no root is found, it retries with the range flag off. If that also fails, a
			// placeholder "All" node with id "0" is used, for which openConfigForm opens nothing.
			rootOrgParam.setBuildRootNodeInRange(false);
			root = OrgUnitServiceHelper.getTreeRootNodeById(rootOrgParam);
			if (root == null) {
				root = new TreeNode("", "0",
						ResManager.loadKDString("全部", "DutyManageTreePlugin_0", "ssc-task-formplugin", new Object[0]));
			}
		}

		// 查找初始焦点树节点
		TreeNode focusNode = this.findInitFocusNode(root);

		// The tree is cached before the simulated click, so openConfigForm can read the parent id
		// from it.
		this.getPageCache().put(CK_TREE_NODE, SerializationUtils.toJsonString(root));

		TreeView treeView = this.getControl(KEY_TREE_VIEW);
		treeView.addNode(root);
		treeView.focusNode(focusNode);
		// Simulates a click on the focus node so that the node's form opens.
		treeView.treeNodeClick("", focusNode.getId());
	}

	/**
	 * 递归查询初始焦点树节点
	 */
	private TreeNode findInitFocusNode(TreeNode node) {
		// Only the first child is followed at each level. For A (no permission) with children [B,
		// C], the search goes on in B. A leaf is returned even without permission.
		String nodeId = node.getId();
		if (this.hasOrgPermission(Long.parseLong(nodeId))) {
			return node;
		}

		OrgTreeParam param = this.getOrgTreeParam(Long.parseLong(nodeId));
		List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);
		if (treeChildren.size() <= 0) {
			return node;
		} else {
			node.setChildren(treeChildren);
			return this.findInitFocusNode(treeChildren.get(0));
		}
	}

	/**
	 * 校验用户是否拥有保存权限，无权限则隐藏保存按钮
	 */
	private void checkUserPermission() {
		long userId = RequestContext.get().getCurrUserId();
		String appId = this.getView().getFormShowParameter().getAppId();
		// A blank app id falls back to "ssc", which is then resolved to the app's id through the
		// metadata cache.
		if (kd.bos.util.StringUtils.isBlank(appId)) {
			appId = "ssc";
		}

		appId = AppMetadataCache.getAppInfo(appId).getId();
		String entityName = "ssc_dutymanageview";

		boolean savePer = PermissionServiceHelper.checkPermission(Long.valueOf(userId), appId, entityName,
				"0=KX5+QVF5+R");
		// Only "true" is ever cached. Without permission the key stays absent, so canEdit is
		// passed as null and the save button is hidden.
		if (savePer) {
			this.getPageCache().put(CK_CAN_SAVE, "true");
		} else {
			this.getView().setVisible(Boolean.FALSE, "btnsave");
		}

	}

	/**
	 * <p>
	 * 关闭职责配置表单<br>
	 * 如果存在改动则二次弹出是否保存确认
	 * </p>
	 *
	 * @return true - 没有改动或已确认放弃改动<br>
	 *         false - 存在改动，已弹出确认框<br>
	 *
	 * @see #IS_CONFIRM_CHANGE
	 */
	private boolean closeConfigForm() {
		IPageCache pageCache = this.getPageCache();
		// With no cached pageId no form is open, and the method returns true.
		String pageId = pageCache.get(CK_CONFIG_PAGE_ID);
		if (pageId != null) {
			// The marker is set by Yes in data_change_confirm and removed here, so the next switch
			// prompts again.
			if (this.getPageCache().get(IS_CONFIRM_CHANGE) != null) {
				// 二次弹窗确认，直接关闭表单即可
				this.sendCloseForm(pageId);
				pageCache.remove(IS_CONFIRM_CHANGE);
			} else {
				IFormView dutyConfigForm = this.getView().getView(pageId);
				// If the cached pageId no longer has a view, the method returns true and leaves
				// that id cached until openConfigForm overwrites it.
				if (dutyConfigForm == null) {
					return true;
				}
				// 判断是否有改动
				boolean dataChanged = dutyConfigForm.getModel().getDataChanged();
				if (dataChanged) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("data_change_confirm", this);
					// 自定义按钮
					Map<Integer, String> btnNameMaps = new HashMap<>();
					btnNameMaps
							.put(MessageBoxResult.Cancel.getValue(),
									ResManager.loadKDString("返回保存", "DutyManageTreePlugin_3",
											"ssc-task-formplugin", new Object[0]));
					btnNameMaps
							.put(MessageBoxResult.Yes.getValue(),
									ResManager.loadKDString("直接切换", "DutyManageTreePlugin_5",
											"ssc-task-formplugin", new Object[0]));
					MessageBoxOptions options = MessageBoxOptions.OKCancel;
					this.getView().showConfirm(
							ResManager.loadKDString("检测到您有内容更改，是否不保存直接切换？若不保存，将丢失这些更改的信息。", "DutyManageTreePlugin_1",
									"ssc-task-formplugin", new Object[0]),
							"", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
					// False tells treeNodeClick not to open a form. At this point the tree focus
					// is already on the new node.
					return false;
				} else {
					this.sendCloseForm(pageId);
				}
			}
		}
		return true;
	}

	/**
	 * Closes the embedded window with a client action and drops its pageId, so
	 * getCurrentCofFormView returns null afterwards.
	 */
	private void sendCloseForm(String pageId) {
		Map<String, Object> arg = new HashMap<>();
		arg.put("pageId", pageId);
		this.getView().getService(IClientViewProxy.class).addAction("closeWindow", arg);
		this.getPageCache().remove(CK_CONFIG_PAGE_ID);
	}

	/**
	 * 打开职责配置表单
	 */
	private void openConfigForm(long sscId) {
		// Ids below 1, which include the placeholder root "0", open nothing.
		if (sscId < 1L) {
			return;
		}

		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("ssc_dutymanage");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formShowParameter.getOpenStyle().setTargetKey("settingspanel");
		formShowParameter.setCustomParam("sscId", sscId);
		// canEdit is either "true" or null; see checkUserPermission.
		formShowParameter.setCustomParam("canEdit", this.getPageCache().get(CK_CAN_SAVE));

		// If the centre already has a duty config record, that record is opened by its pk;
		// otherwise the form opens without a pk.
		Long pkId = this.getDutyConfigIdBySSCId(sscId);
		if (pkId != null) {
			formShowParameter.setPkId(pkId);
		}

		TreeNode rootNode = this.getTreeNodeRoot();
		if (rootNode != null) {
			// The node is looked up in the cached tree. It is there only if the initial walk or
			// lazy loading has put it there.
			TreeNode treeNode = rootNode.getTreeNode(String.valueOf(sscId));
			String parentId = treeNode.getParentid();
			if (StringUtils.isNotEmpty(parentId)) {
				formShowParameter.setCustomParam("parentId", parentId);
			}
		}

		this.getView().showForm(formShowParameter);
		// Both ids are updated only when a form actually opens, so data_change_confirm restores
		// focus to the node whose form is showing.
		this.getPageCache().put(CK_CONFIG_PAGE_ID, formShowParameter.getPageId());
		this.getPageCache().put(CK_CURRENT_NODE_ID, String.valueOf(sscId));
	}

	/**
	 * Returns null when no form has been opened or the last one was closed with sendCloseForm.
	 */
	private IFormView getCurrentCofFormView() {
		IPageCache pageCache = this.getPageCache();
		String pageId = pageCache.get(CK_CONFIG_PAGE_ID);
		if (pageId != null) {
			return this.getView().getView(pageId);
		}
		return null;
	}

	/**
	 * <p>
	 * 获取树型列表构造参数<br>
	 * 用户没有全部组织权限时，只构建有权限的组织
	 * </p>
	 */
	private kd.bos.org.model.OrgTreeParam getOrgTreeParam(long orgId) {
		kd.bos.org.model.OrgTreeParam orgTreeParam = new kd.bos.org.model.OrgTreeParam();
		orgTreeParam.setId(orgId);
		// The same org view number is used for root, children and search.
		orgTreeParam.setOrgViewNumber("12");
		orgTreeParam.setBuildRootNodeInRange(true);

		long userId = RequestContext.get().getCurrUserId();
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId, false);
		// A user without all-org permission gets an "id in" filter over the permitted orgs. With
		// all-org permission no filter is added.
		if (!userHasPermOrgs.hasAllOrgPerm()) {
			QFilter idFilter = new QFilter("id", "in", userHasPermOrgs.getHasPermOrgs());
			orgTreeParam.setCustomFilterList(Arrays.asList(idFilter.toArray()));
		}

		return orgTreeParam;
	}

	private TreeNode getTreeNodeRoot() {
		String cache = this.getPageCache().get(CK_TREE_NODE);
		// A blank cache gives null, and the callers then skip their tree work.
		if (StringUtils.isBlank(cache)) {
			return null;
		}
		// Each call returns a new deserialized copy. Any change to it must be serialized back into
		// CK_TREE_NODE.
		return SerializationUtils.fromJsonString(cache, TreeNode.class);
	}

	/**
	 * 根据sscId查找对应的职责配置id
	 */
	private Long getDutyConfigIdBySSCId(long sscId) {
		QFilter sscFilter = new QFilter("sscorg", "=", sscId);

		// queryOne returns one matching row or null. Null leaves openConfigForm without a pk.
		DynamicObject dutyConfig = QueryServiceHelper.queryOne("ssc_dutymanage", "id", sscFilter.toArray());
		if (dutyConfig != null) {
			return dutyConfig.getLong("id");
		}

		return null;
	}

	/**
	 * 判断用户是否有某个组织的权限
	 */
	private boolean hasOrgPermission(Long orgId) {
		long userId = RequestContext.get().getCurrUserId();
		kd.bos.permission.api.HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(userId,
				false);
		// With all-org permission every id is allowed, including the placeholder 0.
		if (!userHasPermOrgs.hasAllOrgPerm()) {
			return userHasPermOrgs.getHasPermOrgs().contains(orgId);
		} else {
			return true;
		}

	}

}
