/*
 * Drives the user-group bill form by wiring form events to field updates, save checks, a follow-up
 * write after save and checks on each import row. Each member row's curtasknum_e and taskallnum_e
 * are that row's ability times the header curtasknum and taskallnum. They are recomputed when
 * either side changes or a row is added. The isrobots flag switches between the redistribution
 * option and the workload fields, both on load and on change. Save copies createorg into orgfield
 * and checks the members, then a successful save writes the new primary key into every entry's
 * groupid.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.imports.TaskImportHelper;

public class UserGroupFormPlugin extends AbstractBillPlugIn {

	private static final Log log = LogFactory.getLog(UserGroupFormPlugin.class);
	private static final String ISROBOTS = "isrobots";
	private static final String REDISTRIBUTION = "redistributionnew";
	private static final String CURTASKNUM = "curtasknum";
	private static final String TASKALLNUM = "taskallnum";
	private static final String CURTASKNUM_E = "curtasknum_e";
	private static final String TASKALLNUM_E = "taskallnum_e";
	public static final String PARENT = "parent";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(final EventObject e) {
		// Replaces the default detail view of the parent field: the listener opens the classify
		// form instead and cancels the event, so only the custom form appears.
		final BasedataEdit group = (BasedataEdit) this.getControl("parent");
		group.addBeforeF7ViewDetailListener(event -> {
			final BasedataEdit source = (BasedataEdit) event.getSource();
			final String key = source.getKey();
			if (PARENT.equals(key)) {
				//打开用户组分类
				showUserGroupClassify();
				event.setCancel(true);
			}
		});
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		final IDataModel model = this.getModel();
		// Number is editable on new bills; afterBindData and afterDoOperation lock it again once
		// the bill is edited or has been saved.
		this.getView().setEnable(Boolean.TRUE, new String[] { "number" });
		final int rowCount = model.getEntryRowCount("entryentity");
		// The first member row, if any, is marked as team leader; afterAddRow applies the same
		// rule to row 0.
		if (rowCount > 0) {
			model.setValue("teamleader", Boolean.TRUE, 0);
		}
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// parentId comes from the caller that opened the form; it is read as a Long and written to
		// parent as is.
		Long parentId = (Long) showParameter.getCustomParam("parentId");
		model.setValue(PARENT, parentId);
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		final IFormView view = this.getView();
		this.getView().setEnable(Boolean.FALSE, new String[] { "createorg" });
		final IDataModel model = this.getModel();
		final boolean isRobot = (boolean) model.getValue("isrobots");
		view.setVisible(isRobot, new String[] { "redistributionnew" });
		final OperationStatus opStatus = view.getFormShowParameter().getStatus();
		DynamicObject ssccenter = (DynamicObject) model.getValue("orgfield");
		// With no orgfield, the edit-mode locking below is skipped.
		if (ssccenter == null) {
			return;
		}

		// Only bills opened in edit status lock org, robot flag and number; robot groups also hide
		// their workload fields, matching what isRobotsChanged does.
		if (OperationStatus.EDIT.equals(opStatus)) {
			view.setEnable(Boolean.FALSE, new String[] { "orgfield", "isrobots", "number" });
			if (isRobot) {
				view.setVisible(Boolean.FALSE, new String[] { "workloadpanel", "ability", "curtasknum_e", "taskallnum_e" });
			}
		}
	}

	@Override
	public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		final Object source = args.getSource();
		final IDataModel model = this.getModel();
        if (source instanceof Save) {
			final Object createOrg = model.getValue("createorg");

			// orgfield is overwritten from createorg before validation, so the saved bill carries
			// the same org in both fields.
			model.setValue("orgfield", createOrg);
			this.invalid(args);
		}
	}

	/**
	 * Cancels the save with a tip when a row lacks a user or no row has usestatus on. The loop
	 * stops at the first row without a user, so later rows are not counted, but the check after
	 * the loop still runs. Example: three rows, all with usestatus false, give abortCount 3, equal
	 * to rowCount, so the save is cancelled.
	 */
	private void invalid(final BeforeDoOperationEventArgs evt) {
		final IDataModel model = this.getModel();
		final DynamicObject createOrg = (DynamicObject) model.getValue("createorg");
		int abortCount = 0;
		final int rowCount = model.getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; ++i) {
			if (model.getValue("userfield", i) == null) {
				getView().showTipNotification(ResManager.loadKDString("请按要求填写“用户”。", "UserGroupFormPlugin_4", "ssc-task-formplugin", new Object[0]));
				evt.setCancel(true);
				break;
			}
			if (!(boolean) model.getValue("usestatus", i)) {
				++abortCount;
			}
		}
		if (rowCount == 0 || (rowCount > 0 && abortCount == rowCount)) {
			getView().showTipNotification(ResManager.loadKDString("请至少启用一名用户组成员。", "UserGroupFormPlugin_2", "ssc-task-formplugin", new Object[0]));
			evt.setCancel(true);
		}

	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if (e.getSource() instanceof Save) {
			final boolean isSuccess = e.getOperationResult().isSuccess();
			if (isSuccess) {
				this.getView().setEnable(Boolean.FALSE, new String[] { "isrobots", "number" });
				final List<Object> pkids = e.getOperationResult().getSuccessPkIds();
				if (pkids != null && !pkids.isEmpty()) {
					// Only the first successful primary key is passed on.
					final Long pkid = (Long) pkids.get(0);
					this.updateGroupEntry(pkid);
				}
			}
			
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String propName = e.getProperty().getName();
		final ChangeData[] changeData = e.getChangeSet();
		// Only the first change in the set is read, so rowIdx is the row of that first change.
		final Object newValue = changeData[0].getNewValue();
		final int rowIdx = changeData[0].getRowIndex();
		final IFormView view = this.getView();
		final IDataModel model = this.getModel();
		if ("isrobots".equals(propName)) {
			this.isRobotsChanged(view, model, newValue);
		} else if ("ability".equals(propName)) {
			this.abilityChanged(view, model, newValue, rowIdx);
		} else if (CURTASKNUM.equals(propName) || TASKALLNUM.equals(propName)) {
			this.taskNumChanged(view, model, newValue, propName);
		}
	}

	@Override
	public void afterAddRow(final AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		final String name = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if ("entryentity".equals(name)) {
			final RowDataEntity[] rowEntities = e.getRowDataEntities();
			// Header totals are read once as int, and each new row gets ability times each total,
			// truncated by intValue. Example: ability 0.75 and curtasknum 10 give 7.5, stored as
			// 7.
			final int curTaskNum = (int) model.getValue("curtasknum");
			final int taskAllNum = (int) model.getValue("taskallnum");
			final int len = rowEntities.length;
			for (int i = 0; i < len; ++i) {
				int rowIdx = rowEntities[i].getRowIndex();
				final BigDecimal ability = (BigDecimal) model.getValue("ability", rowIdx);
				model.setValue("curtasknum_e", ability.multiply(BigDecimal.valueOf(curTaskNum)).intValue(), rowIdx);
				model.setValue("taskallnum_e", ability.multiply(BigDecimal.valueOf(taskAllNum)).intValue(), rowIdx);
				// Row index 0 is the first row, so a member added to an empty list becomes team
				// leader.
				if (rowIdx == 0) {
					model.setValue("teamleader", Boolean.TRUE, 0);
				}
			}
		}
	}

	private void isRobotsChanged(final IFormView view, final IDataModel model, final Object newValue) {
		final Boolean isRobots = (Boolean) newValue;
		view.setVisible(isRobots, new String[] { "redistributionnew" });
		// Robot groups hide the workload panel and the per-member fields, which show again when
		// the flag is cleared.
		view.setVisible(!isRobots, new String[] { "workloadpanel", "ability", "curtasknum_e", "taskallnum_e" });
	}

	/**
	 * Recomputes only the changed row; a cleared ability (null) leaves that row's derived numbers
	 * as they were.
	 */
	private void abilityChanged(final IFormView view, final IDataModel model, final Object newValue, final int rowIdx) {
		if (newValue != null) {
			final BigDecimal ability = (BigDecimal) newValue;
			final int curTaskNum = (int) model.getValue("curtasknum");
			final int taskAllNum = (int) model.getValue("taskallnum");
			model.setValue("curtasknum_e", ability.multiply(BigDecimal.valueOf(curTaskNum)).intValue(), rowIdx);
			model.setValue("taskallnum_e", ability.multiply(BigDecimal.valueOf(taskAllNum)).intValue(), rowIdx);
		}
	}

	private void taskNumChanged(final IFormView view, final IDataModel model, final Object newValue,
			final String propName) {
		// The new header total is applied to every row with that row's own ability; here the
		// BigDecimal product is passed as is, while afterAddRow and abilityChanged pass its
		// intValue.
		final int newVal = (int) newValue;
		final int rowCount = model.getEntryRowCount("entryentity");
		for (int i = 0; i < rowCount; ++i) {
			final BigDecimal ability = (BigDecimal) model.getValue("ability", i);
			String entryProp = null;
			if (CURTASKNUM.equals(propName)) {
				entryProp = "curtasknum_e";
			} else if (TASKALLNUM.equals(propName)) {
				entryProp = "taskallnum_e";
			}
			if (StringUtils.isNotEmpty(entryProp)) {
				model.setValue(entryProp, ability.multiply(BigDecimal.valueOf(newVal)), i);
			}
		}
	}

	/*
	 * 保存 更新明细中的groupid
	 */
	private void updateGroupEntry(final Long pkid) {
		// Reloads the saved group, writes its own primary key into each entry's groupid and saves
		// it again. Any failure is only logged, so the first save stays successful even when
		// groupid is not written.
		try {
			final DynamicObject groupInfo = BusinessDataServiceHelper.loadSingle(pkid, "task_usergroup");
			final DynamicObjectCollection entrys = groupInfo.getDynamicObjectCollection("entryentity");
			for (final DynamicObject dyo : entrys) {
				dyo.set("groupid", pkid);
			}
			SaveServiceHelper.save(new DynamicObject[] { groupInfo });
		} catch (final Exception e) {
			log.error("同步更新分录groupid失败", e);
		}
	}

	/**
	 * 导入数据前校验编码、名称唯一性及父节点，并补充分录数据
	 */
	@Override
	public void beforeImportData(final BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		// Each import row arrives as a JSON object; name is a multilingual object, read here in
		// the current request language.
		final JSONObject sourceData = (JSONObject) e.getSourceData();
		//判断字段 编码在导入文件中的唯一性
		TaskImportHelper.checkUniqueForFieldInFile(this, "number", sourceData.getString("number"), e);
		//判断字段 名称在导入文件中的唯一性
		TaskImportHelper.checkUniqueForFieldInFile(this, "name", sourceData.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);
		//验证父节点是否合规
		String errorMsg;
		// Any exception during parent validation becomes the no-permission message, so the row is
		// rejected rather than imported unchecked.
		try {
			errorMsg = validateImportParent(sourceData);
		} catch (final Exception ex) {
			log.error("Fail to validate parent for import row", ex);
			errorMsg = ResManager.loadKDString("无权限导入用户组。", "UserGroupFormPlugin_7", "ssc-task-formplugin", new Object[0]);
		}
		// validateImportParent returns an empty string when the row passes, and a non-empty
		// message cancels this row. The fill step below still runs either way.
		if (StringUtils.isNotEmpty(errorMsg)) {
			e.setCancel(true);
			e.addCancelMessage(0, -1, errorMsg);
		}
		try {
			sourceData.put("orgfield", sourceData.get("createorg"));
			final JSONArray userEntry = sourceData.getJSONArray("entryentity");
			//获取id
			Object groupId = ((BillModel) e.getSource()).getPKValue();
			final Boolean isRobot = sourceData.getBoolean(ISROBOTS);
			// Robot groups drop workperiod, both header totals and each row's ability, so no
			// workload numbers are imported for them.
			if (isRobot) {
				sourceData.remove("workperiod");
				sourceData.remove(TASKALLNUM);
				sourceData.remove(CURTASKNUM);
				for (final Object entryObj : userEntry) {
					JSONObject curEntry = (JSONObject) entryObj;
					curEntry.put("groupid", groupId);
					curEntry.remove("ability");
				}
			} else {
				//分配能力计算
				final BigDecimal curTaskNum = sourceData.getBigDecimal(CURTASKNUM) != null ? sourceData.getBigDecimal(CURTASKNUM) : new BigDecimal("10000");
				final BigDecimal taskAllNum = sourceData.getBigDecimal(TASKALLNUM) != null ? sourceData.getBigDecimal(TASKALLNUM) : new BigDecimal("10000");
				for (final Object entryObj : userEntry) {
					JSONObject curEntry = (JSONObject) entryObj;
					curEntry.put("groupid", groupId);
					final BigDecimal ability = curEntry.getBigDecimal("ability") != null ? curEntry.getBigDecimal("ability") : BigDecimal.ONE;
					curEntry.put(CURTASKNUM_E, (ability.multiply(curTaskNum)).setScale(0, RoundingMode.FLOOR));
					curEntry.put(TASKALLNUM_E, (ability.multiply(taskAllNum)).setScale(0, RoundingMode.FLOOR));
				}
			}
		} catch (final Exception ex) {
			log.error("Fail to fill data for import row", ex);
		}
	}

	/**
	 * 验证导入行父节点是否存在、是否为叶子节点以及当前用户是否有权限
	 */
	private String validateImportParent(final JSONObject sourceData) {
		// Without createorg in the row, every check is skipped and the row passes.
		JSONObject createOrg = sourceData.getJSONObject("createorg");
		if (createOrg != null) {
			JSONObject parent = sourceData.getJSONObject(PARENT);
			if (parent == null) {
				return ResManager.loadKDString("找不到用户组分类。", "UserGroupFormPlugin_5", "ssc-task-formplugin", new Object[0]);
			}
			Long sscId = createOrg.getLong("id");
			//编码一般是唯一的，也会存在不唯一的情况！！目前以编码能定位 用户组分类为标准
			String parentNumber = parent.getString("number");
			// The classify is looked up by the center id and the parent's number; no match rejects
			// the row.
			DynamicObject parentClassifyDo = UserGroupHelper.queryUserGroupClassify(sscId, parentNumber);
			if (parentClassifyDo == null) {
				return ResManager.loadKDString("找不到用户组分类。", "UserGroupFormPlugin_5", "ssc-task-formplugin", new Object[0]);
			}
			long classifyId =parentClassifyDo.getLong("id");
			//只允许在叶子节点导入用户组
			boolean isLeafNode = UserGroupHelper.isLeafNode(classifyId);
			if (!isLeafNode) {
				return ResManager.loadKDString("只能在叶子节点用户组分类下导入用户组。", "UserGroupFormPlugin_6", "ssc-task-formplugin", new Object[0]);
			}
			long curUserId = RequestContext.get().getCurrUserId();
			// The right check depends on whether team-leader ownership control applies to this
			// center and user; the page cache is passed through to the helper.
			boolean groupOwnCtl = TeamLeaderApi.isGroupOwnCtl(sscId, curUserId);
			IPageCache pageCache = this.getPageCache();
			//校验当前用户对该分类是否有导入权限
			boolean hasRight = UserGroupHelper.hasRightByCurClassify(sscId, curUserId, groupOwnCtl, classifyId, true,pageCache);
			if (!hasRight) {
				return ResManager.loadKDString("无权限导入用户组。", "UserGroupFormPlugin_7", "ssc-task-formplugin", new Object[0]);
			}
		}
		return "";
	}

	private void showUserGroupClassify() {
		//获取单据的共享中心
		DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
		// Without createorg or parent, the classify form receives 0 and "0" as the center and node
		// ids.
		Long sscId = 0L;
		if (createOrg != null) {
			sscId = createOrg.getLong("id");
		}
		DynamicObject parent = (DynamicObject) this.getModel().getValue(PARENT);
		String parentId = "0";
		if (parent != null) {
			parentId = parent.getString("id");
		}
		final FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("task_usergroup_classify");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("sscId", String.valueOf(sscId));
		showParameter.setCustomParam("currentNodeId", parentId);
		// The form opens modal and view-only; the custom params are strings except groupOwnCtl,
		// which is passed as the boolean itself.
		showParameter.setCustomParam("groupOwnCtl", TeamLeaderApi.isGroupOwnCtl(sscId, RequestContext.get().getCurrUserId()));
		this.getView().showForm(showParameter);
	}
}
