/*
 * Backs an edit form for a distribution rule that holds three entries: bill types with filter
 * rules (entryentity), user groups (entryentity1) and the orgs of the selected user group
 * (entryentity2). The user groups and their orgs are kept in the page cache as a JSON list in two
 * copies: FINAL_INFO_CACHE has every group, and CURR_SHOW_INFO_CACHE has the subset the current
 * search shows. afterBindData fills both copies from the model. Dialogs, F7 picks, searches and
 * row deletes then change the cache and rebuild entryentity1 from it, and Save writes every cached
 * group back into entryentity1 before the data is saved. The import hooks load task types and bill
 * types by number once, then check each imported row against them.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.cache.SscDistributeCache;
import kd.ssc.task.business.helper.OrgRelationQueryHelper;
import kd.ssc.task.business.task.DisRuleFormHelper;
import kd.ssc.task.business.task.OrgF7ViewShowHelper;
import kd.ssc.task.common.DisRuleDataSyncHelper;
import kd.ssc.task.formplugin.imports.TaskImportHelper;
import kd.ssc.utils.ObjectUtils;

/**
 * One instance handles its own control events: clicks, row clicks on the card entries, F7 opening
 * on tasktype and billtype, and Enter in the search box. All of them are wired in
 * registerListener.
 */
