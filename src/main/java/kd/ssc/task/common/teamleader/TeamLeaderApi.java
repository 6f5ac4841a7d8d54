/*
 * Decides whether a user holds given roles over shared service centers, and whether the
 * "usegrouptl" or "groupownctl" switch is on for a center, then uses both to gate access, filter
 * center lists and build a center dropdown. Role checks read the user's perm_userrole rows and
 * expand orgs flagged includesuborg to all their subordinate orgs. Switch lookups first read
 * "groupleaderctl" on the root org of the org view of type "12"; when it is true, the root's own
 * switch value applies to every center, otherwise each center's parameter is read. Where the role
 * check fails, SscEventDistributor.checkGroupIsolation may still decide per control scenario.
 */
package kd.ssc.task.common.teamleader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.eventSend.core.SscEventDistributor;
import kd.ssc.eventSend.entity.ControlScenarioEnum;
import kd.ssc.eventSend.util.DutyManageDataHelper;
import kd.ssc.task.business.task.UserGroupHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 团队主管及业务组授权相关的公共方法
 */
public class TeamLeaderApi {

    private static final Log log = LogFactory.getLog(TeamLeaderApi.class);

    /**
     * 拥有角色的分配情况map
     */
    @Deprecated
    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long pUserId) {

        // Maps each org id to the role ids the user holds there, counting both direct assignments
        // and roles inherited from ancestors assigned with includesuborg.
        Map<Long, Set<String>> orgRoleAssignMap = new HashMap<>();
        DynamicObjectCollection doc = QueryServiceHelper.query("perm_userrole",
                "role,org,includesuborg",
                new QFilter[]{new QFilter("user", "=", pUserId)});
        if (doc == null || doc.isEmpty()) {
            return orgRoleAssignMap;
        }
        // Only roles assigned with includesuborg are kept here, so only they spread to subordinate
        // orgs.
        Map<Long, Set<String>> orgIncludeSubOrg = new HashMap<>();
        for (DynamicObject dObj : doc) {
            long curOrgId = dObj.getLong("org");
            String roleId = dObj.getString("role");
            boolean includeSubOrg = dObj.getBoolean("includesuborg");
            orgRoleAssignMap.computeIfAbsent(curOrgId, k -> new HashSet<>()).add(roleId);
            if (includeSubOrg) {
                orgIncludeSubOrg.computeIfAbsent(curOrgId, k -> new HashSet<>()).add(roleId);
            }
        }

        // Example: role R on org 100 with includesuborg, and subordinates 101 and 102, gives 100,
        // 101 and 102 each containing R, merged with any roles assigned there directly.
        for (Long curOrgId : orgIncludeSubOrg.keySet()) {
            List<Long> curOrgList = new ArrayList<>();
            curOrgList.add(curOrgId);
            Set<String> roleIds = orgIncludeSubOrg.get(curOrgId);
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), curOrgList, false);
            // A null or empty subordinate list skips only the spreading; the org's direct roles
            // were already recorded in the first loop.
            if (allSubordinateOrgs == null || allSubordinateOrgs.size() == 0) {
                continue;
            }
            for (Long subOrgId : allSubordinateOrgs) {
                //下级组织继承上级组织的角色
                orgRoleAssignMap.computeIfAbsent(subOrgId, k -> new HashSet<>()).addAll(roleIds);
            }
        }
        return orgRoleAssignMap;
    }

    /**
     * 获取用户和角色拥有的共享服务中心
     *
     * @param userId 用户ID
     * @param roleId 角色ID
     */
    public static Set<Long> getOrgByUserAndRole(Long userId, String... roleId) {
        // The "in" filter matches rows for any of the given role ids, so holding one of them is
        // enough for the org to count.
        DynamicObjectCollection collection = QueryServiceHelper.query(
                "perm_userrole",
                "role,org,includesuborg",
                new QFilter("user", "=", userId)
                        .and(new QFilter("role", "in", roleId))
                        .toArray());
        // No matching rows returns a fresh, empty, mutable set, so callers may add to or remove
        // from it.
        if (collection == null || collection.isEmpty()) {
            return new HashSet<>();
        }

        Set<Long> resultSet = new HashSet<>(collection.size());
        List<Long> orgIncludeSubOrg = new ArrayList<>();
        for (DynamicObject obj : collection) {
            Long orgId = obj.getLong("org");
            resultSet.add(orgId);
            if (obj.getBoolean("includesuborg")) {
                orgIncludeSubOrg.add(orgId);
            }
        }

        // The result is the union of the directly assigned orgs and the subordinates of every org
        // assigned with includesuborg.
        List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgIncludeSubOrg, false);
        resultSet.addAll(allSubordinateOrgs);
        return resultSet;
    }


    /**
     * 按照 指定管控场景 查询的方法
     */
    public static boolean isAdminRoleByControlScenario(String sscIdStr, Long userId, ControlScenarioEnum controlScenario, String... roleId) {
        // The role and switch check runs first; group isolation is consulted only when it fails.
        boolean sscAdminRole = TeamLeaderApi.isAdminRole(sscIdStr, userId, roleId);
        if (!sscAdminRole) {
            // 校验 是否 需要按照 群组授权 隔离
            Long sscId = Long.valueOf(sscIdStr);
            Map<Long, Boolean> isAdminRoleMap = SscEventDistributor.checkGroupIsolation(userId, Collections.singletonList(sscId), controlScenario);
            // When isolation has an entry for this center, its value, true or false, replaces the
            // result; with no entry the false result stands.
            if (isAdminRoleMap != null && isAdminRoleMap.containsKey(sscId)) {
                return isAdminRoleMap.get(sscId);
            }
        }
        return sscAdminRole;
    }

    /**
     * 判断是否有某个共享服务中心的admin角色
     *
     * @param sscId  服务中心
     * @param userId 用户id
     * @param roleId 角色的动态id
     * @return 有则true
     */
    public static boolean isAdminRole(String sscId, Long userId, String... roleId) {
        // A null center or an empty role list always gives false, before any switch is read.
        if (sscId == null || roleId.length == 0) {
            return false;
        }

        // True is returned when the switch is off or the user is a super user; only with the
        // switch on and an ordinary user does role ownership decide. Example: a role on org 200
        // with includesuborg makes "201" pass if 201 is under 200.
        if (isOpenTeamleader(sscId)) {
            if (!PermissionServiceHelper.isSuperUser(userId)) {
                Set<Long> orgs = TeamLeaderApi.getOrgByUserAndRole(userId, roleId);
                return orgs.contains(Long.valueOf(sscId));
            }
        }
        return true;
    }

    /**
     * 用户是否有单据列表的共享服务中心的admin角色
     * 其中一个共享中心没开admin控制，则返回true
     *
     * @param sscIds 共享服务中心id
     * @param userId 用户id
     * @param roleId 角色的动态id
     * @return 有一个共享服务中心有值
     */
    public static boolean isAdminRole(List<Long> sscIds, Long userId, String... roleId) {
        if (sscIds == null || sscIds.isEmpty()) {
            return false;
        }

        // A null or zero user id gives false without any query.
        if (userId == null || userId == 0) {
            return false;
        }

        if (roleId == null || roleId.length == 0) {
            return false;
        }

        if (PermissionServiceHelper.isSuperUser(userId)) {
            return true;
        }

        // Switches and the user's role orgs are fetched once for all centers rather than per
        // center.
        Map<String, Boolean> paramBatch = TeamLeaderApi.getOpenTeamLeaderByBatch(sscIds);
        Set<Long> orgs = TeamLeaderApi.getOrgByUserAndRole(userId, roleId);

        // Returns true at the first center whose switch is off or missing, or that is on and
        // covered by a role; false only when every center is on and uncovered. Example: [1, 2]
        // with 1 on but uncovered and no entry for 2 gives true at 2.
        for (Long sscId : sscIds) {
            Boolean isOpenTeamLeader = paramBatch.get(String.valueOf(sscId));
            if (isOpenTeamLeader != null && isOpenTeamLeader) {
                // 开启控制的共享服务中心，判断用户是否拥有该共享服务中心的角色
                if (orgs.contains(sscId)) {
                    return true;
                }
                continue;
            }
            return true;
        }
        return false;

    }

    /**
     * Opens the task_errorpage form in a new main tab, captioned from one entry of paramMap.
     */
    public static void showForm(IFormView view, Map<String, String> paramMap) {
        Map<String, Object> map = new HashMap<>();
        map.put("formId", "task_errorpage");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submitintab_");
        if (paramMap.size() > 0) {
            // Only the first key in the map's iteration order is used; its value is passed as the
            // text and the key as the resource key.
            String key = new ArrayList<>(paramMap.keySet()).get(0);
            showParameter.setCaption(ResManager.loadKDString(String.valueOf(paramMap.get(key)), key, "ssc-task-formplugin"));
        }
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }


    /**
     * 判断用户是否是任务协作组主管
     *
     * @param orgIdList 共享服务中心id
     * @param userId    用户id
     * @return true or false
     */
    public static boolean isUserGroupLeader(List<Long> orgIdList, Long userId) {

        // An empty or null list returns false without querying; otherwise the query needs a
        // task_usergroup whose createorg is in the list and an entry row for this user with
        // teamleader set.
        if (CollectionUtils.isNotEmpty(orgIdList)) {
            QFilter qFilter = new QFilter("createorg", "in", orgIdList);
            qFilter.and("entryentity.userfield", "=", userId);
            qFilter.and("entryentity.teamleader", "=", Boolean.TRUE);
            return QueryServiceHelper.exists("task_usergroup", new QFilter[]{qFilter});
        }
        return false;
    }

    @Deprecated
    public static boolean isTeamleader(String orgId, Long userId) {
        // Same test as isUserGroupLeader for one org given as a string, which must parse as a
        // long, but loads the matching groups instead of running an exists query.
        QFilter qFilter = new QFilter("createorg", "=", Long.valueOf(orgId));
        qFilter.and("entryentity.userfield", "=", userId);
        qFilter.and("entryentity.teamleader", "=", Boolean.TRUE);
        DynamicObject[] groups = BusinessDataServiceHelper.load("task_usergroup", "id,name", new QFilter[]{qFilter});

        if (groups != null && groups.length != 0) {
            return true;
        }
        return false;
    }

    //获取数据中心下拉数据源，businessmanage首页和usergroup列表相同  businessmanageindex
    @Deprecated
    public static List<ComboItem> getSscenters(Long userid, String formId) {
        // Delegates with the app id fixed to "ssc".
        return getSscenters(userid, formId, "ssc");
    }

    //获取数据中心下拉数据源，businessmanage首页和usergroup列表相同  businessmanageindex
    public static List<ComboItem> getSscenters(Long userid, String formId, String appId) {
        // A blank app id falls back to "ssc" so the permission lookup always has an app.
        if (StringUtils.isBlank(appId)) {
            appId = "ssc";
        }
        HasPermOrgResult hasPermOrgs = PermissionServiceHelper.getAllPermOrgs(userid, "12", appId, formId, "47150e89000000ac");
        QFilter qFilter;
        // Super users and users with permission on all orgs see every org with fisscc = '1';
        // others only those of their permitted orgs.
        if (!hasPermOrgs.hasAllOrgPerm() && !PermissionServiceHelper.isSuperUser(userid)) {
            //没有全部组织权限且不是超级管理员
            List<Long> sscIdList = hasPermOrgs.getHasPermOrgs();

            // Only for the task_businessmanageindex form, the permitted list is pruned in place;
            // the method's return value is not needed because it removes from this same list.
            if ("task_businessmanageindex".equals(formId)) {
                //如果是首页，过滤掉开启业务组授权但用户无权限的共享服务中心
                TeamLeaderApi.siftNopermissionSscIds(userid, sscIdList, "HXLFBW8ZGNH", "HXLT47Z1L8S");
            }
            qFilter = new QFilter("id", "in", sscIdList);
            QFilter qFilter2 = new QFilter("fisscc", "=", '1');
            qFilter.and(qFilter2);
        } else {
            qFilter = new QFilter("fisscc", "=", '1');
        }

        String algoKey = TeamLeaderApi.class + "_getSscenters()_0";
        List<ComboItem> list = new ArrayList<>(10);

        // Try-with-resources closes the DataSet; column 0 (id) becomes the value and column 1
        // (name) the caption.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,name", new QFilter[]{qFilter}, null)) {
            for (Row row : dataSet) {
                ComboItem citem = new ComboItem();
                citem.setCaption(new LocaleString(row.getString(1)));
                citem.setValue(row.getString(0));
                list.add(citem);
            }
        }
        return list;
    }

    /**
     * Removes from sscIdList, in place, the centers whose switch is on but where the user has
     * neither a given role, a group isolation grant nor a task manage group, and returns that same
     * list.
     */
    public static List<Long> siftNopermissionSscIds(Long userId, List<Long> sscIdList, String... roleId) {

        // 1. 开启业务组授权的共享服务中心
        Map<String, Boolean> paramBatch = TeamLeaderApi.getOpenTeamLeaderByBatch(sscIdList);
        // Collecting into a map and taking its key set yields a mutable set of center ids with the
        // switch on, which the later steps shrink.
        Set<String> paramBatchKeys = paramBatch.entrySet().stream().filter(e -> e.getValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)).keySet();
        // With no center switched on, nothing needs filtering and the list is returned untouched.
        if (paramBatchKeys.size() == 0) {
            // 没有开启 一人多岗的共享服务中心 返回
            return sscIdList;
        }

        // 2. 得到拥有角色的共享服务中心
        Set<Long> orgs = TeamLeaderApi.getOrgByUserAndRole(userId, roleId);
        if (!orgs.isEmpty()) {
            // 拥有角色的共享服务中心不需要过滤
            paramBatchKeys.removeIf(next -> orgs.contains(Long.valueOf(next)));
        }

        // 校验 是否 需要按照 群组授权 隔离
        filterByGroupIsolation(userId, paramBatchKeys, ControlScenarioEnum.TASK_MANAGE_INDEX);
        // Each early return means every switched-on center was cleared, so no center is removed.
        if (paramBatchKeys.size() == 0) {
            return sscIdList;
        }

        //3. 用户是任务管理组的共享服务中心不需要过滤
        Iterator<String> iterator = paramBatchKeys.iterator();
        while (iterator.hasNext()) {
            String sscId = iterator.next();
            Set<Long> manageGroupSet = UserGroupHelper.getManageGroupOwnCtl(Long.valueOf(sscId), userId, false, null);
            if (CollectionUtils.isNotEmpty(manageGroupSet)) {
                //用户是任务管理组，则对应的共享服务中心从校验列表移除
                iterator.remove();
            }
        }
        if (paramBatchKeys.size() == 0) {
            return sscIdList;
        }
        // 删掉 没有 角色的共享服务中心
        Iterator<Long> iterator1 = sscIdList.iterator();
        // Whatever keys remain are the centers to drop; ids are turned into strings to match the
        // string keys. Example: [10, 20, 30], switch on for 10 and 20, a role on 10 and nothing
        // for 20, gives [10, 30].
        while (iterator1.hasNext()) {
            if (paramBatchKeys.contains(iterator1.next() + "")) {
                iterator1.remove();
            }
        }
        return sscIdList;
    }

    /**
     * 根据管控场景- 对 待校验的共享服务中心组织 列表进行过滤
     */
    public static void filterByGroupIsolation(Long userId, Set<String> paramBatchKeys, ControlScenarioEnum controlScenario) {
        // Changes the caller's set in place; a null or empty set is left as is and isolation is
        // not queried.
        if (CollectionUtils.isNotEmpty(paramBatchKeys)) {
            log.info("TeamLeaderApi.filterByGroupIsolation before, paramBatchKeys = {}:", paramBatchKeys.size());
            // 群组隔离控制
            List<Long> sscIdList = new ArrayList<>(8);
            for (String sscIdStr : paramBatchKeys) {
                sscIdList.add(Long.valueOf(sscIdStr));
            }
            Map<Long, Boolean> isAdminRoleMap = SscEventDistributor.checkGroupIsolation(userId, sscIdList, controlScenario);
            // A center is removed only when isolation maps it to true; false or no entry keeps it
            // in the set for later checks.
            paramBatchKeys.removeIf(next -> {
                Long sscId = Long.valueOf(next);
                return isAdminRoleMap.containsKey(sscId) && isAdminRoleMap.get(sscId);
            });
            log.info("TeamLeaderApi.filterByGroupIsolation after, paramBatchKeys = {}:", paramBatchKeys.size());
        }

    }


    @SdkDeprecated
    public static boolean getBooleanParam(String paramKey, long orgId, boolean defVal) {
        // Reads the parameter from the cached app parameters of the center's app; a null value
        // gives the default, any other value is cast to Boolean.
        AppParam param = DutyManageDataHelper.getAppParamBySsc(orgId);
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        boolean result = defVal;
        if (null != params) {
            result = (Boolean) params;
        }
        return result;
    }

    /**
     * Keys of the result are the keys the batch helper returns; orgs with a null parameter map or
     * a missing or non-Boolean value are left out, so callers must treat absence as off.
     */
    public static Map<String, Boolean> getParamBatch(String paramKey, List<Long> orgIds) {
        log.info("TeamLeaderApi.getParamBatch orgIds：" + orgIds);
        Map<String, Map<String, Object>> stringMapMap = DutyManageDataHelper.getBatchAppParam(orgIds);
        log.info("TeamLeaderApi.getParamBatch stringMapMap：" + stringMapMap);
        Map<String, Boolean> map = new HashMap<>(16);
        stringMapMap.forEach((key, value) -> {
            if (value != null) {
                Object paramK = value.get(paramKey);
                if (paramK instanceof Boolean) {
                    map.put(key, (Boolean) paramK);
                }
            }
        });
        log.info("TeamLeaderApi.getParamBatch size = {}", map.size());
        return map;
    }

    public static Map<String, Boolean> getOpenTeamLeaderByBatch(List<Long> orgIdList) {
        log.info("TeamLeaderApi.getOpenTeamLeaderByBatch start");
        Map<String, Boolean> map = new HashMap<>(16);
        // A null or empty list returns an empty map before the root org is looked up.
        if (CollectionUtils.isEmpty(orgIdList)) {
            log.info("TeamLeaderApi.getOpenTeamLeaderByBatch orgIdList is empty");
            return map;
        }

        Long rootOrgId = TeamLeaderApi.getSscViewRootOrgId();

        // With the root's groupleaderctl true, the root's usegrouptl value is copied to every
        // requested org. Example: root value true for orgs [5, 6] gives {"5": true, "6": true}.
        if (rootOrgId != null && rootOrgId != 0L) {
            AppParam appParam = DutyManageDataHelper.getAppParamBySsc(rootOrgId);
            Object rootParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "groupleaderctl");
            if (rootParam != null) {
                boolean result = (Boolean) rootParam;
                if (result) {
                    boolean openTeamLeader = TeamLeaderApi.getBooleanParam("usegrouptl", rootOrgId, false);
                    for (Long orgId : orgIdList) {
                        map.put(String.valueOf(orgId), openTeamLeader);
                    }
                    log.info("TeamLeaderApi.getOpenTeamLeaderByBatch size = {}, rootOrgId = {} , openTeamLeader = {}", map.size(), rootOrgId, openTeamLeader);
                    return map;
                }
            }
        }
        // Otherwise each org's own usegrouptl is read in one batch call.
        return TeamLeaderApi.getParamBatch("usegrouptl", orgIdList);

    }

    public static boolean isOpenTeamleader(String orgId) {
        Long rootOrgId = TeamLeaderApi.getSscViewRootOrgId();

        // The same root-first precedence as getOpenTeamLeaderByBatch, for a single org given as a
        // string that must parse as a long.
        if (rootOrgId != null && rootOrgId != 0L) {
            AppParam appParam = DutyManageDataHelper.getAppParamBySsc(rootOrgId);
            Object rootParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "groupleaderctl");
            if (rootParam != null) {
                boolean result = (Boolean) rootParam;
                if (result) {
                    boolean openTeamLeader = TeamLeaderApi.getBooleanParam("usegrouptl", rootOrgId, false);
                    log.info("TeamLeaderApi.isOpenTeamleader subOrgId = {}, rootOrgId = {} , openTeamLeader = {}", orgId, rootOrgId, openTeamLeader);
                    return openTeamLeader;
                }
            }
        }
        boolean openSubOrg = TeamLeaderApi.getBooleanParam("usegrouptl", Long.parseLong(orgId), false);
        log.info("TeamLeaderApi.isOpenTeamleader subOrgId = {}, rootOrgId = {} , openSubOrg = {}", orgId, rootOrgId, openSubOrg);
        return openSubOrg;
    }

    /**
     * Looks up the root org of the view of type "12"; the result is null when the map has no entry
     * for that view, so callers test for null and zero.
     */
    private static Long getSscViewRootOrgId() {
        List<Long> viewIdList = new ArrayList<>();
        Long sscViewId = OrgUnitServiceHelper.getViewIdByType("12");
        viewIdList.add(sscViewId);
        Map<Long, Long> rootOrgIdMap = OrgUnitServiceHelper.getRootOrgId(viewIdList);
        return rootOrgIdMap.get(sscViewId);
    }

    /**
     * 针对 任务管理组的判断，日常管理员和系统管理员不受控
     *
     * @return true - 表示用户任务管理组受控
     */
    public static boolean isGroupOwnCtl(Long orgId, Long userId) {

        // Returns true only when the groupownctl switch is on and the user fails the admin check,
        // including group isolation for the TASK_USERGROUP scenario.
        boolean isOpenGroupOwnCtl = TeamLeaderApi.isOpenGroupOwnCtl(orgId);
        if (isOpenGroupOwnCtl) {
            // 参数开关前提下，判定是否是日常管理员或者系统管理员
            boolean isSysAdminAndAllRight = TeamLeaderApi.isAdminRoleByControlScenario(String.valueOf(orgId), userId, ControlScenarioEnum.TASK_USERGROUP, "HXLFBW8ZGNH", "HXLT47Z1L8S");
            return !isSysAdminAndAllRight;
        }
        return false;

    }

    /**
     * Same precedence as isOpenTeamleader, but reads "groupownctl"; the root only overrides when
     * its "groupleaderctl" is true.
     */
    public static boolean isOpenGroupOwnCtl(Long orgId) {
        Long rootOrgId = TeamLeaderApi.getSscViewRootOrgId();

        if (rootOrgId != null && rootOrgId != 0L) {
            AppParam appParam = DutyManageDataHelper.getAppParamBySsc(rootOrgId);
            Object rootParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "groupleaderctl");
            if (rootParam != null) {
                boolean result = (Boolean) rootParam;
                if (result) {
                    boolean openTeamLeader = TeamLeaderApi.getBooleanParam("groupownctl", rootOrgId, false);
                    log.info("TeamLeaderApi.isOpenGroupOwnCtl subOrgId = {}, rootOrgId = {} , openTeamLeader = {}", orgId, rootOrgId, openTeamLeader);
                    return openTeamLeader;
                }
            }
        }
        boolean openSubOrg = TeamLeaderApi.getBooleanParam("groupownctl", orgId, false);
        log.info("TeamLeaderApi.isOpenGroupOwnCtl subOrgId = {}, rootOrgId = {} , openSubOrg = {}", orgId, rootOrgId, openSubOrg);
        return openSubOrg;
    }


}
