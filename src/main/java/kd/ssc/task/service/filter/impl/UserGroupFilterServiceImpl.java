/*
 * Fills the user-group dropdown of a common filter column for a task administration page and a
 * quality-check page, and caches filter data that depends on the selected groups. Each entry point
 * reads the service center id from its own page-cache key and clears the column's options. It then
 * calls setComboItems with its control scenario and role ids. setComboItems checks the current
 * user's rights, chooses which groups to list from the cached identity, and sets the default
 * selection. It then calls buildCommonFilterData, which scans the center's distribution rules and
 * stores JSON id sets in the page cache, or clears them when no group is selected.
 */
package kd.ssc.task.service.filter.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.task.common.CommonFilterUtil;
import kd.ssc.task.formplugin.util.UserGroupUtil;
import kd.ssc.task.service.filter.TaskCommonFilterService;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;

public class UserGroupFilterServiceImpl implements TaskCommonFilterService {

    @Override
    public void invokeAuditAdmin(CommonFilterDTO commonFilterDTO) {
        String sscid = commonFilterDTO.getPageCache().get("sscid");
        List<ComboItem> listcomitemBilltype = commonFilterDTO.getCommonFilterColumn().getComboItems();
        // Options are cleared before the null check, so a page with no cached center id ends up
        // with an empty dropdown.
        listcomitemBilltype.clear();
        if (sscid != null) {
            String[] roleIds = new String[]{"HXLFBW8ZGNH", "HXLT47Z1L8S"};
            setComboItems(commonFilterDTO, sscid, ControlScenarioEnum.TASK_ADMINISTRATE, roleIds);
        }
    }


    /**
     * Builds the dropdown for one center. When verifyIdentity fails it caches isright as false and
     * returns, so the options cleared by the caller stay empty.
     */
    private void setComboItems(CommonFilterDTO commonFilterDTO, String sscid, ControlScenarioEnum controlScenario, String[] roleId) {
        QFilter sscFilter = new QFilter("createorg", "=", Long.valueOf(sscid));
        IPageCache pageCache = commonFilterDTO.getPageCache();

        // 获取自定义用户组
        String groupIdJson = pageCache.get("cusUserGroupIdList");
        // Starts as an empty list so the later contains, add and isNotEmpty calls work when
        // nothing is cached under cusUserGroupIdList.
        List<String> cusUserGroupIdList = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(groupIdJson)) {
            cusUserGroupIdList = SerializationUtils.fromJsonString(groupIdJson, List.class);
        }

        String groupId = pageCache.get("usergroupid");
        // The single cached group id is merged in unless it is empty, "-1" or already listed. For
        // example, a cached list ["11"] plus usergroupid "12" gives ["11", "12"].
        if (StringUtils.isNotEmpty(groupId) && !"-1".equals(groupId) && !cusUserGroupIdList.contains(groupId)) {
            cusUserGroupIdList.add(groupId);
        }

        boolean hasRight = UserGroupUtil.verifyIdentity(sscid, RequestContext.get().getUserId(), pageCache, controlScenario, roleId);
        if (!hasRight) {
            pageCache.put("isright", "false");
            return;
        } else {
            // Clears an earlier false flag, so a user who passes the check now is not still marked
            // as lacking rights.
            pageCache.put("isright", null);
        }