public class DisRuleFormPlugin extends AbstractListPlugin
        implements ClickListener, RowClickEventListener, BeforeF7SelectListener, SearchEnterListener {

    /**
     * Card entry of user groups. While the form is open its rows carry only usergroup and remark;
     * orgrange is written into it at Save, from FINAL_INFO_CACHE.
     */
    private static final String ENTRYENTITY1 = "entryentity1";
    /**
     * Card entry listing the orgs of the user group selected in entryentity1. It has only the
     * orgname column and is rebuilt from the cache whenever a group row is clicked.
     */
    private static final String ENTRYENTITY2 = "entryentity2";
    /**
     * Page-cache key of the full JSON list of groups. Each group is a map with seq, userGroupId,
     * userGroupName, remark and orgList, and each org is a map of orgId and orgName. Save rebuilds
     * entryentity1 from this list.
     */
    private static final String FINAL_INFO_CACHE = "truthInfoCache";
    /**
     * Page-cache key of the groups that match the current search, in the same shape. Row clicks
     * read org ids from this copy, so the org card follows the filtered view.
     */
    private static final String CURR_SHOW_INFO_CACHE = "currShowInfoCache";
    /**
     * Page-cache key of the user group id opened for editing in task_dis_org_user_input. When it
     * is absent, the dialog result is handled as a new group.
     */
    private static final String CURR_MODIFY_GROUP = "currModifyGroup";
    /**
     * Passes the id of the org whose row is being removed from beforeDoOperation to
     * afterDoOperation of deleteentry2.
     */
    private static final String SINGLE_REMOVE_ORG = "singleRemoveOrg";
    /**
     * Passes the id of the user group in the row being deleted from beforeDeleteRow to
     * afterDeleteRow, because the row is gone once the second handler runs.
     */
    private static final String SINGLE_REMOVE_USER_GROUP = "singleRemoveUserGroup";
    /**
     * Task types keyed by number. initImportData fills the map for the import, and
     * beforeImportData reads it once per row; it stays null outside an import.
     */
    Map<String, DynamicObject> number2TaskTypeMap;
    /**
     * Bill types (task_taskbill) keyed by number, filled and read the same way as
     * number2TaskTypeMap.
     */
    Map<String, DynamicObject> number2BillTypeMap;

    /**
     * Routes editusericon, usergroupaddicon, closetip and the filterrule button to click, row
     * clicks on entryentity and entryentity1 to entryRowClick, F7 opening on tasktype and billtype
     * to beforeF7Select, and Enter in searchap to search.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("editusericon","usergroupaddicon","closetip");
        AbstractGrid grid = this.getView().getControl("entryentity");
        AbstractGrid grid1 = this.getView().getControl(ENTRYENTITY1);
        grid.addRowClickListener(this);
        grid1.addRowClickListener(this);
        BasedataEdit tasktype = this.getControl("tasktype");
        tasktype.addBeforeF7SelectListener(this);
        BasedataEdit billtype = this.getControl("billtype");
        billtype.addBeforeF7SelectListener(this);
        TextEdit priEdit = this.getControl("filterrule");
        priEdit.addButtonClickListener(this);

        Search searchAp = this.getControl("searchap");
        searchAp.addEnterListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only two operations are intercepted: deleteentry2, which removes one org from the
        // selected group, and Save, which turns the cached groups back into entry rows.
        if (e.getSource() instanceof DeleteEntry) {
            String operateKey = ((DeleteEntry) e.getSource()).getOperateKey();
            if ("deleteentry2".equals(operateKey)) {
                // 用户组只剩一个组织时，不允许移除
                String finalInfo = getPageCache().get(FINAL_INFO_CACHE);
                // With no cache there is no group to check, and no org id is recorded, so
                // afterDoOperation then leaves both caches unchanged.
                if (StringUtils.isNotEmpty(finalInfo)) {
                    int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
                    DynamicObject userGroupInfo = getModel().getEntryRowEntity(ENTRYENTITY1, rowIndex);
                    long userGroupId = userGroupInfo.getLong("usergroup.id");

                    // Ids are compared by parsing their text form, so the match works whatever
                    // numeric type the JSON parser returns for userGroupId.
                    List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(finalInfo, List.class);

                    Optional<Map<String, Object>> optional = groupInfoList.stream()
                            .filter(group -> userGroupId == Long.parseLong(group.get("userGroupId").toString()))
                            .findFirst();

                    if (optional.isPresent()) {
                        List<Map<String, Object>> orgList = (List) (optional.get()).get("orgList");

                        // A group must keep at least one org. When orgList has exactly one entry
                        // the removal is cancelled with a tip; with two or more it goes ahead.
                        if (orgList != null && orgList.size() == 1) {
                            getView().showTipNotification(
                                    ResManager.loadKDString("组织范围不允许为空。",
                                            "DisRuleFormPlugin_0", "ssc-task-formplugin"));
                            e.setCancel(true);
                        }
                    }
                    // 组织
                    int subRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY2);
                    // The id of the org in the current entryentity2 row is recorded, so
                    // afterDoOperation can remove it from both caches once the row is deleted.
                    DynamicObject org = (DynamicObject) getModel().getValue("orgname", subRowIndex);
                    long orgId = org.getLong("id");
                    getPageCache().put(SINGLE_REMOVE_ORG, String.valueOf(orgId));
                }
            }
        } else if (e.getSource() instanceof Save) {
            // 构建实体行
            String finalInfo = getPageCache().get(FINAL_INFO_CACHE);
            // entryentity1 may show only the groups that match a search, so Save clears it and
            // rewrites every group from FINAL_INFO_CACHE; filtered-out groups are therefore still
            // saved.
            if (StringUtils.isNotEmpty(finalInfo)) {
                List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(finalInfo, List.class);
                // Rows are recreated in stored seq order. For example, groups with seq 3, 1 and 2
                // come back as rows 0, 1 and 2 in the order 1, 2, 3.
                groupInfoList = groupInfoList.stream()
                        .sorted(Comparator.comparingInt(o -> (int) o.get("seq")))
                        .collect(Collectors.toList());

                // The old rows are deleted before batchCreateNewEntryRow, so entryIndex counts
                // from 0 and lines up with the sorted list.
                getModel().deleteEntryData(ENTRYENTITY1);
                getModel().batchCreateNewEntryRow(ENTRYENTITY1, groupInfoList.size());
                int entryIndex = 0;
                for (Map<String, Object> groupInfo : groupInfoList) {
                    // 用户组
                    getModel().setValue("usergroup",
                            Long.parseLong(groupInfo.get("userGroupId").toString()), entryIndex);
                    // 备注
                    getModel().setValue("remark", groupInfo.get("remark"), entryIndex);
                    // 组织范围
                    List<Long> orgIdList = ((List<Map<String, Object>>) groupInfo.get("orgList"))
                            .stream()
                            .map(org -> Long.parseLong((org).get("orgId").toString()))
                            .collect(Collectors.toList());
                    // orgrange is given a map from each org id to its queried bos_org row. An
                    // empty orgList gives an empty map.
                    Map<Long, DynamicObject> orgIdDynMap = this.buildMultiBaseDataValueMap(orgIdList);
                    getModel().setValue("orgrange", orgIdDynMap, entryIndex);

                    entryIndex++;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The operation key selects the follow-up work; keys not listed below are ignored.
        switch (e.getOperateKey()) {
            case "save":
                // Once a save has run, the search box is cleared and entryentity1 is rebuilt from
                // the full cache, because rebuilding also empties the org card. The first group is
                // then selected if there is one.
                if (e.getOperationResult() != null) {
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
                    this.filterAndBuildEntry(Collections.emptyList());

                    if (getModel().getEntryEntity(ENTRYENTITY1).size() > 0) {
                        AbstractGrid grid1 = this.getView().getControl(ENTRYENTITY1);
                        grid1.selectRows(0);
                    }

                    boolean isSuccess = e.getOperationResult().isSuccess();
                    // Data sync through DisRuleDataSyncHelper runs only when the save succeeded,
                    // and it uses the form's current data entity.
                    if (isSuccess) {
                        DynamicObject disRuleObj = this.getModel().getDataEntity();
                        DisRuleDataSyncHelper dataSyncHelper = new DisRuleDataSyncHelper();
                        dataSyncHelper.keepDataSync(disRuleObj);
                    }
                }
                break;
            // The add-group operation opens the dialog after it succeeds. The dialog's close
            // callback uses the same key, and closedCallBack sends that key to
            // handleDisUserOrgAdd.
            case "dis_user_org_add":
                if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                    this.openAddOrgView();
                }
                break;
            case "deleteentry2":
                // 删除单个组织内行后，同时删除缓存中对应组织
                String singleRemoveOrg = getPageCache().get(SINGLE_REMOVE_ORG);
                // The recorded id is removed before it is used, so an id from an earlier delete
                // can never be applied to a later one.
                getPageCache().remove(SINGLE_REMOVE_ORG);
                if (StringUtils.isNotEmpty(singleRemoveOrg)) {
                    long removedOrgId = Long.parseLong(singleRemoveOrg);
                    // 更新缓存
                    String finalInfoCache = getPageCache().get(FINAL_INFO_CACHE);
                    if (StringUtils.isNotEmpty(finalInfoCache)) {
                        List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(finalInfoCache,
                                List.class);
                        // The org is removed from both copies so that neither Save nor the shown
                        // view brings it back. Each update finds its group through the current
                        // entryentity1 row.
                        this.updateCacheEntryByRemoveOrg(FINAL_INFO_CACHE, groupInfoList, removedOrgId);
                    }

                    String currShowInfoCache = getPageCache().get(CURR_SHOW_INFO_CACHE);
                    if (StringUtils.isNotEmpty(currShowInfoCache)) {
                        List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(currShowInfoCache,
                                List.class);
                        this.updateCacheEntryByRemoveOrg(CURR_SHOW_INFO_CACHE, groupInfoList, removedOrgId);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 变化的属性名称
        String changeProperty = e.getProperty().getName();
        // Only the first entry of the change set is read, with its new value and row index.
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        if (changeProperty.equals("filterrule")) {
            Object newFilterRule = changeData.getNewValue();
            int changeIndex = changeData.getRowIndex();
            // When the rule text is cleared, both JSON tag fields are reset to an empty filter row
            // list, so the next getBillFilter opens the dialog with no conditions.
            if (StringUtils.isBlank(newFilterRule + "")) {
                model.setValue("filterrule", "", changeIndex);
                model.setValue("filterrulejson_tag", "{\"filterRow\":[],\"forList\":false}", changeIndex);
                model.setValue("applycreditleveljoson_tag", "{\"filterRow\":[],\"forList\":false}", changeIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In EDIT status number and ssccenter are locked. In ADDNEW status number is enabled.
        // Other statuses leave both fields as they were.
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        if (opStatus.equals(OperationStatus.EDIT)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"number", "ssccenter"});
        } else if (OperationStatus.ADDNEW.equals(opStatus)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"number"});
        }

        // With no user groups nothing is cached, so the later readers find an empty cache and
        // return empty results or do nothing.
        if (((DynamicObjectCollection) this.getModel().getValue(ENTRYENTITY1)).isEmpty()) {
            return;
        }

        // 显示单据时，缓存用户组对应组织范围
        this.cacheUserGroupAndOrgRange();
        // 默认选中第一行
        CardEntry userGroupEntry = this.getControl(ENTRYENTITY1);
        userGroupEntry.selectRows(0);
    }

    /**
     * 缓存用户组及其对应组织范围
     */
    private void cacheUserGroupAndOrgRange() {
        // Builds the two page-cache copies from the bound entryentity1 rows. Both copies start
        // identical, and they differ only after a search.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
        if (entryEntity.isEmpty()) {
            return;
        }
        // 所有组织
        Set<Long> orgSet = entryEntity.stream()
                .flatMapToLong(entry -> entry.getDynamicObjectCollection("orgrange")
                        .stream().mapToLong(org -> org.getLong("fbasedataid.id")))
                .boxed()
                .collect(Collectors.toSet());
        // Org ids from all rows are collected into one set first, so names come from a single
        // bos_org query and an org shared by several groups is looked up only once.
        Map<Long, String> orgIdNameMap = this.getOrgIdNameMap(orgSet);

        // 用户组信息：序号、用户组、备注及组织列表
        List<Map<String, Object>> groupOrgInfo = new ArrayList<>(entryEntity.size());
        // One map is built per row, with seq, userGroupId, userGroupName, remark and orgList. The
        // cache readers in this class depend on exactly these keys.
        for (DynamicObject entry : entryEntity) {
            Map<String, Object> groupInfo = new HashMap<>(8);
            groupInfo.put("seq", entry.getInt("seq"));
            groupInfo.put("userGroupId", entry.getLong("usergroup.id"));
            groupInfo.put("userGroupName", entry.getString("usergroup.name"));
            groupInfo.put("remark", entry.getString("remark"));
            DynamicObjectCollection orgRangeList = entry.getDynamicObjectCollection("orgrange");
            List<Map<String, Object>> orgList = new ArrayList<>();
            for (DynamicObject org : orgRangeList) {
                Map<String, Object> orgInfo = new HashMap<>(2);
                Long orgId = org.getLong("fbasedataid.id");
                orgInfo.put("orgId", orgId);
                // An org id that is missing from bos_org is stored with a null orgName.
                orgInfo.put("orgName", orgIdNameMap.get(orgId));
                orgList.add(orgInfo);
            }
            groupInfo.put("orgList", orgList);
            groupOrgInfo.add(groupInfo);
        }
        // 缓存
        this.getPageCache().put(FINAL_INFO_CACHE, SerializationUtils.toJsonString(groupOrgInfo));
        // 缓存一份，用于显示
        this.getPageCache().put(CURR_SHOW_INFO_CACHE, SerializationUtils.toJsonString(groupOrgInfo));
    }

    /**
     * 从当前用户组的缓存中移除组织
     *
     * @param cacheKey      缓存key
     * @param groupInfoList 缓存内容
     * @param removedOrgId  删除的组织id
     */
    private void updateCacheEntryByRemoveOrg(String cacheKey, List<Map<String, Object>> groupInfoList,
                                             long removedOrgId) {
        // The group to change is taken from the current entryentity1 row, not from a parameter, so
        // that row must still be the group whose org row was deleted.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
        DynamicObject userGroupInfo = getModel().getEntryRowEntity(ENTRYENTITY1, rowIndex);
        long userGroupId = userGroupInfo.getLong("usergroup.id");
        Optional<Map<String, Object>> optional = groupInfoList.stream().filter(group -> {
                    return userGroupId == Long.parseLong(group.get("userGroupId").toString());
                })
                .findFirst();

        if (optional.isPresent()) {
            Map<String, Object> group = optional.get();
            List<Map<String, Object>> orgList = (List) group.get("orgList");
            Iterator<Map<String, Object>> iterator = orgList.iterator();
            // Only the first org with the removed id is dropped. The cache is written back only
            // when the group is found, and it is left as it was otherwise.
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                long orgId = Long.parseLong(next.get("orgId").toString());
                if (orgId == removedOrgId) {
                    iterator.remove();
                    break;
                }
            }
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(groupInfoList));
            return;
        }
    }

    /**
     * Writes the list without the group groupId under cacheKey. The parameter is reassigned to a
     * new list, so the caller's list object is not changed.
     */
    private void updateCacheByRemoveGroup(String cacheKey, long groupId, List<Map<String, Object>> groupInfoList) {
        groupInfoList = groupInfoList.stream()
                .filter(group -> groupId != Long.parseLong(group.get("userGroupId").toString()))
                .collect(Collectors.toList());
        this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(groupInfoList));
    }

    /**
     * Merges the given orgs and remark into the group in FINAL_INFO_CACHE through
     * DisRuleFormHelper.updateGroupInfoByAddOrg. CURR_SHOW_INFO_CACHE is rebuilt later by the
     * clearFilterAndRefresh that callers run next.
     */
    private void updateCacheByAddOrg(long userGroupId, String remark, Map<Long, String> orgIdNameMap) {
        String cacheInfo = this.getPageCache().get(FINAL_INFO_CACHE);
        String newCacheInfo = DisRuleFormHelper.updateGroupInfoByAddOrg(cacheInfo, userGroupId, remark, orgIdNameMap);
        this.getPageCache().put(FINAL_INFO_CACHE, newCacheInfo);
    }

    /**
     * Returns a map from org id to name for the ids found in bos_org; ids that are not found have
     * no key. handleDisUserOrgAdd, handleOrgRangeSelected and cacheUserGroupAndOrgRange use it to
     * store orgName in the cache.
     */
    private Map<Long, String> getOrgIdNameMap(Collection<Long> orgIdList) {
        DynamicObjectCollection orgCollection = QueryServiceHelper.query("bos_org",
                "id,number,name",
                new QFilter[]{new QFilter("id", "in", orgIdList)});
        return orgCollection
                .stream()
                .collect(Collectors.toMap(org -> org.getLong("id"), org -> org.getString("name")));
    }

    /**
     * Adds or replaces a group in FINAL_INFO_CACHE through DisRuleFormHelper.updateGroupInfoByAll.
     * updateGroupInfoCache calls it with oldUserGroupId 0 for a new group, and with a different
     * old id when the dialog swapped the group.
     */
    private void updateCacheByGroupAndOrg(long oldUserGroupId, long newUserGroupId, String newUserGroupName,
                                          String remark, Map<Long, String> orgIdNameMap) {
        String cacheInfo = this.getPageCache().get(FINAL_INFO_CACHE);
        String newCacheInfo = DisRuleFormHelper.updateGroupInfoByAll(cacheInfo, oldUserGroupId, newUserGroupId,
                newUserGroupName, remark, orgIdNameMap);
        this.getPageCache().put(FINAL_INFO_CACHE, newCacheInfo);
    }

    /**
     * 查询分录，此处只是查询缓存数据，最终仍是会显示在表体里面
     *
     * @param searchFields 所有查询内容
     * @return 是否查询到数据
     */
    private boolean filterAndBuildEntry(List<Map<String, Object>> searchFields) {
        // 从最终缓存中查询
        String truthInfo = getPageCache().get(FINAL_INFO_CACHE);
        // With no cache there is nothing to show. The method returns false, so callers do not
        // select a row.
        if (StringUtils.isEmpty(truthInfo)) {
            return false;
        }
        // 最终的用户组、组织信息
        List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(truthInfo, List.class);

        // An empty or null condition list takes this branch: the shown copy becomes a full copy of
        // FINAL_INFO_CACHE and every group is listed.
        if (CollectionUtils.isEmpty(searchFields)) {
            // 存放当前显示的数据集
            this.getPageCache().put(CURR_SHOW_INFO_CACHE, SerializationUtils.toJsonString(groupInfoList));
            // 构建分录显示，用于后续显示
            rebuildGroupEntry(groupInfoList);
            return true;
        }

        // 根据查询条件，筛选当前显示的内容
        DisRuleFormHelper.filterGroupInfoBySearch(searchFields, groupInfoList);

        // The return value of filterGroupInfoBySearch is not used, so the list passed to it is
        // what gets cached as the shown copy and rebuilt into the entry.
        this.getPageCache().put(CURR_SHOW_INFO_CACHE, SerializationUtils.toJsonString(groupInfoList));
        // 构建分录显示，用于后续显示
        return rebuildGroupEntry(groupInfoList);
    }

    /**
     * 显示用户组分录（不包括对应组织），根据传入的用户组信息构造内容
     */
    private boolean rebuildGroupEntry(List<Map<String, Object>> currShowInfo) {
        // Both entries are cleared first, so the org card stays empty until a group row is
        // clicked. This happens even when the result is empty and false is returned.
        this.getModel().deleteEntryData(ENTRYENTITY1);
        this.getModel().deleteEntryData(ENTRYENTITY2);
        // 没有查询到用户组，这里仅删除分录，不需要进行清除缓存操作
        if (currShowInfo == null || currShowInfo.isEmpty()) {
            return false;
        }

        // Sorting by seq keeps the display order the same as the saved row order, whatever order
        // the cache holds.
        currShowInfo = currShowInfo.stream()
                .sorted(Comparator.comparingInt(o -> (int) o.get("seq")))
                .collect(Collectors.toList());
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY1, currShowInfo.size());
        int entryIndex = 0;
        for (Map<String, Object> groupInfo : currShowInfo) {
            // Only usergroup and remark are set. orgrange is filled at Save, and entryentity2 is
            // filled from the cache when a row is clicked.
            this.getModel().setValue("usergroup", groupInfo.get("userGroupId"), entryIndex);
            this.getModel().setValue("remark", groupInfo.get("remark"), entryIndex);
            entryIndex++;
        }
        return true;
    }

    /**
     * Turns the search box conditions into maps with searchField and searchValue, then filters and
     * rebuilds entryentity1 and selects its first row when any group matches.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        // 没有搜索字段（查询条件被清空）
        if (searchFields == null) {
            // A null field list, which arrives when the search text is cleared, becomes a single
            // condition with searchField all and an empty searchValue. It is then filtered by
            // DisRuleFormHelper like any other search.
            Map<String, Object> content = new HashMap<>(2);
            content.put("searchField", "all");
            content.put("searchValue", "");
            boolean hasData = this.filterAndBuildEntry(Collections.singletonList(content));
            if (hasData) {
                AbstractGrid groupGrid = this.getView().getControl(ENTRYENTITY1);
                groupGrid.selectRows(0);
            }
            return;
        }
        List<Map<String, Object>> searchContent = new ArrayList<>(searchFields.size());
        for (Map<String, Object> search : searchFields) {
            List fieldList = (List) search.get("fieldName");
            // A condition on exactly one field searches that field; a condition on several fields
            // is sent as all. Only the first value is used. For example, fieldName [usergroup]
            // with value [abc] becomes searchField usergroup, searchValue abc.
            String searchField = fieldList.size() == 1 ? fieldList.get(0).toString() : "all";
            String searchValue = ((List) search.get("value")).get(0).toString();
            Map<String, Object> content = new HashMap<>(2);
            content.put("searchField", searchField);
            content.put("searchValue", searchValue);
            searchContent.add(content);
        }
        boolean hasData = this.filterAndBuildEntry(searchContent);
        if (hasData) {
            AbstractGrid groupGrid = this.getView().getControl(ENTRYENTITY1);
            groupGrid.selectRows(0);
        }
    }

    /**
     * 新增组织
     */
    private void openAddOrgView() {
        // The ssccenter id is passed to the dialog as sscid, and it is an empty string when no
        // ssccenter is chosen.
        String sscID = this.getSscID();
        // Removing the edited-group marker makes handleDisUserOrgAdd treat the result as a new
        // group, not an edit.
        this.getPageCache().remove(CURR_MODIFY_GROUP);
        // 增加分组
        FormShowParameter parameEdit = new FormShowParameter();

        parameEdit.setCustomParam("sscid", sscID);
        Map<String, Object> cusParam = new HashMap();
        // The groups already in FINAL_INFO_CACHE, including those hidden by a search, are passed
        // under selectedUserGroupIdList.
        cusParam.put("selectedUserGroupIdList", getSelectedUserGroupIdList());
        parameEdit.setCustomParam("dis_editmap", cusParam);
        parameEdit.setFormId("task_dis_org_user_input");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback id dis_user_org_add is the one closedCallBack sends to
        // handleDisUserOrgAdd, and the edit dialog in editSelectedOrgRange uses the same id.
        CloseCallBack closeCallBack = new CloseCallBack(this, "dis_user_org_add");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * 获取共享中心
     */
    private String getSscID() {
        // Returns the id of the ssccenter data as a string, or an empty string when the field is
        // unset. beforeF7Select treats an empty result as not chosen.
        String sscID = "";
        Object ssc = this.getModel().getValue("ssccenter");
        if (ssc != null) {
            sscID = ((DynamicObject) ssc).getString("id");
        }
        return sscID;
    }

    /**
     * One click handler covers the filterrule button and the three icon or label keys registered
     * in registerListener.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Editing the filter needs the row's bill type and the task bill bound to it, because the
        // bound bill number tells task_disrulef7 which bill to build conditions on.
        if ("filterrule".equals(key)) {
            IDataModel model = this.getModel();
            // The current row of entryentity is the rule being edited, and handleFilterRule later
            // writes back to whichever row is current when the dialog closes.
            int index = model.getEntryCurrentRowIndex("entryentity");
            // 先判断业务单据有没有填值
            DynamicObject billType = (DynamicObject) model.getValue("billtype", index);
            if (billType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务单据。",
                        "DisRuleFormPlugin_1", "ssc-task-formplugin"));
                return;
            }
            // An empty string means either that no task_taskbill row was found or that it has no
            // bindbill number; both cases show the same tip.
            String taskBill = getTaskBill(billType);
            if (StringUtils.isEmpty(taskBill)) {
                getView().showTipNotification(ResManager.loadKDString("未找到该业务单据绑定的单据，请确认该业务单据绑定的单据是否存在。",
                        "DisRuleFormPlugin_2", "ssc-task-formplugin"));
                return;
            }
            this.getBillFilter(taskBill, index);
        } else if ("editusericon".equals(key)) {
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
            this.editSelectedOrgRange(rowIndex);
        } else if ("usergroupaddicon".equals(key)) {
            // The org F7 needs a user group row, because showSelectOrgF7 reads the selected row of
            // entryentity1 to find the group.
            DynamicObjectCollection entries = getModel().getEntryEntity(ENTRYENTITY1);
            if (entries == null || entries.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先点击用户组与组织配置的增加按钮，新增用户组织范围分录。",
                        "DisRuleFormPlugin_3", "ssc-task-formplugin"));
                return;
            }

            this.showSelectOrgF7();
        } else if ("closetip".equals(key)) {
            this.getView().setVisible(false, "tipflex");
        }
    }

    /**
     * Loads the task_taskbill row that has the bill type's primary key and returns the number of
     * its bindbill. It returns an empty string when that row does not exist.
     */
    private String getTaskBill(DynamicObject billType) {
        Object id = billType.getPkValue();
        QFilter qf = new QFilter("id", "=", id);
        DynamicObject dycBindBill = BusinessDataServiceHelper.loadSingle("task_taskbill", "bindbill", new QFilter[]{qf});
        if (dycBindBill == null) {
            return "";
        }

        return dycBindBill.getString("bindbill.number");
    }

    /**
     * Opens task_disrulef7 non-modally with the bound bill number, the row's saved filter JSON and
     * credit-level JSON, and the ssccenter id, so existing conditions are shown again. The result
     * comes back under the action id filterrule.
     */
    private void getBillFilter(String taskBill, int index) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("task_disrulef7");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCustomParam("taskBill", taskBill);
        showParameter.setCustomParam("json", this.getModel().getValue("filterrulejson_tag", index));
        showParameter.setCustomParam("creditleveljson", this.getModel().getValue("applycreditleveljoson_tag", index));
        showParameter.setCustomParam("fromWhere", "disrule");
        showParameter.setCustomParam("sscid", this.getSscID());
        CloseCallBack closeCallBack = new CloseCallBack(this, "filterrule");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Sends each dialog result to its handler by action id. Unknown action ids are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A dialog closed without return data changes nothing, and any CURR_MODIFY_GROUP marker
        // stays in place until the next openAddOrgView or result.
        if (e.getReturnData() == null) {
            return;
        }
        if ("dis_user_org_add".equals(e.getActionId())) {
            this.handleDisUserOrgAdd(e);
        } else if ("filterrule".equals(e.getActionId())) {
            this.handleFilterRule(e);
        } else if ("orgrangeSelected".equals(e.getActionId())) {
            this.handleOrgRangeSelected(e);
        }
    }

    /**
     * Applies the result of the add or edit group dialog: it resolves org names, merges the group
     * into FINAL_INFO_CACHE, clears the search and selects the affected row.
     */
    private void handleDisUserOrgAdd(ClosedCallBackEvent e) {
        Map<String, Object> returnData = ObjectUtils.getObjectMap(e.getReturnData());
        if (returnData == null || returnData.isEmpty()) {
            return;
        }

        String rowIndex = ObjectUtils.getString(returnData.get("rowindex"));
        String groupId = ObjectUtils.getString(returnData.get("usergroupid"));
        String newUserGroupName = ObjectUtils.getString(returnData.get("userGroupName"));
        String remark = ObjectUtils.getString(returnData.get("remark"));
        List<Long> orgIdList = ObjectUtils.getLongList(returnData.get("orglist"));
        // A result with no group or with an empty org list is ignored, so this path never caches a
        // group that has no orgs.
        if (StringUtils.isEmpty(groupId) || CollectionUtils.isEmpty(orgIdList)) {
            return;
        }

        // 组织id、名称
        Map<Long, String> orgIdNameMap = this.getOrgIdNameMap(orgIdList);
        // 原用户组id
        String modifyGroup = this.getPageCache().get(CURR_MODIFY_GROUP);
        // 清除修改项
        this.getPageCache().remove(CURR_MODIFY_GROUP);
        // The edit marker has already been removed from the cache, so a later add dialog cannot be
        // mistaken for this edit.
        Long oldUserGroupId = ObjectUtils.parseLong(modifyGroup);
        // 当前用户组id
        Long newUserGroupId = ObjectUtils.parseLong(groupId);
        // The row to select is worked out from the cache change; see updateGroupInfoCache.
        int selectedRowIndex = updateGroupInfoCache(rowIndex, remark, orgIdNameMap, oldUserGroupId, newUserGroupId,
                newUserGroupName);
        // 取消搜索条件，刷新分录
        this.clearFilterAndRefresh(selectedRowIndex);
    }

    /**
     * Picks the cache update by the old group id. An id of 0 means a new group, and the row to
     * select is the row count before the refresh: with 3 groups it is index 3, the row after the
     * existing ones. The same id merges orgs and remark into that group. A different id replaces
     * the old group with the new one. In both edit cases the row index sent back by the dialog is
     * selected.
     */
    private int updateGroupInfoCache(String rowIndex, String remark, Map<Long, String> orgIdNameMap, Long oldUserGroupId,
                                     Long newUserGroupId, String newUserGroupName) {
        int selectedRowIndex = 0;
        if (oldUserGroupId == 0) {
            // 增加
            this.updateCacheByGroupAndOrg(oldUserGroupId, newUserGroupId, newUserGroupName, remark, orgIdNameMap);
            selectedRowIndex = getModel().getEntryRowCount(ENTRYENTITY1);
        } else {
            // 修改
            if (oldUserGroupId.equals(newUserGroupId)) {
                this.updateCacheByAddOrg(oldUserGroupId, remark, orgIdNameMap);
            } else {
                this.updateCacheByGroupAndOrg(oldUserGroupId, newUserGroupId, newUserGroupName, remark, orgIdNameMap);
            }
            // The dialog returns rowindex as the text that editSelectedOrgRange sent, so it is
            // parsed back into a number here.
            selectedRowIndex = ObjectUtils.parseInteger(rowIndex);
        }
        return selectedRowIndex;
    }

    /**
     * Writes the filter dialog result into the current entryentity row: a display text built from
     * the bill and credit filters, plus the two raw JSON conditions that getBillFilter sends back
     * to the dialog the next time it opens.
     */
    private void handleFilterRule(ClosedCallBackEvent e) {
        Map<String, String> ret = ObjectUtils.getStringMap(e.getReturnData());
        if (ret == null || ret.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        // The current row when the dialog closes is taken as the row whose filterrule button was
        // clicked.
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        String billFilter = ret.get("filter");
        String creditFilter = ret.get("filter1");
        String creditLevelJson = ret.get("filterCondition1");
        // DisRuleFormHelper combines the bill filter, the credit filter and the credit-level JSON
        // into the single text shown in filterrule.
        String resultFilter = DisRuleFormHelper.buildFilterString(billFilter, creditFilter, creditLevelJson);
        model.setValue("filterrule", resultFilter, rowIndex);
        model.setValue("filterrulejson_tag", ret.get("filterCondition"), rowIndex);
        model.setValue("applycreditleveljoson_tag", ret.get("filterCondition1"), rowIndex);
    }

    /**
     * Adds the orgs picked in the org F7 to the selected group in FINAL_INFO_CACHE, keeping its
     * remark out of the update, and then refreshes the entry with the same row selected.
     */
    private void handleOrgRangeSelected(ClosedCallBackEvent e) {
        ListSelectedRowCollection listSelectedRowCollection = ObjectUtils.getListSelectedRowCollection(e.getReturnData());
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }

        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
        DynamicObject userGroupInfo = this.getModel().getEntryRowEntity(ENTRYENTITY1, rowIndex);
        long userGroupId = userGroupInfo.getLong("usergroup.id");
        // Each picked row's primary key is cast to Long to give the org id.
        List<Long> orgIdList = listSelectedRowCollection.stream()
                .mapToLong(row -> (Long) row.getPrimaryKeyValue()).boxed()
                .collect(Collectors.toList());
        Map<Long, String> orgIdNameMap = this.getOrgIdNameMap(orgIdList);
        // 当前用户组增加组织
        this.updateCacheByAddOrg(userGroupId, null, orgIdNameMap);

        // 刷新分录
        this.clearFilterAndRefresh(rowIndex);
    }

    /**
     * Clearing the search text and rebuilding from the full cache make sure a newly added or
     * edited group is visible even if the old search would hide it. The given row is then
     * selected.
     */
    private void clearFilterAndRefresh(int row) {
        // 取消搜索条件
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The search box is cleared through a client control call because the text is kept on the
        // client side.
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        // 重新查询全部数据，构造分录
        this.filterAndBuildEntry(Collections.emptyList());
        // 选中增加或者修改的数据行
        AbstractGrid groupGrid = this.getView().getControl(ENTRYENTITY1);
        groupGrid.selectRows(row);
    }

    /**
     * Replaces entryentity2 with one row per org id in the given order, storing only the id in
     * orgname.
     */
    private void buildOrgEntryCardByDisOrgIDs(List<Long> disOrgIdList) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.deleteEntryData(ENTRYENTITY2);
        // The rows are created between beginInit and endInit, and updateView then pushes the
        // rebuilt entry to the client.
        model.beginInit();
        // The setter has one column, orgname, and each added row holds one org id as a long.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("orgname", new Object[0]);
        for (Long orgId : disOrgIdList) {
            long key = orgId;
            vs.addRow(new Object[]{key});
        }

        model.batchCreateNewEntryRow(ENTRYENTITY2, vs);
        model.endInit();
        this.getView().updateView(ENTRYENTITY2);
    }

    /**
     * Returns a map from org id to the full bos_org row (id, number, name) for setting orgrange at
     * Save. A null or empty id list returns an empty map without querying.
     */
    private Map<Long, DynamicObject> buildMultiBaseDataValueMap(List<Long> orgIdList) {
        if (orgIdList == null || orgIdList.isEmpty() || StringUtils.isEmpty("bos_org")) {
            return Collections.emptyMap();
        }
        Map<Long, DynamicObject> mulBaseDataValueMap = new HashMap<>(orgIdList.size());
        QFilter orgFilter = new QFilter("id", "in", orgIdList);
        ORM orm = ORM.create();
        // The DataSet is opened in try-with-resources so it is closed after it has been converted
        // into a DynamicObjectCollection.
        try (DataSet orgSet = orm.queryDataSet(this.getClass().getName() + ".query multbaseDataValue",
                "bos_org",
                "id,number,name",
                new QFilter[]{orgFilter})) {
            DynamicObjectCollection dynamicObjectCollection = ORMUtil.toDynamicObjectCollection(orgSet, "bos_org");
            for (DynamicObject orgOjb : dynamicObjectCollection) {
                mulBaseDataValueMap.put(orgOjb.getLong("id"), orgOjb);
            }
        }
        return mulBaseDataValueMap;
    }

    /**
     * Row clicks on entryentity reach this method too, but only clicks on the user group card
     * entry are handled.
     */
    @Override
    public void entryRowClick(RowClickEvent event) {
        // Anything that is not the entryentity1 card entry is ignored, including row clicks on the
        // bill-type grid.
        if (!(event.getSource() instanceof CardEntry) ||
                !((CardEntry) event.getSource()).getKey().equals(ENTRYENTITY1)) {
            return;
        }

        int row = event.getRow();

        // 选中用户组，加载对应组织范围
        long groupId = (long) this.getModel().getEntryRowEntity(ENTRYENTITY1, row).getLong("usergroup.id");
        // Org ids come from the shown copy, so after a search the org card matches the groups that
        // are currently listed.
        List<Long> selectedOrgIdList = this.getSelectedOrgIdList(groupId, CURR_SHOW_INFO_CACHE);
        // When the group has no cached orgs, entryentity2 is not rebuilt.
        if (!selectedOrgIdList.isEmpty()) {
            this.buildOrgEntryCardByDisOrgIDs(selectedOrgIdList);
        }
    }

    /**
     * Records the group of the row about to be deleted, because afterDeleteRow can no longer read
     * that row.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();

        if (ENTRYENTITY1.equals(entryName)) {
            // The current row is taken as the row being deleted.
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
            DynamicObject userGroupInfo = getModel().getEntryRowEntity(ENTRYENTITY1, rowIndex);
            long userGroupId = userGroupInfo.getLong("usergroup.id");
            getPageCache().put(SINGLE_REMOVE_USER_GROUP, String.valueOf(userGroupId));
        }
    }

    /**
     * After a group row is deleted: the org card is cleared if no groups are left, otherwise the
     * first group is selected; then the group is removed from both caches.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = getModel();
        if (ENTRYENTITY1.equals(entryName)) {

            // 选中第一行
            int rowCount = model.getEntryRowCount(ENTRYENTITY1);
            // With no group rows left, the org card is emptied because nothing can be selected to
            // rebuild it.
            if (rowCount == 0) {
                model.deleteEntryData(ENTRYENTITY2);
            } else {
                CardEntry groupEntry = this.getControl(ENTRYENTITY1);
                groupEntry.selectRows(0);
            }
            // The recorded id is read and removed at once, so it can only apply to this delete.
            String removedUserGroup = getPageCache().get(SINGLE_REMOVE_USER_GROUP);
            getPageCache().remove(SINGLE_REMOVE_USER_GROUP);
            // 更新缓存
            if (StringUtils.isNotEmpty(removedUserGroup)) {
                // The group is filtered out of both copies with the same test, so neither Save nor
                // a later search restores it.
                long groupId = Long.parseLong(removedUserGroup);
                // 更新最终的缓存
                String finalInfoCache = getPageCache().get(FINAL_INFO_CACHE);
                if (StringUtils.isNotEmpty(finalInfoCache)) {
                    List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(finalInfoCache, List.class);
                    groupInfoList = groupInfoList.stream()
                            .filter(group -> groupId != Long.parseLong(group.get("userGroupId").toString()))
                            .collect(Collectors.toList());
                    getPageCache().put(FINAL_INFO_CACHE, SerializationUtils.toJsonString(groupInfoList));
                }
                // 更新表体显示的内容
                String currShowCache = getPageCache().get(CURR_SHOW_INFO_CACHE);
                if (StringUtils.isNotEmpty(currShowCache)) {
                    List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(currShowCache, List.class);
                    groupInfoList = groupInfoList.stream()
                            .filter(group -> groupId != Long.parseLong(group.get("userGroupId").toString()))
                            .collect(Collectors.toList());
                    getPageCache().put(CURR_SHOW_INFO_CACHE, SerializationUtils.toJsonString(groupInfoList));
                }
            }
        }
    }

    /**
     * Opens the same task_dis_org_user_input dialog as adding a group, but passes the row's cached
     * orgs, group, remark and row index. The group id is stored in CURR_MODIFY_GROUP so the result
     * is handled as an edit.
     */
    private void editSelectedOrgRange(int rowIndex) {
        // 已经选择的用户组，不展示
        List<Long> selectedUserGroupIdList = this.getSelectedUserGroupIdList();

        // The row to edit is the current entryentity1 row index passed in by click.
        DynamicObject userGroupEntry = this.getModel().getEntryRowEntity(ENTRYENTITY1, rowIndex);
        String remark = userGroupEntry.getString("remark");
        // A null or empty remark is sent as an empty string.
        remark = StringUtils.isEmpty(remark) ? "" : remark;
        long userGroupId = userGroupEntry.getLong("usergroup.id");
        // 缓存原先用户组id
        this.getPageCache().put(CURR_MODIFY_GROUP, String.valueOf(userGroupId));
        // Orgs come from the full cache, not the shown copy, so the dialog sees every org of the
        // group.
        List<Long> disOrgIdList = this.getSelectedOrgIdList(userGroupId, FINAL_INFO_CACHE);
        List<String> orgIdStrList = disOrgIdList.stream().map(String::valueOf).collect(Collectors.toList());

        Map<String, Object> cusParamMap = new HashMap<>();
        cusParamMap.put("orgrang", orgIdStrList);
        cusParamMap.put("usergroup", userGroupId);
        cusParamMap.put("remark", remark);
        // The row index is sent as text and comes back as rowindex, and handleDisUserOrgAdd
        // selects that row after the refresh.
        cusParamMap.put("rowindex", rowIndex + "");
        cusParamMap.put("selectedUserGroupIdList", selectedUserGroupIdList);
        // 编辑跳转页面到task_dis_org_user_input
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setFormId("task_dis_org_user_input");
        parameEdit.getOpenStyle().setShowType(ShowType.Modal);
        parameEdit.setCustomParam("sscid", this.getSscID());
        parameEdit.setCustomParam("dis_editmap", cusParamMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, "dis_user_org_add");
        parameEdit.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameEdit);
    }

    /**
     * Returns the ids of every group in FINAL_INFO_CACHE, in stored order, or an empty list when
     * there is no cache. Both dialog openers send this list as selectedUserGroupIdList.
     */
    private List<Long> getSelectedUserGroupIdList() {
        // 已经选择的用户组，不展示
        String finalInfoCache = getPageCache().get(FINAL_INFO_CACHE);
        if (StringUtils.isNotEmpty(finalInfoCache)) {
            List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(finalInfoCache, List.class);
            return groupInfoList.stream()
                    .map(group -> Long.parseLong(group.get("userGroupId").toString()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Returns the org ids of one group from the given cache copy, in stored order. An empty cache
     * or a group that is not found gives an empty list.
     */
    private List<Long> getSelectedOrgIdList(long userGroupId, String cacheKey) {
        List<Long> disOrgIdList = new ArrayList<>();
        String finalInfoCache = getPageCache().get(cacheKey);
        if (StringUtils.isEmpty(finalInfoCache)) {
            return disOrgIdList;
        }
        List<Map<String, Object>> groupInfoList = SerializationUtils.fromJsonString(finalInfoCache, List.class);

        Optional<Map<String, Object>> userGroup = groupInfoList.stream()
                .filter(group -> userGroupId == Long.parseLong(group.get("userGroupId").toString()))
                .findFirst();
        if (!userGroup.isPresent()) {
            return disOrgIdList;
        }
        Map<String, Object> groupInfo = userGroup.get();
        return ((List<Map<String, Object>>) groupInfo.get("orgList"))
                .stream()
                .map(org -> Long.parseLong(org.get("orgId").toString()))
                .collect(Collectors.toList());
    }

    /**
     * Marks the model unchanged before closing, so the close does not ask about unsaved changes,
     * including cache edits not yet saved.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭时不提示是否放弃修改
        getModel().setDataChanged(false);
    }

    /**
     * Narrows the F7 lists of tasktype and billtype to the chosen ssccenter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Both filters need the ssccenter id, so without it only a tip is shown and no filter is
        // added.
        String sscID = this.getSscID();
        if (StringUtils.isEmpty(sscID)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择共享中心。",
                            "DisRuleFormPlugin_6", "ssc-task-formplugin"));
            return;
        }
        BasedataEdit edit = (BasedataEdit) e.getSource();
        String key = edit.getKey();

        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        if ("tasktype".equals(key)) {
            // Task types are limited to those whose orgfield is the chosen ssccenter.
            QFilter orgFilter = new QFilter("orgfield", "=", Long.valueOf(sscID));
            showParameter.getListFilterParameter().setFilter(orgFilter);
        } else if ("billtype".equals(key)) {
            // 业务单据过滤: 当前共享中心、生效的，并且不在已经选择的业务单据里面
            ListFilterParameter parameter = showParameter.getListFilterParameter();
            QFilter billFilter = new QFilter("ssccenter", "=", Long.valueOf(sscID));
            // Bill types must belong to the chosen ssccenter and have effective set to 1 or 2.
            billFilter = billFilter.and(new QFilter("effective", "in", new String[]{"1", "2"}));

            // Bill types already used on any entryentity row, the current row included, are
            // excluded from the list.
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            Set<Long> selectedIds = new HashSet<>(entries.size());
            for (DynamicObject dynObj : entries) {
                if (dynObj != null) {
                    selectedIds.add(dynObj.getLong("billtype.id"));
                }
            }
            // The not in filter is added only when the set has ids.
            if (selectedIds.size() > 0) {
                billFilter = billFilter.and(new QFilter("id", "not in", selectedIds));
            }
            parameter.setFilter(billFilter);

        }
    }

    /**
     * 打开组织F7选择
     */
    private void showSelectOrgF7() {
        // Opens a multi-select org list built by OrgF7ViewShowHelper for the ssccenter, with the
        // selected group's orgs already selected. The result comes back under orgrangeSelected.
        Object objSSCCenter = this.getModel().getValue("ssccenter");
        if (objSSCCenter == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择共享中心。", "DisRuleFormPlugin_6", "ssc-task-formplugin"));
            return;
        }
        Long sscId = ((DynamicObject) objSSCCenter).getLong("id");
        ListShowParameter lsp = OrgF7ViewShowHelper.buildOrgShowFormParameter(true, null, sscId);
        CardEntry userGroupEntry = this.getControl(ENTRYENTITY1);
        // The group is the first selected row of the card entry; click only checks that some group
        // rows exist.
        int row = userGroupEntry.getSelectRows()[0];
        long groupId = (long) this.getModel().getEntryRowEntity(ENTRYENTITY1, row).getLong("usergroup.id");
        //设置用户组已有的组织为选中行
        List<Long> disOrgIDList = this.getSelectedOrgIdList(groupId, FINAL_INFO_CACHE);
        if (!disOrgIDList.isEmpty()) {
            // The group's orgs from FINAL_INFO_CACHE are passed as the selected rows, so orgs it
            // already has show as chosen.
            lsp.setSelectedRows(disOrgIDList.toArray());
        }
        lsp.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
        this.getView().showForm(lsp);
    }


    /**
     * Runs before the rows are imported. It gathers every task type number and bill type number
     * from the source rows so each kind can be loaded with one query, and it stores the resolved
     * ssc org id in the page cache for beforeImportData.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        HashSet<String> taskTypeNumbers = new HashSet<>();
        HashSet<String> billTypeNumbers = new HashSet<>();
        // Each source row is read as a fastjson JSONObject: tasktype is one object, and
        // entryentity is an array whose items each have a billtype object.
        for (Map<String, Object> rowMap : e.getSourceDataList()) {
            JSONObject row = (JSONObject) rowMap;
            taskTypeNumbers.add(row.getJSONObject("tasktype").getString("number"));
            for (Object obj : row.getJSONArray("entryentity")) {
                billTypeNumbers.add(((JSONObject) obj).getJSONObject("billtype").getString("number"));
            }
        }
        // The ssc org is found in bos_org by the number stored under sscNumber in
        // SscDistributeCache.
        String sscNumber = SscDistributeCache.get("sscNumber");
        DynamicObject ssc = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", sscNumber).toArray());
        this.getPageCache().put("sscId", ssc.getString("id"));

        DynamicObject[] taskTypes = BusinessDataServiceHelper.load(
                "task_tasktype",
                "id,number,enable",
                new QFilter[]{
                        new QFilter("number", "in", taskTypeNumbers),
                        new QFilter("orgfield", "=", ssc.getLong("id"))
                }
        );
        // Only task types of the ssc org are loaded, so a number that exists only under another
        // org is missing from the map and beforeImportData reports it as not existing.
        number2TaskTypeMap = Arrays.stream(taskTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));

        DynamicObject[] billTypes = BusinessDataServiceHelper.load(
                "task_taskbill",
                "id,number,effective",
                new QFilter[]{
                        new QFilter("number", "in", billTypeNumbers),
                        new QFilter("ssccenter", "=", ssc.getLong("id"))
                }
        );
        number2BillTypeMap = Arrays.stream(billTypes).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
    }

    /**
     * Checks one imported row and cancels it with messages. It relies on initImportData having
     * filled sscId and both maps first.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        JSONObject row = (JSONObject) e.getSourceData();
        // Number and name, the name in the request language, are checked for uniqueness within the
        // import file, and the event is passed in so the helper can cancel the row.
        TaskImportHelper.checkUniqueForFieldInFile(this, "number", row.getString("number"), e);
        TaskImportHelper.checkUniqueForFieldInFile(this, "name",
                row.getJSONObject("name").getString(RequestContext.get().getLang().toString()), e);

        for (Object entryObj : row.getJSONArray("entryentity")) {
            JSONObject entry = (JSONObject) entryObj;
            // Reading each tag as a JSON object serves as the format check; the first entry that
            // throws cancels the row, and nothing after it is checked.
            try {
                entry.getJSONObject("filterrulejson_tag");
            } catch (Exception e1) {
                e.setCancel(true);
                e.addCancelMessage(0, -1,
                        ResManager.loadKDString("分配规则详情字段的JSON格式不正确。",
                                "DisRuleFormPlugin_17", "ssc-task-formplugin"));
                return;
            }
            try {
                entry.getJSONObject("applycreditleveljoson_tag");
            } catch (Exception e2) {
                e.setCancel(true);
                e.addCancelMessage(0, -1,
                        ResManager.loadKDString("提单人信用等级详情字段的JSON格式不正确。",
                                "DisRuleFormPlugin_18", "ssc-task-formplugin"));
                return;
            }
        }

        // sscId is the value initImportData put in the page cache.
        long sscId = Long.parseLong(this.getPageCache().get("sscId"));
        for (Object entry : row.getJSONArray(ENTRYENTITY1)) {
            // Every user group row needs an orgrange and a usergroup. The first one that is
            // missing cancels the row, with the rule number in the message.
            JSONObject orgRange = ((JSONObject) entry).getJSONObject("orgrange");
            if (orgRange == null) {
                e.setCancel(true);
                e.addCancelMessage(0, -1,
                        String.format(ResManager.loadKDString("%s：组织范围不能为空",
                                "DisRuleFormPlugin_8", "ssc-task-formplugin"), row.getString("number")));
                return;
            }
            // The orgrange number may hold several org numbers separated by commas, and each one
            // must belong to the ssc.
            checkOrg4Ssc(sscId, this, ((JSONObject) entry).getJSONObject("orgrange").getString("number"), e);
            JSONObject userGroup = ((JSONObject) entry).getJSONObject("usergroup");
            if (userGroup == null) {
                e.setCancel(true);
                e.addCancelMessage(0, -1,
                        String.format(ResManager.loadKDString("%s：用户组不能为空；",
                                "DisRuleFormPlugin_9", "ssc-task-formplugin"), row.getString("number")));
                return;
            }
            checkUserGroup4Ssc(sscId, userGroup.getString("number"), e);
        }

        // The task type must exist in the ssc and be enabled. When it is, its id is put into the
        // row so the import can reference it.
        JSONObject taskType = row.getJSONObject("tasktype");
        // The lookup uses the map built in initImportData, with no query per row.
        DynamicObject taskTypeObj = this.number2TaskTypeMap.get(taskType.getString("number"));
        if (taskTypeObj == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("任务类型（%s）不存在；",
                            "DisRuleFormPlugin_10", "ssc-task-formplugin"), taskType.getString("number")));
        } else if (!taskTypeObj.getBoolean("enable")) {
            e.setCancel(true);
            e.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("任务类型（%s）已禁用；",
                            "DisRuleFormPlugin_11", "ssc-task-formplugin"), taskType.getString("number")));
        } else {
            taskType.put("id", taskTypeObj.getLong("id"));
        }

        JSONArray billTypeEntity = row.getJSONArray("entryentity");
        // Every bill type row is checked, and the loop does not stop at the first problem. A valid
        // bill type gets its id put into the row, as the task type does.
        for (int i = 0; i < billTypeEntity.size(); i++) {
            JSONObject billType = billTypeEntity.getJSONObject(i).getJSONObject("billtype");
            DynamicObject billTypeObj = this.number2BillTypeMap.get(billType.getString("number"));
            if (billTypeObj == null) {
                e.setCancel(true);
                e.addCancelMessage(i, -1,
                        String.format(ResManager.loadKDString("业务单据（%s）不存在；",
                                "DisRuleFormPlugin_12", "ssc-task-formplugin"), billType.getString("number")));
            } else if (!billTypeObj.getBoolean("effective")) {
                e.setCancel(true);
                e.addCancelMessage(0, -1,
                        String.format(ResManager.loadKDString("业务单据（%s）已失效；",
                                "DisRuleFormPlugin_13", "ssc-task-formplugin"), billType.getString("number")));
            } else {
                billType.put("id", billTypeObj.getLong("id"));
            }
        }
    }

    /**
     * Cancels the import row when any listed org is not in the org list of the ssc org.
     */
    private void checkOrg4Ssc(long sscId, AbstractFormPlugin plugin, String orgNumbers, BeforeImportDataEventArgs e) {
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(orgNumbers)) {
            return;
        }

        List<Long> orgList;
        FormShowParameter formShowParameter = plugin.getView().getFormShowParameter();
        // The org list from OrgRelationQueryHelper.getFromOrgList is kept in the form's custom
        // parameter orgList, so it is looked up once and reused for the rows that follow.
        Object orgListObj = formShowParameter.getCustomParam("orgList");
        if (orgListObj == null) {
            orgList = OrgRelationQueryHelper.getFromOrgList(sscId);
            formShowParameter.setCustomParam("orgList", orgList);
        } else {
            orgList = (List<Long>) orgListObj;
        }

        // Only the org numbers found in bos_org are checked here. The first org not in the list
        // cancels the row, and its number is given in the message.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number", new QFilter("number", "in", orgNumbers.split(",")).toArray());
        for (DynamicObject org : orgs) {
            if (!orgList.contains(org.getLong("id"))) {
                e.setCancel(true);
                e.addCancelMessage(0, -1,
                        String.format(ResManager.loadKDString("组织范围中编码为%s的组织未委托该共享中心，请检查业务单元间协作关系。",
                                "DisRuleFormPlugin_14", "ssc-task-formplugin"), org.getString("number")));
                return;
            }
        }
    }

    /**
     * Checks that the group exists under the ssc org and is enabled. A null number is skipped.
     */
    private void checkUserGroup4Ssc(long sscId, String groupNumber, BeforeImportDataEventArgs e) {
        if (groupNumber == null) {
            return;
        }
        // The group is looked up by number among the task_usergroup rows whose createorg is the
        // ssc org, so a group created under another org counts as missing.
        DynamicObject group = QueryServiceHelper.queryOne(
                "task_usergroup",
                "id,number,enable",
                new QFilter("number", "=", groupNumber).and(new QFilter("createorg", "=", sscId)).toArray()
        );
        if (group == null) {
            e.setCancel(true);
            e.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("编码为%s的用户组不存在。",
                            "DisRuleFormPlugin_15", "ssc-task-formplugin"), groupNumber));
            return;
        }
        if (!group.getBoolean("enable")) {
            e.setCancel(true);
            e.addCancelMessage(0, -1,
                    String.format(ResManager.loadKDString("编码为%s的用户组已禁用。",
                            "DisRuleFormPlugin_16", "ssc-task-formplugin"), groupNumber));
        }
    }
}
