/*
 * Drives a shared-service-center dashboard. It binds a center picker and a group picker to what
 * the current user may see, then shows several views: distributed and completed counts for today
 * or this month, to-do counts, and a stacked bar chart of processing tasks by age, split into
 * overdue and not overdue. It also fills a per-person ranking of average efficiency or handled
 * volume. afterCreateNewData runs the first load after checking the user, center and group rights,
 * and caches the mode flags and the admin flag in the page cache; every later tab switch, field
 * change, click and progress tick reads them back from there. Count labels open the task
 * management list with a serialized filter that setTodayOrMonthFilterCache or
 * setToDOTaskFilterCache cached during the last refresh. Figures come either from
 * TaskIndexDataUtil's precomputed data or from direct queries on the task and task-history
 * entities, chosen by the dates in play.
 */
package kd.ssc.task.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.common.Expirestate;
import kd.ssc.task.common.TaskFilterEnum;
import kd.ssc.task.common.TaskIndexDataUtil;
import kd.ssc.task.common.teamleader.TeamLeaderApi;
import kd.ssc.task.formplugin.util.SscUtil;
import kd.ssc.task.util.DateUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 任务管理-业务管理员首页
 * task_businessmanageindex
 */
public class TaskBusinessManageIndexPlugin extends AbstractFormPlugin implements ProgresssListener, TabSelectListener, BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(TaskBusinessManageIndexPlugin.class);
	//是否查看平均效率
	private final String isAvgEfficiency = "isAvgEfficiency";
	//是否查看今日数据
	private final String isTodayTask = "isTodayTask";
	/**
	 * Page-cache keys under which serialized QFilter strings are kept so click() can hand them to
	 * the opened list as "qfilter"; the receivecomplete and complete keys are written by
	 * setTodayOrMonthFilterCache, the other four by setToDOTaskFilterCache.
	 */
	private static String RECEIVECOMPLETE_TASK_FILTER_TAG = "receivecomplete_task_filter_tag";
	private static String COMPLETE_TASK_FILTER_TAG = "complete_task_filter_tag";
	private static String PROCESSING_TASK_FILTER_TAG = "processing_task_filter_tag";
	private static String EXPIRED_TASK_FILTER_TAG = "expired_task_filter_tag";
	private static String TOBEASSIGNED_TASK_FILTER_TAG = "tobeassigned_task_filter_tag";
	private static String TOUPLOADIMAGE_TASK_FILTER_TAG = "touploadimage_task_filter_tag";
	/**
	 * Page-cache flag put only at the very end of a successful afterCreateNewData; onProgress does
	 * nothing until it is "true", so an early return there (no user, no center, no group right)
	 * keeps the periodic refresh off.
	 */
	private static String AFTERCREATENEWDATA_TAG = "aftercreatenewdata_tag";
	/**
	 * Form id of the task management list opened by openNewForm and checked there for the specific
	 * permission.
	 */
	private static String DYNAMIC_TASK_ADMIN = "task_administrate";
	/**
	 * Live task entity, queried by getHandleChartData and getChartDataList for the overdue chart.
	 */
	private static String entityName="task_task";
	/**
	 * Completed-task entity, queried by getTaskCountSet whenever the ranking range is not the
	 * default seven days.
	 */
	private static String completentityName = "task_taskhistory";
	/**
	 * USERGROUP is the single combo filled by setGroup; SHARECENTER holds the selected center id
	 * as a string.
	 */
	private static String USERGROUP = "usergroup";
	private static String SHARECENTER = "sharecenter";
	/**
	 * Multi-select group field whose chosen ids, read by getCurGroupIdList, drive every group
	 * filter on this page.
	 */
	private static final String MUL_USERGROUP = "mulusergroup";

	/**
	 * Wires click handling and the progress bar once per form instance, before any data exists.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Of these keys, click() only has branches for the count labels; tab keys are served by
		// tabSelected and field keys by propertyChanged.
		this.addClickListeners("todaybtn","thismonthbtn","avgbtn","handletotalbtn","timenode","processing","expire","tobeassigned","touploadimage","sharecenter","receivecomplete","complete","distributed");
		//进度条 在afterCreateNewData 中进行启动
		ProgressBar bar = (ProgressBar)this.getControl("progressbarap");
		// The bar is only wired here and started at the end of afterCreateNewData, and onProgress
		// also checks AFTERCREATENEWDATA_TAG before loading.
		bar.addProgressListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both tab strips report to tabSelected: tabap switches today and month, tabap1 switches
		// efficiency and volume.
		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);

		Tab tab1 = this.getControl("tabap1");
		tab1.addTabSelectListener(this);

		Button refreshBtn = this.getView().getControl("refreshbtn");
		refreshBtn.addClickListener(this);

		// Lets beforeF7Select pass the admin flag and the chosen center to the group selection
		// list.
		BasedataEdit mulUserGroup = this.getControl(MUL_USERGROUP);
		mulUserGroup.addBeforeF7SelectListener(this);
	}

	/**
	 * Runs the first load in a fixed order: validate the user, bind a center, check group rights,
	 * set defaults, load all data, then set the cache tag and start the bar.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//无法获取当前用户时候的提示信息
		long userId = RequestContext.get().getCurrUserId();
		// A user id below 1 means no logged-in user; loading stops before the center is bound and
		// the cache tag is never set, so onProgress stays idle.
		if (userId < 1) {
			this.getView().showMessage(ResManager.loadKDString("无法获取当前登录用户，请联系管理员。", "TaskBusinessManageIndexPlugin_0",
					"ssc-task-formplugin", new Object[0]));
			return;
		}

		super.afterCreateNewData(e);
		// 绑定有权限的共享中心
		setShareCenter();

		//判断是否有组权限
		long orgId = NumberUtils.toLong(getCurrentOrgId(), -1);

		//未获取到共享中心时，跳转到无权限
		if (orgId == -1) {
			// No center was bound; getCurrentOrgId returns the text "null" for an empty field,
			// which toLong maps to -1. The form closes and TeamLeaderApi shows the no-permission
			// page with the dashboard caption.
			IFormView view = this.getView();
			view.close();
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("caption", ResManager.loadKDString("业务管理员首页",
					"TaskBusinessManageIndexPlugin_21", "ssc-task-formplugin", new Object[0]));
			TeamLeaderApi.showForm(view, paramMap);
			return;
		}

		//检查组权限是否已经正确绑定，若失败，则提示无权限界面
		if (!setGroup(orgId, userId)) {
			// setGroup has already closed the form and shown the no-permission page when it
			// returns false.
			return;
		}

		// Month labels and the volume grid start hidden, matching the today and average-efficiency
		// defaults cached next.
		getView().setVisible(false, new String[]{"pauselabel_m", "expirelabel_m", "rescanlabel_m","handleentity"});
		// Both flags are read as strings by getTodayandThismonthDate, setTodayOrMonthTaskNew and
		// refreshUserGroupData; tabSelected rewrites them.
		getPageCache().put("isAvgEfficiency", "true");
		getPageCache().put("isTodayTask", "true");
		//设置视图日期
		setInitialViewDate();
		//赋值视图数据
		refreshUserGroupData(String.valueOf(orgId));
		// Set last so onProgress refreshes only after the first full load has succeeded.
		getPageCache().put(AFTERCREATENEWDATA_TAG, "true");

		// 启动进度条
		ProgressBar bar = (ProgressBar)this.getControl("progressbarap");
		bar.start();
	}


	/**
	 * Sets the chart date to the end of today and the ranking range to seven calendar days ending
	 * today, e.g. on the 10th the range is the start of the 4th to the end of the 10th.
	 * getTaskCountSet recognises exactly this range and then uses precomputed data.
	 */
	private void setInitialViewDate() {
		Date nowDate = new Date();
		IDataModel dataModel = this.getModel();
		Date startDate = DateUtil.addDay(nowDate,-6);
		try {
			nowDate = DateUtil.getCurDateForm(nowDate,false);
			startDate = DateUtil.getCurDateForm(startDate,true);
		} catch (ParseException e) {
			// If formatting fails, the chart date falls back to the current instant and the start
			// date keeps its unformatted value six days back.
			nowDate = new Date();
			log.error("",e);
		}
		dataModel.setValue("timenode",nowDate);
		dataModel.setValue("daterangenum_startdate",startDate);
		dataModel.setValue("daterangenum_enddate",nowDate);
	}

	/**
	 * 当切换共享中心时候重新赋值
	 * @param sscStr
	 */
	private void refreshUserGroupData(String sscStr){

		// An empty or null id loads nothing and leaves every label, chart and grid as it was.
		if(StringUtils.isEmpty(sscStr)){
			return;
		}
		Long sscId = Long.valueOf(sscStr);
		IDataModel dataModel = this.getModel();
		// Group ids chosen in the multi-select; an empty list means no group choice, which each
		// filter method handles by admin flag.
		List<Long> curGroupIdList = getCurGroupIdList();
		try {
			// Marker put in the page cache while the summary counts, to-do counts and chart are
			// refreshed, and removed before the ranking grid query.
			getPageCache().put("onProgress","true");
			//查询今日/本月任务，并赋值
			Map<String, Date> dateMap = getTodayandThismonthDate();
			// The date map follows the cached today/month flag; its dates only feed the drill-down
			// filters, while the counts come from precomputed data.
			setTodayOrMonthTaskNew(dateMap.get("startDate"), dateMap.get("endDate"), sscId, curGroupIdList);

			//查询待办任务
			setToDoTaskNew(sscId, curGroupIdList);
			//赋值超期未处理任务
			Date timenode = (Date) getModel().getValue("timenode");
			// The chart uses the end of the chosen day; a null chart date leaves the chart
			// unchanged.
			if (timenode != null) {
				timenode = DateUtil.getCurDateForm(timenode,false);
				updateHandleChart(timenode);
			}
			getPageCache().remove("onProgress");
			//赋值基础数据(默认展示或筛选)-在后台进行查询
			Date startDate = (Date) dataModel.getValue("daterangenum_startdate");
			Date endDate = (Date) dataModel.getValue("daterangenum_enddate");
			// The grid is refreshed only when both dates exist and start is not after end;
			// otherwise it keeps its previous rows.
			if(startDate != null && endDate != null && startDate.compareTo(endDate) <= 0) {
				startDate = DateUtil.getCurDateForm(startDate,true);
				endDate = DateUtil.getCurDateForm(endDate,false);


				// The cached flag picks the grid: efficiency when "true", volume otherwise,
				// including a missing entry because parseBoolean(null) is false.
				boolean isAvgEfficient = Boolean.parseBoolean(getPageCache().get(this.isAvgEfficiency));
				if(isAvgEfficient) {
					setTaskEntryEfficiency(startDate,endDate,sscId,curGroupIdList);
				}else {
					setTaskEntryCount(startDate,endDate,sscId,curGroupIdList);
				}
			}

		} catch (Exception e) {
			// Any failure in the steps above, date parsing included, is rethrown as KDException
			// with code -1 and the original message.
			ErrorCode code = new ErrorCode("-1",e.getMessage());
			throw new KDException(e, code);
		}

	}

	// 设置共享中心权限
	private void setShareCenter(){
		// The user and org come from the request context, not from the form.
		long userid = Long.parseLong(RequestContext.get().getUserId());//当前用户id
		Long orgid = RequestContext.get().getOrgId();//当前组织id
		String entityName = this.getModel().getDataEntityType().getName();
		String appId = this.getView().getFormShowParameter().getAppId();
        //获取所有具有该菜单权限的共享中心列表
		List<ComboItem> list = TeamLeaderApi.getSscenters(userid,entityName,appId);
		// With no permitted center the combo stays empty and the sharecenter field stays null,
		// which afterCreateNewData then turns into the no-permission page.
		if(list!=null && list.size()>0){
			ComboEdit combo = this.getControl("sharecenter");
			combo.setComboItems(list);
			boolean isIni = false;
			// Prefers the request's current org when it is one of the permitted centers; the loop
			// does not break, so each matching item sets the same value again.
			for(ComboItem item:list){
				Long sscId = Long.valueOf(item.getValue());
				if(sscId.equals(orgid)){
					//当前组织是共享中心,默认当前组织
					this.getModel().setValue("sharecenter",orgid);
					isIni = true;
				}
			}
			// Otherwise the first permitted center in the returned order becomes the default.
			if(!isIni){
				//选择第一个
				this.getModel().setValue("sharecenter",list.get(0).getValue());
			}
		}
	}

	/**
	 * @description 保证共享中心选定的情况下，检查组权限是否已经设定，若无设定则提示无权限
	 * @param orgId 共享中心id
	 * @param userId 用户id
	 * @return Boolean，true为已经设定，false为未设定
	 */
	public boolean setGroup(Long orgId, Long userId){
		//获取组织单元下所有组
		QFilter qFilter = new QFilter("createorg", "=", orgId);

		// 1.先判断当前用户是否是系统管理员或中心管理员，如管理员则不需要过滤，如不是管理员则只能看自己所在的组
		boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRoleByControlScenario(String.valueOf(orgId),
				userId, ControlScenarioEnum.TASK_ADMINISTRATE,
				"HXLFBW8ZGNH",
				"HXLT47Z1L8S");
		// The admin flag is cached as "true" or "false"; every later query method reads it from
		// the cache, so it reflects the center most recently checked here.
		getPageCache().put("isSysAdminAndAllRight", String.valueOf(isSysAdminAndAllRight));
		// 1.1 如果不是管理员则过滤加载当前用户负责的组权限
		if (!isSysAdminAndAllRight) {
			// Non-admins only see groups the user controls within this center; the helper's filter
			// is ANDed onto the createorg filter.
			QFilter treeListFilter = UserGroupHelper.buildGroupOwnCtlFilter(orgId, userId, "8609760E-EF83-4775-A9FF-CCDEC7C0B689",true,false,getPageCache());
			qFilter.and(treeListFilter);
		}

		//后台不填充用户组
		QFilter qFilter2 = new QFilter("isgroup", "=", "0");
		// Loads only entries with isgroup 0 created by this center; for admins no ownership
		// condition is added.
		DynamicObject[] groups = BusinessDataServiceHelper.load("task_usergroup",
						"id,name",
						new QFilter[]{qFilter, qFilter2});

		IFormView view = this.getView();
		//如果不是管理员并且没有组权限则跳转到无权限并且不填充对应组织下的任务以及基础数据
		if(!isSysAdminAndAllRight && (groups == null || groups.length == 0)) {
			// A non-admin with no group gets the no-permission page; an admin with zero groups
			// continues and gets only the unrestricted item.
			view.close();
			Map<String, String> paramMap = new HashMap<>();
			paramMap.put("caption", ResManager.loadKDString("业务管理员首页",
					"TaskBusinessManageIndexPlugin_21", "ssc-task-formplugin", new Object[0]));
			TeamLeaderApi.showForm(view, paramMap);
			return false;
		} else {
			//根据查询结果转为ComboItem，并且在首项加入“不限”项
			List<ComboItem> comboItems = getComboItems(groups);
			ComboEdit combo = this.getControl(USERGROUP);
			// getComboItems always puts the -1 item first, so the list has at least one entry here
			// and the combo defaults to -1.
			if (comboItems.size() > 0) {
				combo.setComboItems(comboItems);
				this.getModel().setValue(USERGROUP, comboItems.get(0).getValue());
				this.getView().updateView(USERGROUP);
			} else {
				this.getModel().setValue(USERGROUP, "");
				combo.setComboItems(null);
			}
			return true;
		}
	}
	
	/**
	 * 判断当前登录用户是否是系统管理员或共享中心的管理员
	 * @return boolean
	 */
	@Deprecated
	public static boolean isAdminRole(String sid, Long uid,String sscAdminRoleId,String AdminRoleId) {
		// Looks up the roles the user holds in the center whose id text equals sid and returns
		// true if either given role id is among them; failing that, a super user still gets true.
		boolean result = false;
		//TeamLeaderApi.getOrgRoleAssignMap(uid)方法获取uid用户拥有的组织ID和对应的角色ID的map
		Map<Long,Set<String>> map = TeamLeaderApi.getOrgRoleAssignMap(uid);

		for (Map.Entry<Long, Set<String>> entry : map.entrySet()) {
			Long key = entry.getKey();
			// Only the entry for the given center is examined; the outer loop breaks after it
			// whether or not a role matched.
			if (sid.equals(String.valueOf(key))) {
				//获取此ID对应的角色ID集合
				Set<String> roleSet = entry.getValue();
				Iterator<String> it = roleSet.iterator();
				while (it.hasNext()) {
					//获取具体角色ID
					String roleId = it.next();
					if(sscAdminRoleId.equals(roleId)||AdminRoleId.equals(roleId)){
						result = true;
						break;
					}else{
						continue;
					}
				}
				break;
			}

		}

		//判断如果不是管理员是否是超级管理员
		if (!result && !PermissionServiceHelper.isSuperUser(uid)) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * db查询转成下拉框选项
	 * @param items
	 * @return
	 */
	private static List<ComboItem> getComboItems(DynamicObject[] items) {
        // Builds the group combo list: the unrestricted item with value -1 first, then one item
        // per loaded group with its name and its id as text. An empty array yields only the -1
        // item.
        List<ComboItem> list = new ArrayList<>(10);
        ComboItem unLimitedItem = new ComboItem();
        unLimitedItem.setCaption(new LocaleString(ResManager.loadKDString("不限",
				"TaskBusinessManageIndexPlugin_22", "ssc-task-formplugin", new Object[0])));
        unLimitedItem.setValue("-1");
        list.add(unLimitedItem);
		for (DynamicObject item : items) {
			ComboItem citem = new ComboItem();
			citem.setCaption(new LocaleString(item.getLocaleString("name") + ""));
			citem.setValue(item.get("id") + "");
			list.add(citem);
		}
		return list;
	}
	
	/**
	 * 赋值人均效率table
	 * @param startDate
	 * @param endDate
	 * @param scid
	 */
	private void setTaskEntryEfficiency(Date startDate, Date endDate, Long scid, List<Long> curGroupIdList) {
		IDataModel model = getModel();
		// Rows from getTaskCountSet sorted by taskefficiency descending, so rank 1 is the highest
		// value; try-with-resources closes the DataSet after iteration.
		try(DataSet ds = getTaskCountSet(startDate, endDate, scid,curGroupIdList).orderBy(new String[]{"taskefficiency desc"})) {
			// The entry is cleared inside beginInit/endInit so each query replaces the previous
			// rows instead of appending to them.
			model.beginInit();
			model.deleteEntryData("taskentity");
			int rank=1;
			for(Row row : ds) {
				Long personid = row.getLong("personid");
				Integer taskcount = row.getInteger("taskcount");
				Object taskefficiency = row.get("taskefficiency");
				// Rounded to 3 decimals with mode 4 (half up), e.g. 7.6923 becomes 7.692.
				taskefficiency = new BigDecimal(taskefficiency.toString()).setScale(3,4);
				int rowKey = model.createNewEntryRow("taskentity");
				model.setValue("avguser",personid,rowKey);
				model.setValue("taskefficiency",taskefficiency,rowKey);
				model.setValue("finishcount",taskcount,rowKey);
				// Rank follows row order, so equal values still get distinct consecutive ranks.
				model.setValue("rank",rank++,rowKey);
			}
			model.endInit();
		}
		this.getView().updateView("taskentity");
		//选中第一条数据
		EntryGrid entry = this.getControl("taskentity");
		int entrySize = model.getEntryRowCount("taskentity");
		// Row 0 is selected only when at least one row was created.
		if (entrySize > 0) {
			entry.selectRows(0);
		}
	}
	
	/**
	 * 赋值个人处理量table
	 * @param startDate
	 * @param endDate
	 * @param scid
	 */
	private void setTaskEntryCount(Date startDate, Date endDate, Long scid,List<Long> curGroupIdList) {
		IDataModel model = getModel();
		// Sorted by task count descending; the handled amount column is the coefficient sum,
		// rounded to 2 decimals half up, e.g. 12.345 becomes 12.35.
		try(DataSet ds = getTaskCountSet(startDate, endDate, scid, curGroupIdList).orderBy(new String[]{"taskcount desc"})) {
			model.beginInit();
			model.deleteEntryData("handleentity");
			int rank=1;
			for(Row row : ds) {
				Long personid = row.getLong("personid");
				Integer taskcount = row.getInteger("taskcount");
				Object coefficient = row.get("taskamount");
				coefficient = new BigDecimal(coefficient.toString()).setScale(2,4);
				int rowKey = model.createNewEntryRow("handleentity");
				model.setValue("handlerank",rank++,rowKey);
				model.setValue("taskuser",personid,rowKey);
				model.setValue("finishtotal",taskcount,rowKey);
				model.setValue("handlecount",coefficient,rowKey);

			}
			model.endInit();
		}
		this.getView().updateView("handleentity");
		//选中第一条数据
		EntryGrid entry = this.getControl("handleentity");
		int entrySize = model.getEntryRowCount("handleentity");
		if (entrySize > 0) {
			entry.selectRows(0);
		}
	}
	
	/**
	 * 根据共享中心、归档时间、侧边栏选择、是否分配状态=已分配,忽略稽核组超期、是否暂停中处理状态=暂停中/未暂停、当前责任组=选择组过滤
	 * 返回处理量数据结果集
	 * @param startDate
	 * @param endDate
	 * @param scid
	 * @return
	 */
	private DataSet getTaskCountSet(Date startDate, Date endDate, Long scid,List<Long> curGroupIdList){
		// Returns one row per person with personid, taskcount, taskamount, costwaittime and
		// taskefficiency. Today's start and end are recomputed here to test whether the caller's
		// range is exactly the default seven-day window.
		Date nowDate = new Date();
		Date todayStart = null;
		Date todayEnd = null;
		try {
			todayStart = DateUtil.getCurDateForm(nowDate,true);
			todayEnd = DateUtil.getCurDateForm(nowDate,false);
		} catch (ParseException e) {
			throw new KDException(e, BosErrorCode.systemError);
		}

		//开始日期是最近6天的开始，结束日期是当天的结束
		int start = startDate.compareTo(DateUtil.addDay(todayStart,-6));
		int end = endDate.compareTo(todayEnd);
		boolean isSysAdminAndAllRight = Boolean.parseBoolean(getPageCache().get("isSysAdminAndAllRight"));

		//当且仅当时间范围是指定为查询最近7天的时候，才走高效查询路径，否则还是走低效的历史路径
		if(start == 0 && end == 0){
			// Precomputed path; the caller's dates are not passed, and TaskIndexDataUtil works
			// from the center, groups and admin flag only.
			return TaskIndexDataUtil.getTaskCountSet(scid, curGroupIdList, isSysAdminAndAllRight,getPageCache());
		}

		// History query conditions: this center, completetime inside the inclusive range, pooltype
		// 2, ishandled 0, not in the quality sample library and autoprocess 0.
		List<QFilter> qfList = new ArrayList<>();
		QFilter shareCenterFilter = new QFilter("sscid.id", "=", scid);
		QFilter receivetimeFilter = QFilter.of("completetime >= ? and completetime <= ?", new Object[]{startDate, endDate});
		QFilter pooltypeFilter = new QFilter("pooltype", "=", '2');//取任务已完成状态
		QFilter ishandledFilter = new QFilter("ishandled","=", '0');//未改派的任务
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);
		QFilter notAutoProcess = new QFilter("autoprocess", "=","0");//未自动处理
		qfList.add(shareCenterFilter);
		qfList.add(receivetimeFilter);
		qfList.add(pooltypeFilter);
		qfList.add(ishandledFilter);
		qfList.add(notQuaCheckTask);
		qfList.add(notAutoProcess);

		// 当前登录用户是共享中心管理人员，可以看当前共享平台下所有组任务(根据组-1代表不限)，
		// 反之当前用户不是中心管理员，则只能看到当前用户的责任组任务
		if (CollectionUtils.isNotEmpty(curGroupIdList) && !curGroupIdList.contains(-1L)) {
			QFilter groupFilter = new QFilter("usergroup.id", "in", curGroupIdList);
			qfList.add(groupFilter);
		}else if(!isSysAdminAndAllRight) {
			QFilter leaderGroupFilter = new QFilter("usergroup.id", "!=", 0L);
			Long currUserId = RequestContext.get().getCurrUserId();
			Set<Long> manageGroupSet = UserGroupHelper.getManageGroupOwnCtl(scid,currUserId, false,getPageCache());
			QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
			qfList.add(leaderGroupFilter);
			qfList.add(leaderGroupFilter2);
		}

		//查询结果：人员, 间接处理量（费用系数总和）,处理量（任务总数）
		//查询字段
		String selectFields = "personid.id as personid, pooltype, coefficient, costwaittime";
		// The query is named after this class plus setTaskEntryCount; personid is flattened from
		// personid.id.
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName()+"setTaskEntryCount",completentityName,selectFields,qfList.toArray(new QFilter[0]),null);
		//汇总
		ds = ds.select(new String[] {"personid",
				"(case when coefficient = 0 then 1 else coefficient end) as coefficient",
				"pooltype",
				"(case when costwaittime is null or costwaittime = 0 then 0.02 else costwaittime end) as costwaittime"
		}).groupBy(new String[]{"personid"}).count("taskcount").sum("coefficient","taskamount").sum("costwaittime").finish();
		//设置效率字段
		ds  = ds.select(new String[] {
				"personid",
				"taskcount",
				"taskamount",
				"costwaittime",
				"cast(case when taskcount=0 then 0 else taskamount/costwaittime end as decimal) as taskefficiency"});
		// taskefficiency is taskamount over the summed costwaittime, cast to decimal; in the
		// example above 4 / 0.52 ≈ 7.692, and setTaskEntryEfficiency rounds it to 3 places.
		return ds;
	}
	
	/**
	 * 获取今日和本月的时间
	 * @return
	 */
	private Map<String,Date> getTodayandThismonthDate(){ 
		// Today mode ("true") gives the start and end of today. Month mode ("false") gives the
		// start of the month's first day up to the current instant. Any other cache value returns
		// an empty map, so callers receive null dates.
		Map<String,Date> dateMap = new HashMap<>();
		String isTodayTaskStr = getPageCache().get(this.isTodayTask);
		try {
			Date nowDate = new Date();
			if("true".equals(isTodayTaskStr)) {
				dateMap.put("startDate", DateUtil.getCurDateForm(nowDate,true));
				dateMap.put("endDate", DateUtil.getCurDateForm(nowDate,false));
			}else if("false".equals(isTodayTaskStr)) {
				Date firstDay = DateUtil.getFirstDayOfMonth(nowDate);
				dateMap.put("startDate", DateUtil.getCurDateForm(firstDay,true));
				dateMap.put("endDate", nowDate);
			}
			return dateMap;
		} catch (ParseException e1) {
			throw new KDException(e1, BosErrorCode.systemError);
		}
	}
	
	/**
	 * 查询今日任务信息，数据赋值给页面.根据是否查看今日数据判断查询今日/本月，并将查询条件放在缓存中
	 * @param startDate
	 * @param endDate
	 * @param sscid
	 */
	private void setTodayOrMonthTaskNew(Date startDate, Date endDate, Long sscid,List<Long> curGroupIdList) {
		// The counts shown follow the cached flag, while startDate and endDate are only used for
		// the drill-down filters cached at the end.
		String isTodayTaskStr = getPageCache().get(this.isTodayTask);
		boolean isSysAdminAndAllRight = Boolean.parseBoolean(getPageCache().get("isSysAdminAndAllRight"));

		// Counts come from TaskIndexDataUtil's keyed map; a null map leaves the labels and cached
		// filters unchanged.
		Map<String, Long> dataMap = TaskIndexDataUtil.getIndexData(sscid, curGroupIdList, isSysAdminAndAllRight,getPageCache());
		if (dataMap == null) {
			return;
		}

		// Missing keys count as 0; a flag other than "true" or "false" shows 0 for all three
		// labels.
		Long distributed = 0L;
		Long receivecomplete = 0L;
		Long complete = 0L;

		if("true".equals(isTodayTaskStr)) {
			distributed = dataMap.get("today_distributed");
			distributed = distributed == null ? 0L : distributed;

			receivecomplete = dataMap.get("today_receivecomplete");
			receivecomplete = receivecomplete == null ? 0L : receivecomplete;

			complete = dataMap.get("today_complete");
			complete = complete == null ? 0L : complete;
		}else if("false".equals(isTodayTaskStr)) {
			distributed = dataMap.get("curmonth_distributed");
			distributed = distributed == null ? 0L : distributed;

			receivecomplete = dataMap.get("curmonth_receivecomplete");
			receivecomplete = receivecomplete == null ? 0L : receivecomplete;

			complete = dataMap.get("curmonth_complete");
			complete = complete == null ? 0L : complete;
		}

		Label distributedLabel = this.getControl("distributed");
		distributedLabel.setText(distributed +"");
		Label receivecompleteLabel = this.getControl("receivecomplete");
		receivecompleteLabel.setText(receivecomplete +"");
		Label completeLabel = this.getControl("complete");
		completeLabel.setText(complete +"");

		// Zero values for distributed and complete get the lighter grey font, non-zero values the
		// darker one; receivecomplete keeps its style.
		Map lightGrey = new HashMap(2);
		lightGrey.put("fc", "#bbbbbb");
		Map darkGrey = new HashMap(2);
		darkGrey.put("fc", "#666666");

		if (Long.compare(distributed, 0) == 0) {
			this.getView().updateControlMetadata("distributed", lightGrey);
		} else {
			this.getView().updateControlMetadata("distributed", darkGrey);
		}

		if (Long.compare(complete, 0) == 0) {
			this.getView().updateControlMetadata("complete", lightGrey);
		} else {
			this.getView().updateControlMetadata("complete", darkGrey);
		}

		//设置过滤缓存
		setTodayOrMonthFilterCache(startDate, endDate, sscid, curGroupIdList);
	}
	
	/**
	 * 赋值待办任务数据，并缓存点击进入待办任务界面的参数
	 * @param sscid
	 * @param curGroupIdList
	 */
	private void setToDoTaskNew(Long sscid, List<Long> curGroupIdList) {
		// Reads the same precomputed map again, this time for the four to-do keys.
		boolean isSysAdminAndAllRight = Boolean.parseBoolean(getPageCache().get("isSysAdminAndAllRight"));

		Map<String, Long> dataMap = TaskIndexDataUtil.getIndexData(sscid, curGroupIdList, isSysAdminAndAllRight,getPageCache());
		if (dataMap == null) {
			return;
		}

		// Appending "" turns a missing key into the text "null", which toLong maps to 0, e.g. a
		// map without "expire" shows 0.
		long processing = NumberUtils.toLong(dataMap.get("processing") + "", 0);
		long expire  = NumberUtils.toLong(dataMap.get("expire") + "", 0);
		long tobeassigned = NumberUtils.toLong(dataMap.get("tobeassigned") + "", 0);
		long touploadimage  = NumberUtils.toLong(dataMap.get("touploadimage") + "", 0);

		Label processingLabel = this.getControl("processing");
		processingLabel.setText(processing + "");
		Label expireLabel = this.getControl("expire");
		expireLabel.setText(expire +"");
		Label tobeassignedLabel = this.getControl("tobeassigned");
		tobeassignedLabel.setText(tobeassigned+"");
		Label touploadimageLabel = this.getControl("touploadimage");
		touploadimageLabel.setText(touploadimage +"");

		// Caches the filters that the processing, expire, tobeassigned and touploadimage labels
		// pass when clicked.
		setToDOTaskFilterCache(sscid);
	}


	
	/**
	 * 更新超期任务数据
	 * @param timenode
	 */
	private void updateHandleChart(Date timenode) {
		// Clears the chart first because setHandleChartData creates new axes and series on every
		// call; the x axis is created before the data series.
		Chart customchart = this.getControl("handlechart");
		customchart.clearData();
		customchart.setMargin(Position.bottom, "45px");
		customchart.setMargin(Position.left, "26px");
		customchart.setLegendAlign(XAlign.center,YAlign.bottom);
		customchart.setLegendPropValue("selectedMode",false);
		//设置提示框可用
		customchart.setShowTooltip(true);
		setHandlechartXaxisTick(customchart);
		setHandleChartData(customchart,timenode);
	}
	
	/**
	 * 查询超期数据：
	 * 	3天
	 * 	4-7天
	 * 	8-10天
	 * 	11-15天
	 * 	16-20天
	 * 	21-30天
	 * 	1个月以上
	 * @return
	 */
	private List<Integer[]>  getHandleChartData(Date date) {
		// A null date falls back to the current instant.
		if (date == null) {
			date = new Date();
		}
		String scidStr = (String) this.getModel().getValue("sharecenter");
		Long scid = Long.valueOf(scidStr);
		List<Long> curGroupIdList = getCurGroupIdList();
		boolean isSysAdminAndAllRight = Boolean.parseBoolean(getPageCache().get("isSysAdminAndAllRight"));

		QFilter shareCenterFilter = new QFilter("sscid.id","=",scid);
		QFilter processingFilter = new QFilter("pooltype","=","1");
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=", TaskFilterEnum.NOTQUACHECKTASK);

		//超期筛选
		List<Long> outOfDateList = new ArrayList<>(16);
		// Overdue tasks are collected first as ids with expirestate Yes; getChartDataList reuses
		// them as an id-in filter for each bucket's overdue count.
		QFilter outDateFilter = new QFilter("expirestate","=", Expirestate.Yes.getValue());
		// Stays null when an admin has chosen no groups, which adds no group condition.
		QFilter groupFilter = null;

		//添加组过滤
		QFilter[] filters = null;
		//中心管理员返回的是不限传入-1
		if (CollectionUtils.isNotEmpty(curGroupIdList) && !curGroupIdList.contains(-1L)) {
			// Same group rule as getTaskCountSet: chosen groups without -1 restrict directly, and
			// non-admins without a choice get their managed groups.
			groupFilter = new QFilter("usergroup.id", "in", curGroupIdList);
		}else if(!isSysAdminAndAllRight) {
			groupFilter = new QFilter("usergroup.id", "!=", 0L);
			Long currUserId = RequestContext.get().getCurrUserId();
			Set<Long> manageGroupSet = UserGroupHelper.getManageGroupOwnCtl(scid,currUserId, false,getPageCache());
			QFilter leaderGroupFilter2 = new QFilter("usergroup", "in", manageGroupSet);
			groupFilter.and(leaderGroupFilter2);
		}
		filters = new QFilter[] {shareCenterFilter,processingFilter,notQuaCheckTask,outDateFilter,groupFilter};
		try {
			DataSet outDateDataSet = QueryServiceHelper.queryDataSet("queryOutOfDateObject", entityName,
					"id", filters, null);

			try {
				if (outDateDataSet != null) {
					Iterator it = outDateDataSet.iterator();
					while (it.hasNext()) {
						Row row = (Row)it.next();
						outOfDateList.add(row.getLong("id"));
					}
				}
			}finally {
				if(outDateDataSet != null){
					outDateDataSet.close();
				}
			}
		}catch (Exception e){
			// A failed id query is only logged, and the overdue filter below is built from
			// whatever ids were collected.
			log.error("查询超期任务ID出错:"+e.getMessage(),e);
		}
		QFilter outOfDateFilter = new QFilter("id","in",outOfDateList);



		// Buckets are open on the older side and closed on the newer one. Example: with the end of
		// the 20th as date, 0-3 days covers after the end of the 17th up to the end of the 20th,
		// and 4-7 days covers after the end of the 13th up to the end of the 17th. The last bucket
		// takes everything on or before 30 days back.
		Date threeDate = DateUtil.addDay(date,-3);
		Date seventhDate = DateUtil.addDay(date,-7);
		Date tenthDate = DateUtil.addDay(date,-10);
		Date fifthDate = DateUtil.addDay(date,-15);
		Date twentyDate = DateUtil.addDay(date,-20);
		Date monthDate = DateUtil.addDay(date,-30);
		//3天
		QFilter threedayFilter = QFilter.of("receivetime > ? and receivetime <= ?",new Object[]{threeDate,date});
		//7天
		QFilter seventhdayFilter = QFilter.of("receivetime > ? and receivetime <= ?",new Object[]{seventhDate,threeDate});
		//10天
		QFilter tenthFilter = QFilter.of("receivetime > ? and receivetime <= ?",new Object[]{tenthDate,seventhDate});
		//15天
		QFilter fifthFilter = QFilter.of("receivetime > ? and receivetime <= ?",new Object[]{fifthDate,tenthDate});
		//20天
		QFilter twentFilter = QFilter.of("receivetime > ? and receivetime <= ?",new Object[]{twentyDate,fifthDate});
		//30天
		QFilter monthFilter = QFilter.of("receivetime > ? and receivetime <= ?",new Object[]{monthDate,twentyDate});
		//30天以上
		QFilter gtmonthFilter = QFilter.of("receivetime <= ? ",new Object[]{monthDate});


		return getChartDataList(shareCenterFilter, processingFilter, notQuaCheckTask, groupFilter, outOfDateFilter,
				threedayFilter, seventhdayFilter, tenthFilter, fifthFilter, twentFilter, monthFilter, gtmonthFilter);

	}

	/**
	 * 获取图表数据
	 * @param shareCenterFilter
	 * @param processingFilter
	 * @param notQuaCheckTask
	 * @param groupFilter
	 * @param outOfDateFilter
	 * @param threedayFilter
	 * @param seventhdayFilter
	 * @param tenthFilter
	 * @param fifthFilter
	 * @param twentFilter
	 * @param monthFilter
	 * @param gtmonthFilter
	 * @return List<Integer[]>
	 */
	private List<Integer[]> getChartDataList(QFilter shareCenterFilter, QFilter processingFilter, QFilter notQuaCheckTask,
													QFilter groupFilter, QFilter outOfDateFilter, QFilter threedayFilter,
													QFilter seventhdayFilter, QFilter tenthFilter, QFilter fifthFilter,
													QFilter twentFilter, QFilter monthFilter, QFilter gtmonthFilter) {

		// Two counts per age bucket: all processing tasks in the bucket, and the same with the
		// overdue id filter; the difference is the not-overdue count. Returns three arrays of
		// seven, in the order total, overdue, not overdue, matching the x-axis categories.
		List<Integer[]> chartDataList = new ArrayList<>();
		try {

			QFilter[] filters0_3 = {threedayFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
			QFilter[] oodFilters0_3 = {threedayFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
			QFilter[] filters3_7 = {seventhdayFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
			QFilter[] oodFilters3_7 = {seventhdayFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
			QFilter[] filters7_10 = {tenthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
			QFilter[] oodFilters7_10 = {tenthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
			QFilter[] filters10_15 = {fifthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
			QFilter[] oodFilters10_15 = {fifthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
			QFilter[] filters15_20 = {twentFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
			QFilter[] oodFilters15_20 = {twentFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
			QFilter[] filters20_30 = {monthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
			QFilter[] oodFilters20_30 = {monthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};
			QFilter[] filters30_xx = {gtmonthFilter, processingFilter, shareCenterFilter, notQuaCheckTask, groupFilter};
			QFilter[] oodFilters30_xx = {gtmonthFilter, processingFilter, shareCenterFilter, outOfDateFilter, notQuaCheckTask, groupFilter};


			// All fourteen DataSets are opened together and closed by try-with-resources.
			try (DataSet dataSet0_3 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters0_3, null);
				 DataSet oodDataSet0_3 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters0_3, null);
				 DataSet dataSet3_7 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters3_7, null);
				 DataSet oodDataSet3_7 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters3_7, null);
				 DataSet dataSet7_10 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters7_10, null);
				 DataSet oodDataSet7_10 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters7_10, null);
				 DataSet dataSet10_15 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters10_15, null);
				 DataSet oodDataSet10_15 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters10_15, null);
				 DataSet dataSet15_20 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters15_20, null);
				 DataSet oodDataSet15_20 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters15_20, null);
				 DataSet dataSet20_30 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters20_30, null);
				 DataSet oodDataSet20_30 = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters20_30, null);
				 DataSet dataSet30_xx = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", filters30_xx, null);
				 DataSet oodDataSet30_xx = QueryServiceHelper.queryDataSet("ssc.task.businessManageIndex.getHandleChartData", entityName, "id", oodFilters30_xx, null)) {
				// Example: 12 tasks in the 0-3 day bucket of which 5 are overdue gives 7 not
				// overdue.
				int count0_3 = dataSet0_3.count("id", false);
				int oodCount0_3 = oodDataSet0_3.count("id", false);
				int iodCount0_3 = count0_3 - oodCount0_3;

				int count3_7 = dataSet3_7.count("id", false);
				int oodCount3_7 = oodDataSet3_7.count("id", false);
				int iodCount3_7 = count3_7 - oodCount3_7;

				int count7_10 = dataSet7_10.count("id", false);
				int oodCount7_10 = oodDataSet7_10.count("id", false);
				int iodCount7_10 = count7_10 - oodCount7_10;

				int count10_15 = dataSet10_15.count("id", false);
				int oodCount10_15 = oodDataSet10_15.count("id", false);
				int iodCount10_15 = count10_15 - oodCount10_15;

				int count15_20 = dataSet15_20.count("id", false);
				int oodCount15_20 = oodDataSet15_20.count("id", false);
				int iodCount15_20 = count15_20 - oodCount15_20;

				int count20_30 = dataSet20_30.count("id", false);
				int oodCount20_30 = oodDataSet20_30.count("id", false);
				int iodCount20_30 = count20_30 - oodCount20_30;

				int count30_xx = dataSet30_xx.count("id", false);
				int oodCount30_xx = oodDataSet30_xx.count("id", false);
				int iodCount30_xx = count30_xx - oodCount30_xx;

				Integer[] dataSum = {count0_3, count3_7, count7_10, count10_15, count15_20, count20_30, count30_xx};
				Integer[] oodData = {oodCount0_3, oodCount3_7, oodCount7_10, oodCount10_15, oodCount15_20, oodCount20_30, oodCount30_xx};
				Integer[] iodData = {iodCount0_3, iodCount3_7, iodCount7_10, iodCount10_15, iodCount15_20, iodCount20_30, iodCount30_xx};

				chartDataList.add(dataSum);
				chartDataList.add(oodData);
				chartDataList.add(iodData);
			}
		}catch (Exception e){
			// Any query error yields three all-zero arrays, so setHandleChartData can still read
			// indexes 0 to 2.
			log.error("TaskBusinessManageIndexPlugin_updateHandleChart",e);
			chartDataList.add(new Integer[]{0,0,0,0,0,0,0});
			chartDataList.add(new Integer[]{0,0,0,0,0,0,0});
			chartDataList.add(new Integer[]{0,0,0,0,0,0,0});
		}

		return chartDataList;
	}

	/**
	 * 获取当日的处理中任务图表数据
	 * @return List<Integer[]>
	 */
	private List<Integer[]> getHandleChartDataNew() {
		// Used when the chart date is today; TaskIndexDataUtil supplies the three arrays from
		// precomputed data instead of the fourteen queries, read in the same total, overdue,
		// not-overdue order.
		String scidStr = (String) this.getModel().getValue("sharecenter");
		Long scid = Long.valueOf(scidStr);
		List<Long> curGroupIdList = getCurGroupIdList();
		boolean isSysAdminAndAllRight = Boolean.parseBoolean(getPageCache().get("isSysAdminAndAllRight"));

		List<Integer[]> chartDataList = TaskIndexDataUtil.getIndexChartData(scid, curGroupIdList, isSysAdminAndAllRight,getPageCache());
		return chartDataList;
	}


	/**
	 * Builds a stacked bar chart: the not-overdue series first, then the overdue series on the
	 * same stack. The overdue series' label formatter prints the bucket total above each bar.
	 */
	private void setHandleChartData(Chart customchart,Date timenode) {
		//定义y轴属性
		Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("任务数","TaskBusinessManageIndexPlugin_2", "ssc-task-formplugin", new Object[0]), AxisType.value);
		//创建系列 未超期
		String stack = ResManager.loadKDString("总量","TaskBusinessManageIndexPlugin_3", "ssc-task-formplugin", new Object[0]);
		BarSeries seriesNormal = customchart.createBarSeries(ResManager.loadKDString("未超期","TaskBusinessManageIndexPlugin_4", "ssc-task-formplugin", new Object[0]));
		seriesNormal.setBarWidth("20%");
		seriesNormal.setStack(stack);//共同组成堆状柱形图
		seriesNormal.setColor("#2EC6C8");
		seriesNormal.getLabel().setShow(false);
		List<Integer[]> charDataList = new ArrayList<>();
		// Both dates are cut to yyyy-MM-dd, so only the calendar day decides which data source is
		// used.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = null;
		Date chooseDate = null;
		try {
			curDate = format.parse(format.format(new Date()));
			chooseDate = format.parse(format.format(timenode));
		} catch (ParseException e) {
			log.error("TaskBusinessManageIndexPlugin.setHandleChartData error:" + e.getMessage(),e);
		}
		int result = 0;
		if (curDate != null && chooseDate != null) {
			result = curDate.compareTo(chooseDate);
		}
		// 0 means the chosen day is today; a parse failure also leaves result at 0 and uses
		// today's precomputed data.
		if (result == 0) {
			charDataList = getHandleChartDataNew();
		} else {
			charDataList = getHandleChartData(timenode);
		}
		// Indexes 0, 1 and 2 are total, overdue and not overdue.
		Integer[] dataSum = charDataList.get(0);
		Integer[] oodData = charDataList.get(1);
		Integer[] iodData = charDataList.get(2);
		seriesNormal.setData(iodData);


		//创建系列 已超期
		BarSeries seriesOverdue = customchart.createBarSeries(ResManager.loadKDString("已超期","TaskBusinessManageIndexPlugin_5", "ssc-task-formplugin", new Object[0]));
		seriesOverdue.setBarWidth("20%");
		seriesOverdue.setStack(stack);//共同组成堆状柱形图
		seriesOverdue.setColor("#FD6C6A");
		seriesOverdue.setData(oodData);
		// Registers label.normal.formatter as a function path for the formatter string set below.
		List<Object> path = new ArrayList<>();
		path.add("label");
		path.add("normal");
		path.add("formatter");
		seriesOverdue.addFuncPath(path);
		//展示堆量数据 添加查询到的数据数组
		String formatter = "(function(params){var retVal = '';" +
				"var dataSum =" + Arrays.toString(dataSum) +";"+
				"retVal += dataSum[params.dataIndex]; return retVal;})";
		// The formatter embeds the totals array, e.g. [3, 0, 7, 1, 0, 2, 4], and returns
		// dataSum[params.dataIndex], so the top of each stack shows the bucket total rather than
		// the overdue count.
		seriesOverdue.getLabel().setFormatter(formatter);

		//最大值的取值分段，根据最大值进行初始化设置
		int baseParam;
		// The step grows with the largest total: up to 100 uses 25, up to 500 uses 50, up to 1000
		// uses 100, and so on, up to 50000 for anything above 100000.
		int maxTask = Collections.max(Arrays.asList(dataSum));
		if(maxTask <= 100) {
			baseParam = 25;
		}else if(maxTask > 100 && maxTask <= 500) {
			baseParam = 50;
		}else if(maxTask > 500 && maxTask <= 1000) {
			baseParam = 100;
		}else if(maxTask > 1000 && maxTask <= 5000) {
			baseParam = 500;
		}else if(maxTask > 5000 && maxTask <= 10000) {
			baseParam = 1000;
		}else if(maxTask > 10000 && maxTask <= 50000) {
			baseParam = 5000;
		}else if(maxTask > 50000 && maxTask <= 100000) {
			baseParam = 10000;
		}else {
			baseParam = 50000;
		}

		//Y轴的最大值设为能被取值分段整除的最小数
		int yMaxValue = (maxTask != 0 && maxTask % baseParam == 0) ? (maxTask) : (Math.floorDiv(maxTask ,baseParam) + 1) * baseParam;
		//Y轴的刻度就是最大值除以5
		int interval = yMaxValue / 5;
		// The y maximum is the largest total when that is a non-zero multiple of the step, else
		// the next multiple, and the interval is a fifth of it. Examples: 130 with step 50 gives
		// 150 and 30; 200 gives 200 and 40; 0 gives 25 and 5.
		taskNumberAxis.setMax(yMaxValue);
		taskNumberAxis.setInterval(interval);
		Map<String,Object> axisTick = new HashMap<>();
		axisTick.put("interval",0);
		axisTick.put("show",false);
		taskNumberAxis.setPropValue("axisTick", axisTick);
		// Order matters: the axisLine set here is replaced below by the map with show false, which
		// hides the y axis line.
		setLineColor(taskNumberAxis,"#666666");

		//画面去掉y轴
		taskNumberAxis.setPropValue("axisLine", axisTick);
		customchart.bindData(null);
	}



	/**
	 * 设置hand图表xaxis
	 * @param customchart
	 * @return
	 */
	private Axis setHandlechartXaxisTick(Chart customchart) {
		// Seven categories in the same order as the bucket arrays: up to 3, 4-7, 8-10, 11-15,
		// 16-20 and 21-30 days, then over a month.
		Axis xaxis = customchart.createXAxis(null, AxisType.category);
		Map<String,Object> axisTick = new HashMap<>();
		axisTick.put("interval",0);
		axisTick.put("show",false);
		xaxis.setPropValue("axisTick", axisTick);

		List<String> xDimensions = new ArrayList<>();
		xDimensions.add(ResManager.loadKDString("3天以内", "TaskScheduleFormRpt_3","ssc-task-formplugin",new Object[0]));
		xDimensions.add(ResManager.loadKDString("4-7天", "TaskScheduleFormRpt_4","ssc-task-formplugin",new Object[0]));
		xDimensions.add(ResManager.loadKDString("8-10天", "TaskScheduleFormRpt_5","ssc-task-formplugin",new Object[0]));
		xDimensions.add(ResManager.loadKDString("11-15天", "TaskScheduleFormRpt_6","ssc-task-formplugin",new Object[0]));
		xDimensions.add(ResManager.loadKDString("16-20天", "TaskScheduleFormRpt_7","ssc-task-formplugin",new Object[0]));
		xDimensions.add(ResManager.loadKDString("21-30天", "TaskScheduleFormRpt_8","ssc-task-formplugin",new Object[0]));
		xDimensions.add(ResManager.loadKDString("1个月以上", "TaskScheduleFormRpt_9","ssc-task-formplugin",new Object[0]));
		xaxis.setCategorys(xDimensions);
		setLineColor(xaxis,"#666666");
		return xaxis;
	}

	/**
	 * Each count label opens the task list with its own pooltype and cached filter; refreshbtn
	 * recomputes the index data and reloads the page.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		// distributed passes only a type and a date marker, with no center or cached filter.
		if("distributed".equals(key)) {//今日已分派
			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("type", "1");
			paramMap.put("date", "isToday");
			this.openNewForm(paramMap);
		}else if("receivecomplete".equals(key)) {//今日已完成
			// Completed-task drill-downs need a center and also pass the current today/month flag
			// along with the cached filter.
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if (StringUtils.isEmpty(scidStr)) {
				return;
			}

			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("sources", "TaskBusinessManageIndexPlugin");
			paramMap.put("sscid", scidStr);
			paramMap.put("pooltype", "2");// 已完成
			paramMap.put("isToday", getPageCache().get(this.isTodayTask));
			paramMap.put("opr", "receivecomplete");
			paramMap.put("qfilter", getPageCache().get(RECEIVECOMPLETE_TASK_FILTER_TAG));
			this.openNewForm(paramMap);
		}else if("complete".equals(key)) {//今日已完成
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if (StringUtils.isEmpty(scidStr)) {
				return;
			}

			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("sources", "TaskBusinessManageIndexPlugin");
			paramMap.put("sscid", scidStr);
			paramMap.put("pooltype", "2");// 已完成
			paramMap.put("isToday", getPageCache().get(this.isTodayTask));
			paramMap.put("opr", "complete");
			paramMap.put("qfilter", getPageCache().get(COMPLETE_TASK_FILTER_TAG));
			this.openNewForm(paramMap);
		}else if("processing".equals(key)) {//处理中任务
			Map<String,Object> paramMap = new HashMap<>();
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if (StringUtils.isEmpty(scidStr)) {
				return;
			}
			paramMap.put("sources", "TaskBusinessManageIndexPlugin");
			paramMap.put("pooltype", "1");
			paramMap.put("sscid", scidStr);
			paramMap.put("qfilter", getPageCache().get(PROCESSING_TASK_FILTER_TAG));
			this.openNewForm(paramMap);
		}else if("tobeassigned".equals(key)) {//待分派任务
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if (StringUtils.isEmpty(scidStr)) {
				return;
			}

			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("sources", "TaskBusinessManageIndexPlugin");
			paramMap.put("sscid", scidStr);
			paramMap.put("pooltype", "0");
			paramMap.put("qfilter", getPageCache().get(TOBEASSIGNED_TASK_FILTER_TAG));
			this.openNewForm(paramMap);
		}else if("touploadimage".equals(key)) {//待上传影像
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if (StringUtils.isEmpty(scidStr)) {
				return;
			}

			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("sources", "TaskBusinessManageIndexPlugin");
			paramMap.put("sscid", scidStr);
			paramMap.put("qfilter", getPageCache().get(TOUPLOADIMAGE_TASK_FILTER_TAG));
			paramMap.put("pooltype", "3");
			this.openNewForm(paramMap);
		}else if("expire".equals(key)) {//处理中&超期
			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("sources", "TaskBusinessManageIndexPlugin");
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if (StringUtils.isEmpty(scidStr)) {
				return;
			}

			paramMap.put("sscid", scidStr);
			// expire 2 together with pooltype 1 asks the list for overdue processing tasks; the
			// cached expired filter itself carries the processing, center and sample-library
			// conditions.
			paramMap.put("expire", "2");
			paramMap.put("pooltype", "1");
			paramMap.put("qfilter", getPageCache().get(EXPIRED_TASK_FILTER_TAG));
			this.openNewForm(paramMap);
		}else if ("refreshbtn".equalsIgnoreCase(key)) {
			// 执行定时计算任务
			IndexDataAutoCalculateTask task = new IndexDataAutoCalculateTask();
			// Recomputes the precomputed index data synchronously before the page reads it again;
			// both arguments are null.
			task.execute(null,null);

			String sscId = (String) this.getModel().getValue(SHARECENTER);
			List<Long> curGroupIdList = getCurGroupIdList();

			// 切换 "今日" 页签
			Tab dateTab = this.getControl("tabap");
			String dateCurTab = dateTab.getCurrentTab();
			// The date tab goes back to today and the ranking tab to average efficiency, using
			// selectTab when the tab is already current and activeTab otherwise.
			if ("todaybtn".equals(dateCurTab)) {
				dateTab.selectTab("todaybtn");
			} else {
				dateTab.activeTab("todaybtn");
			}

			// 切换 "平均效率" 页签
			Tab taskDealTab = this.getControl("tabap1");
			String taskCurTab = taskDealTab.getCurrentTab();
			if ("avgbtn".equals(taskCurTab)) {
				taskDealTab.selectTab("avgbtn");
			} else {
				taskDealTab.activeTab("avgbtn");
			}

			// 待办任务
			setToDoTaskNew(Long.valueOf(sscId), curGroupIdList);

			// 初始化视图日期
			setInitialViewDate();

			// 超期已处理任务
			Date timeNode = (Date) this.getModel().getValue("timenode");
			// timeNode was just set by setInitialViewDate, so it is not null here.
			try {
				timeNode = DateUtil.getCurDateForm(timeNode, false);
			} catch (ParseException e) {
				throw new KDException(BosErrorCode.fulltextException, e);
			}
			updateHandleChart(timeNode);
		}
	}

	/**
	 * Only the multi-select group field gets extra parameters; other F7 fields pass through
	 * unchanged.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		//补充管理员的组权限选择
		String name = event.getProperty().getName();
		String sscId = (String) this.getModel().getValue(SHARECENTER);
		if (MUL_USERGROUP.equalsIgnoreCase(name)) {
			FormShowParameter showParameter = event.getFormShowParameter();
			boolean isSysAdminAndAllRight = Boolean.parseBoolean(getPageCache().get("isSysAdminAndAllRight"));
			// Passes groupOwnCtl true for non-admins, and the center id when one is selected.
			showParameter.getCustomParams().put("groupOwnCtl", !isSysAdminAndAllRight);
			if(StringUtils.isNotEmpty(sscId)){
				showParameter.getCustomParams().put("sscId", sscId);
			}
		}
	}

	/**
	 * 新打开页面
	 * @param paramMap
	 */
	private void openNewForm(Map<String, Object> paramMap) {
		// Chosen group ids are sent as a JSON array of strings under cusUserGroupIdList, e.g.
		// [101, 102] becomes ["101","102"]; with no choice the key is left out.
		List<Long> curGroupIdList = getCurGroupIdList();
		// cusUserGroupIdList 将 curUserGroupIdList 从 List<Long> 传递为 List<String>
		if (CollectionUtils.isNotEmpty(curGroupIdList)) {
			List<String> cusUserGroupIdList = new ArrayList<>(8);
			for (Long value : curGroupIdList) {
				String str = value.toString();
				if (StringUtils.isNotEmpty(str)) {
					cusUserGroupIdList.add(str);
				}
			}
			paramMap.put("cusUserGroupIdList", SerializationUtils.toJsonString(cusUserGroupIdList));
		}
		//获取当前应用id
		String appId = this.getView().getFormShowParameter().getAppId();
		// The app id comes from the app number on this form's show parameter or, when that is
		// empty, from the task list form number.
		String bizAppId;
		if(StringUtils.isNotEmpty(appId)){
			bizAppId = BizAppServiceHelp.getAppIdByAppNumber(appId);
		}else{
			bizAppId = BizAppServiceHelp.getAppIdByFormNum(DYNAMIC_TASK_ADMIN);
		}
		String permItem = this.getView().getFormShowParameter().getPermissionItemId();
		// Checks this form's permission item against the task list; without it a confirm box is
		// shown and nothing opens.
		boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()), bizAppId, DYNAMIC_TASK_ADMIN, permItem);
		if(!hasPerm){
			this.getView().showConfirm(ResManager.loadKDString("无“任务管理列表”查看权限。",
					"TaskBusinessManageIndexPlugin_20", "ssc-task-formplugin", new Object[0]), MessageBoxOptions.OK);
			return;
		}
		ListShowParameter parameEdit = new ListShowParameter();
		parameEdit.setFormId(DYNAMIC_TASK_ADMIN);
		parameEdit.setBillFormId("task_task");
		// Opens the list as a new main tab in the sub-main tab area, with every paramMap entry as
		// a custom parameter.
		parameEdit.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameEdit.getOpenStyle().setTargetKey("_submaintab_");
		parameEdit.setCaption(ResManager.loadKDString("任务管理", "TaskBusinessManageIndexPlugin_13", "ssc-task-formplugin", new Object[0]));
		parameEdit.setCustomParams(paramMap);
		parameEdit.setHasRight(true);
		this.getView().showForm(parameEdit);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first change in the set is read; a null new value, e.g. a cleared field, ends
		// the handler.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		if (newValue == null) {
			return;
		}
		//共享中心选择变化，重置查询
		if ("sharecenter".equals(propertyName)) {
			// Re-checks admin rights and reloads the group combo for the new center before the
			// data refresh.
			long orgId = NumberUtils.toLong(getCurrentOrgId(), -1);
			Long userId = getCurrentUserId();
			setGroup(orgId, userId);
			// The groups chosen belong to the previous center.
			this.getModel().setValue(MUL_USERGROUP, null);
			refreshUserGroupData((String) newValue);
		//超期已处理，时间选择，重置图表
		}else if("timenode".equals(propertyName)){
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if(StringUtils.isEmpty(scidStr)){
				return;
			}
			Date timenode = (Date) this.getModel().getValue("timenode");
			//未填入日期时不处理
			if(null == timenode){
				return;
			}
			try {
				// The chart uses the end of the chosen day; a parse failure falls back to the
				// current instant.
				timenode = DateUtil.getCurDateForm(timenode,false);
			} catch (ParseException e1) {
				timenode = new Date();
				log.error("",e1);
			}
			updateHandleChart(timenode);
			this.getView().updateView("handlechart");
		//人均处理效率，变化开始日期
		}else if ("daterangenum_startdate".equals(propertyName)) {
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if(StringUtils.isEmpty(scidStr)){
				return;
			}
			Date startDate = (Date) newValue;
			Date endDate = (Date) this.getModel().getValue("daterangenum_enddate");
			// A missing end date or a start after the end leaves the grid unchanged; the end-date
			// branch below applies the same rule.
			if(endDate == null || startDate.compareTo(endDate) > 0){
				return;
			}
			try {
				startDate = DateUtil.getCurDateForm(startDate,true);
				endDate = DateUtil.getCurDateForm(endDate,false);
			} catch (Exception ex) {
				throw new KDException(ex, BosErrorCode.systemError);
			}
			setTaskHandlepropertyChanged(startDate,endDate);
		}else if ("daterangenum_enddate".equals(propertyName)) {
			//人均处理效率，变化结束日期
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if(StringUtils.isEmpty(scidStr)){
				return;
			}
			Date startDate = (Date) this.getModel().getValue("daterangenum_startdate"); 
			Date endDate = (Date) newValue;
			if(startDate == null || startDate.compareTo(endDate) > 0){
				return;
			}
			try {
				startDate = DateUtil.getCurDateForm(startDate,true);
				endDate = DateUtil.getCurDateForm(endDate,false);
			} catch (Exception ex) {
				throw new KDException(ex, BosErrorCode.systemError);
			}
			setTaskHandlepropertyChanged(startDate,endDate);
		}else if("mulusergroup".equals(propertyName)){
			// A changed group selection reloads every part of the page for the current center with
			// the new group ids.
			String sscStr = getCurrentOrgId();
			refreshUserGroupData(sscStr);
		}
		return;
		
	}
	
	/**
	 * 根据开始结束日期查询数据
	 * @param startDate
	 * @param endDate
	 */
	private void setTaskHandlepropertyChanged(Date startDate,Date endDate) {
		// Shows the grid for the cached mode, hides the other, and fills the shown one for the
		// given range.
		boolean isAvgEfficient = Boolean.parseBoolean(getPageCache().get(this.isAvgEfficiency));
		String scidStr = (String) this.getModel().getValue("sharecenter");
		if(StringUtils.isEmpty(scidStr)){
			return;
		}
		Long scid = Long.valueOf(scidStr);
		List<Long> curGroupIdList = getCurGroupIdList();
		if(isAvgEfficient) {
			getView().setVisible(false, new String[]{"handleentity"});
			getView().setVisible(true, new String[]{"taskentity"});
			//查询人均效率
			setTaskEntryEfficiency(startDate,endDate,scid,curGroupIdList);
		}else {
			//查询任务数和处理量
			getView().setVisible(true, new String[]{"handleentity"});
			getView().setVisible(false, new String[]{"taskentity"});
			setTaskEntryCount(startDate,endDate,scid,curGroupIdList);
		}
	}
	
	private void setLineColor(Axis axix,String color) {
		// Builds {lineStyle: {color}} and sets it as the axis line property.
		Map<String,Object> axisLineMap = new HashMap<>();
        Map<String,Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color",color);
        axisLineMap.put("lineStyle",lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
	}
	
	/**
	 * Each progress event reloads all dashboard data for the selected center, after the first load
	 * has finished.
	 */
	@Override
	public void onProgress(ProgressEvent event) {
		//首次加载完成后才刷新数据
		if(!"true".equals(getPageCache().get(AFTERCREATENEWDATA_TAG))) {
			return;
		}
		//进度值
		int value = 12;
		//获取当前登陆用户id
		long userid = RequestContext.get().getCurrUserId();
		String scidStr = (String) this.getModel().getValue("sharecenter");
		// Needs a logged-in user and a selected center; the progress value is set to 12 either
		// way.
		if(userid > 0 && !StringUtils.isEmpty(scidStr)){
			//赋值基础数据
			refreshUserGroupData(scidStr);
		}
		event.setProgress(value);
	}

	/**
	 * Handles both tab strips: todaybtn and thismonthbtn switch the summary counts and labels, and
	 * avgbtn and handletotalbtn switch the ranking grid over the chosen date range.
	 */
	@Override
	public void tabSelected(TabSelectEvent event) {
		List<Long> curGroupIdList = getCurGroupIdList();
		if("todaybtn".equals(event.getTabKey())) {
			//切换为查看今日数据
			getPageCache().put(this.isTodayTask, "true");
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if(StringUtils.isEmpty(scidStr)){
				return;
			}
			Long scid = Long.valueOf(String.valueOf(scidStr));
			Map<String,Date> dateMap = getTodayandThismonthDate();
			setTodayOrMonthTaskNew(dateMap.get("startDate"),dateMap.get("endDate"), scid, curGroupIdList);

			// Day labels are shown and month labels hidden; the month branch below does the
			// reverse.
			getView().setVisible(true, new String[]{"pauselabel_d", "expirelabel_d","rescanlabel_d"});
			getView().setVisible(false, new String[]{"pauselabel_m", "expirelabel_m","rescanlabel_m"});

			Label expirelabel = this.getControl("expirelabel_d");
			expirelabel.setText(ResManager.loadKDString("今日完成",
					"TaskBusinessManageIndexPlugin_14", "ssc-task-formplugin", new Object[0]));

			Label rescanlabel = this.getControl("rescanlabel_d");
			rescanlabel.setText(ResManager.loadKDString("今日累计完成",
					"TaskBusinessManageIndexPlugin_15", "ssc-task-formplugin", new Object[0]));
		}else if("thismonthbtn".equals(event.getTabKey())) {
			//切换为查看本月数据
			getPageCache().put(this.isTodayTask, "false");
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if(StringUtils.isEmpty(scidStr)){
				return;
			}
			Long scid = Long.valueOf(scidStr);
			Map<String,Date> dateMap = getTodayandThismonthDate();
			setTodayOrMonthTaskNew(dateMap.get("startDate"),dateMap.get("endDate"), scid, curGroupIdList);

			getView().setVisible(false, new String[]{"pauselabel_d", "expirelabel_d","rescanlabel_d"});
			getView().setVisible(true, new String[]{"pauselabel_m", "expirelabel_m","rescanlabel_m"});

			Label expirelabel = this.getControl("expirelabel_m");
			expirelabel.setText(ResManager.loadKDString("本月完成",
					"TaskBusinessManageIndexPlugin_16", "ssc-task-formplugin", new Object[0]));

			Label rescanlabel = this.getControl("rescanlabel_m");
			rescanlabel.setText(ResManager.loadKDString("本月累计完成",
					"TaskBusinessManageIndexPlugin_17", "ssc-task-formplugin", new Object[0]));
		}else if("avgbtn".equals(event.getTabKey())) {
			//切换为查看人均效率
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if(StringUtils.isEmpty(scidStr)){
				return;
			}
			// Unlike the today and month tabs, the ranking flag is written only once a center is
			// present.
			getPageCache().put(this.isAvgEfficiency, "true");
			getView().setVisible(false, new String[]{"handleentity"});
			getView().setVisible(true, new String[]{"taskentity"});
			Long scid = Long.valueOf(scidStr);
			Date startDate = (Date) this.getModel().getValue("daterangenum_startdate");
			Date endDate = (Date) this.getModel().getValue("daterangenum_enddate");
			if(startDate == null || endDate == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择日期范围。",
						"TaskBusinessManageIndexPlugin_18", "ssc-task-formplugin", new Object[0]));
				return;
			}
			try {
				// A parse failure is only logged, and the unformatted dates are used for the
				// query.
				startDate = DateUtil.getCurDateForm(startDate,true);
				endDate = DateUtil.getCurDateForm(endDate,false);
			} catch (ParseException e) {
				log.error("DataParse error:" + e.getMessage(),e);
			}
			setTaskEntryEfficiency(startDate,endDate,scid,curGroupIdList);
		}else if("handletotalbtn".equals(event.getTabKey())) {
			//切换为查看任务总量,勾选后直接查询按照选择的日期范围和服务中心查询
			String scidStr = (String) this.getModel().getValue("sharecenter");
			if(StringUtils.isEmpty(scidStr)){
				return;
			}
			getPageCache().put(this.isAvgEfficiency, "false");
			// 中途改变控件的样式及值会导致该控件只能显示创建时的样式
			ContainerAp<Container> conap = new ContainerAp();
			conap.setKey("handleentity");
			conap.setVisible("new");
			this.getView().updateControlMetadata("handleentity", conap.createControl());
			getView().setVisible(true, new String[]{"handleentity"});
			getView().setVisible(false, new String[]{"taskentity"});
			Long scid = Long.valueOf(scidStr);
			Date startDate = (Date) this.getModel().getValue("daterangenum_startdate");
			Date endDate = (Date) this.getModel().getValue("daterangenum_enddate");
			if(startDate == null || endDate == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择日期范围。",
						"TaskBusinessManageIndexPlugin_18", "ssc-task-formplugin", new Object[0]));
				return;
			}
			try {
				startDate = DateUtil.getCurDateForm(startDate,true);
				endDate = DateUtil.getCurDateForm(endDate,false);
			} catch (ParseException e) {
				log.error("DataParse error:" + e.getMessage(),e);
			}
			setTaskEntryCount(startDate,endDate,scid,curGroupIdList);
		}
	}
	
	/**
	 * 待办任务查询参数缓存
	 * @param sscid
	 */
	private void setToDOTaskFilterCache(Long sscid) {
		//查询字段
		QFilter shareCenterFilter = new QFilter("sscid.id","=",sscid);
		// Each cached entry is a serialized filter of center, not in the sample library, and a
		// pooltype: 1 for the processing and expire labels, 0 for tobeassigned, 3 for
		// touploadimage. The expired chain is built on copy() so processingFilter is still
		// unchained when the processing chain reuses it.
		QFilter processingFilter = new QFilter("pooltype","=","1");
		QFilter todoFilter = new QFilter("pooltype","=","0");
		QFilter touploadimageFilter = new QFilter("pooltype","=","3");
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
				TaskFilterEnum.NOTQUACHECKTASK);

		//超期处理任务
		getPageCache().put(EXPIRED_TASK_FILTER_TAG, processingFilter.copy().and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
		//处理中任务
		getPageCache().put(PROCESSING_TASK_FILTER_TAG, processingFilter.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
		//待分派任务
		getPageCache().put(TOBEASSIGNED_TASK_FILTER_TAG, todoFilter.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
		//待上传影像任务
		getPageCache().put(TOUPLOADIMAGE_TASK_FILTER_TAG, touploadimageFilter.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
	}
	
	/**
	 * 进任务管理列表缓存查询参数
	 * @param startDate
	 * @param endDate
	 * @param sscid
	 */
	private void setTodayOrMonthFilterCache(Date startDate,Date endDate,Long sscid,List<Long> curGroupIdList) {
		// 1、今日已分派/本月已分派
		//查询字段
		QFilter shareCenterFilter = new QFilter("sscid.id","=",sscid);
		// Both ranges are inclusive at both ends. The receivecomplete filter needs receivetime and
		// completetime inside the range, e.g. in month mode a task both received and completed
		// this month; the complete filter needs only completetime.
		QFilter receivetimeFilter = QFilter.of("receivetime >= ? and receivetime <= ?", new Object[]{startDate,endDate});
		QFilter notQuaCheckTask = new QFilter("qualitysamplelibrary", "=",
				TaskFilterEnum.NOTQUACHECKTASK);
		// 2、今日已完成/本月已完成的
		//查询字段 completetime
		QFilter completetimeFilter = QFilter.of("completetime >= ? and completetime <= ?",new Object[] {startDate,endDate});

		// With a chosen group list without -1 both cached filters add the group condition;
		// otherwise no group condition is added.
		if (CollectionUtils.isNotEmpty(curGroupIdList) && !curGroupIdList.contains(-1L)) {
			QFilter groupFilter = new QFilter("usergroup.id", "in", curGroupIdList);
			//跳转缓存
			// 1、今日已分派/本月已分派
			getPageCache().put(RECEIVECOMPLETE_TASK_FILTER_TAG, receivetimeFilter
					.and(completetimeFilter).and(shareCenterFilter).and(notQuaCheckTask).and(groupFilter)
					.toSerializedString());
			// 2、今日已完成/本月已完成
			getPageCache().put(COMPLETE_TASK_FILTER_TAG, completetimeFilter
					.and(shareCenterFilter).and(notQuaCheckTask).and(groupFilter).toSerializedString());
		}else{
			//跳转缓存
			// 1、今日已分派/本月已分派
			getPageCache().put(RECEIVECOMPLETE_TASK_FILTER_TAG, receivetimeFilter
				.and(completetimeFilter).and(shareCenterFilter).and(notQuaCheckTask)
				.toSerializedString());
			// 2、今日已完成/本月已完成
			getPageCache().put(COMPLETE_TASK_FILTER_TAG, completetimeFilter
				.and(shareCenterFilter).and(notQuaCheckTask).toSerializedString());
		}
	}

	/**
	 * 获取当前页面选择的共享中心id
	 * @return
	 */
	String getCurrentOrgId(){
		// A null center yields the text "null", not an empty string; afterCreateNewData relies on
		// toLong turning that into -1.
		return this.getModel().getValue(SHARECENTER)+"";
	}

	/**
	 * 获取当前组
	 * @return
	 */
	String getCurrentGroup(){
		// Like getCurrentOrgId, a null value yields the text "null".
		return this.getModel().getValue(USERGROUP)+"";
	}

	/**
	 * 获取当前选中组的idList，可能是【-1】，【组1，组2,.....】
	 */
	private List<Long> getCurGroupIdList() {
		// Reads fbasedataid.id from each row of the multi-select value; a null or empty value
		// gives an empty list, which the filters treat as no group choice.
		List<Long> curUserGroupIdList = new ArrayList<>(); // list=[],当前组idlist
		MulBasedataDynamicObjectCollection curUserGroupDOs = (MulBasedataDynamicObjectCollection) this.getModel().getValue(MUL_USERGROUP);
		if (CollectionUtils.isNotEmpty(curUserGroupDOs)) {
			for (DynamicObject userGroupDo : curUserGroupDOs) {
				Long baseDataId = (Long) userGroupDo.get("fbasedataid.id");
				curUserGroupIdList.add(baseDataId);
			}
		}
		return curUserGroupIdList;
	}

    /**
     * 获取当前用户id
     * @return
     */
	Long getCurrentUserId() {
		// Parses the request's user id text, so a non-numeric id throws NumberFormatException.
		return Long.parseLong(RequestContext.get().getUserId());
	}

	/**
	 * 设置管理员角色缓存
	 * @param key
	 * @param result
	 */
	void putIsAdminCache(String key,boolean result) {
		// Stores the flag under the given key as "true" or "false", the form that
		// Boolean.parseBoolean reads back.
		getPageCache().put(key, String.valueOf(result));
	}

	/**
	 * 获取当前用户权限中心，如果没有任何权限中心，则禁止打开该表单
	 * @param e
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Opening is cancelled with a message when the user has no permitted center for this form
		// in this app, so the load steps never run.
		List<Long> allPermSSC = SscUtil.getAllPermSSC(RequestContext.get().getCurrUserId(),
				"task_businessmanageindex", e.getFormShowParameter().getAppId());
		if (allPermSSC.size() == 0) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("无当前菜单权限。","TaskBusinessManageIndexPlugin_23",
					"ssc-task-formplugin", new Object[0]));
		}
	}
}