        // identity is read only after verifyIdentity, which is given the same page cache.
        String identity = pageCache.get("identity");
        if ("sysadmin".equals(identity)) {
            // A sysadmin sees every group created by this center whose isgroup value is "0", not
            // only the groups they manage.
            QFilter isGroupFilter = new QFilter("isgroup", "=", "0");
            sscFilter.and(isGroupFilter);
            List<ComboItem> userGroups = CommonFilterUtil.getComboItems("task_usergroup", sscFilter);

            // A leading option with an empty value is inserted at index 0. The empty default set
            // below selects this option.
            userGroups.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskTypeFilterServiceImpl_0", "ssc-task-formplugin", new Object[0])), ""));
            commonFilterDTO.getCommonFilterColumn().setComboItems(userGroups);

            if (CollectionUtils.isNotEmpty(cusUserGroupIdList)) {
                // Cached groups become the default selection and drive the cached filter data.
                // Otherwise the empty option is selected and the three data keys are cleared.
                commonFilterDTO.getCommonFilterColumn().setDefaultValues(new Object[]{cusUserGroupIdList});
                buildCommonFilterData(pageCache, sscid, cusUserGroupIdList);
            } else {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue("");
                buildCommonFilterData(pageCache, sscid, null);
            }
        } else {
            Long currUserId = RequestContext.get().getCurrUserId();
            // 获取需要展示的用户组
            Set<Long> manageGroup = UserGroupHelper.getManageGroupOwnCtl(Long.valueOf(sscid), currUserId, false, pageCache);
            QFilter idFilter = new QFilter("id", "in", manageGroup);
            List<ComboItem> userGroups = CommonFilterUtil.getComboItems("task_usergroup", idFilter);

            userGroups.add(0, new ComboItem(new LocaleString(ResManager.loadKDString("不限", "TaskTypeFilterServiceImpl_0", "ssc-task-formplugin", new Object[0])), ""));
            //初始化用户组下拉框
            commonFilterDTO.getCommonFilterColumn().setComboItems(userGroups);
            //如果没有用户组  就不需要默认选了
            if (userGroups.size() == 0) {
                return;
            }

            if (CollectionUtils.isNotEmpty(cusUserGroupIdList)) {
                commonFilterDTO.getCommonFilterColumn().setDefaultValues(new Object[]{cusUserGroupIdList});
                buildCommonFilterData(pageCache, sscid, cusUserGroupIdList);
            } else {
                commonFilterDTO.getCommonFilterColumn().setDefaultValue("");
                buildCommonFilterData(pageCache, sscid, null);
            }
        }
    }

    /**
     * The quality-check page passes this array, which has one more role id than the local array
     * used by invokeAuditAdmin.
     */
    private final static String[] roleIds = new String[]{"HXLFBW8ZGNH", "HXLT47Z1L8S", "/JFEAD2U2A1R"};

    @Override
    public void invokeQualityList(CommonFilterDTO commonFilterDTO) {
        // The quality-check page keeps its center id under its own cache key, not under "sscid".
        String sscid = commonFilterDTO.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID");
        List<ComboItem> listcomitemBilltype = commonFilterDTO.getCommonFilterColumn().getComboItems();
        listcomitemBilltype.clear();
        if (sscid != null) {
            setComboItems(commonFilterDTO, sscid, ControlScenarioEnum.TASK_QUALITY, roleIds);
        }
    }

    /**
     * For the selected groups, caches the task types, bill types and org ids covered by this
     * center's distribution rules. A null or empty selection sets all three keys to null instead.
     */
    private void buildCommonFilterData(IPageCache pageCache, String sscid, List<String> cusUserGroupIdList) {
        if (null == cusUserGroupIdList || CollectionUtils.isEmpty(cusUserGroupIdList)) {
            pageCache.put("taskManager_Usergroup_Tasktype", null);
            pageCache.put("taskManager_Usergroup_Taskbill", null);
            pageCache.put("taskManager_Usergroup_Taskorg", null);
            return;
        }

        QFilter sscFilter = new QFilter("ssccenter.id", "=", Long.parseLong(sscid));

        HashSet<Long> tasktypeSet = new HashSet<>(16);
        HashSet<Long> taskbillSet = new HashSet<>(16);
        HashSet<Long> taskorgSet = new HashSet<>(16);

        // Rules are loaded in priority order, with only the fields read below.
        DynamicObject[] disrules = BusinessDataServiceHelper.load("task_disrule", "tasktype,entryentity.billtype,entryentity1.orgrange,entryentity1.usergroup",
                new QFilter[]{sscFilter}, "priority");
        for (DynamicObject disrule : disrules) {

            DynamicObjectCollection entryBillTypeColls = disrule.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection entryGroupOrgcolls = disrule.getDynamicObjectCollection("entryentity1");
            // Within one rule, only the first group-org row whose group is selected contributes.
            // The break skips any later matching rows, so only the first row's org range is taken.
            for (DynamicObject entryGroupOrg : entryGroupOrgcolls) {
                String groupId = entryGroupOrg.getString("usergroup.id");
                if (!cusUserGroupIdList.contains(groupId)) {
                    continue;
                }
                //任务现在是从单据类型里面取
                for (DynamicObject entryBillType : entryBillTypeColls){
                    Long billType = entryBillType.getLong("billtype.id");
                    taskbillSet.add(billType);
                }

                Long taskType = disrule.getLong("tasktype.id");
                tasktypeSet.add(taskType);

                DynamicObjectCollection orgColls = entryGroupOrg.getDynamicObjectCollection("orgrange");
                for (DynamicObject dyobj : orgColls) {
                    taskorgSet.add(dyobj.getLong("FBasedataId_id"));
                }
                break;
            }

        }

        // The sets remove duplicate ids across rules before each one is stored as JSON.
        pageCache.put("taskManager_Usergroup_Tasktype", SerializationUtils.toJsonString(tasktypeSet));
        pageCache.put("taskManager_Usergroup_Taskbill", SerializationUtils.toJsonString(taskbillSet));
        pageCache.put("taskManager_Usergroup_Taskorg", SerializationUtils.toJsonString(taskorgSet));
    }

}
