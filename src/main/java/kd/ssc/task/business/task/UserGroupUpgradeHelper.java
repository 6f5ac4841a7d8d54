/*
 * Migrates historical user-group data on the task_usergroup entity, where rows with isgroup "1"
 * are classifies and rows with isgroup "0" are user groups. Each migration locates or creates a
 * top-level classify per shared center through getOrCreateClassify, then hangs groups under it
 * with level set to the classify level plus one. checkTaskWorkGroupUpdate gates
 * upgradeHisTaskWorkGroup: it allows conversion only while a center has enabled work groups and no
 * classify yet. Classifies are saved as soon as they are created, before the groups that point at
 * them.
 */
package kd.ssc.task.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 用户组历史数据升级：没有分类的用户组归入共享中心的默认分类；由工作组生成用户组
 */
public class UserGroupUpgradeHelper {
    private static final Log log = LogFactory.getLog(UserGroupUpgradeHelper.class);

    private static final String ENTITY_USERGROUP = "task_usergroup";
    private static final String DEFAULT_NUMBER = "default";
    private static final String WORKGROUP_NUMBER = "workgroup";

    /**
     * 没有上级分类的用户组移到其共享中心的默认分类下（没有时新建一级默认分类）；出错时为false
     */
    public static boolean upgradeHisUserGroupToDefault() {
        try {
            QFilter groupFilter = new QFilter("isgroup", "=", "0");
            // Parent 0 and a null parent both count as having no classify, so both kinds of orphan
            // are picked up.
            QFilter noParent = new QFilter("parent", "=", 0L).or(QFilter.isNull("parent"));
            DynamicObject[] groups = BusinessDataServiceHelper.load(ENTITY_USERGROUP, "id,createorg,parent,level",
                    new QFilter[] {groupFilter, noParent});
            // Caches one classify per shared center, so a center with many orphan groups triggers
            // only one lookup or insert.
            Map<Long, DynamicObject> defaultClassifies = new HashMap<>(4);
            for (DynamicObject group : groups) {
                long sscId = group.getLong("createorg.id");
                DynamicObject classify = defaultClassifies.computeIfAbsent(sscId,
                        k -> getOrCreateClassify(k, DEFAULT_NUMBER, ResManager.loadKDString("默认分类",
                                "UserGroupUpgradeHelper_0", "ssc-task-formplugin")));
                group.set("parent", classify.getPkValue());
                // A new default classify has level 1, so its groups get level 2.
                group.set("level", classify.getInt("level") + 1);
            }
            // Groups are saved in one batch, and only when there is at least one.
            if (groups.length > 0) {
                SaveServiceHelper.save(groups);
            }
            return true;
        } catch (RuntimeException e) {
            log.error("用户组历史数据升级异常", e);
            return false;
        }
    }

    /** 共享中心有启用的工作组，且还没有用户组分类时，可由工作组生成用户组 */
    public static boolean checkTaskWorkGroupUpdate(Long sscId) {
        QFilter sscFilter = new QFilter("createorg", "=", sscId);
        // Any existing classify blocks conversion, including a default classify created by
        // upgradeHisUserGroupToDefault, so running that migration first makes this return false.
        return QueryServiceHelper.exists("task_workgroup", new QFilter[] {sscFilter, new QFilter("enable", "=", "1")})
                && !QueryServiceHelper.exists(ENTITY_USERGROUP, new QFilter[] {sscFilter, new QFilter("isgroup", "=", "1")});
    }

    /**
     * 由共享中心的启用工作组生成用户组（编号、名称、成员相同，首个成员为组长），放在一级分类“工作组”下
     */
    public static OperationResult upgradeHisTaskWorkGroup(Long sscId) {
        // The classify is loaded or created and saved even when the center has no enabled work
        // groups.
        DynamicObject classify = getOrCreateClassify(sscId, WORKGROUP_NUMBER,
                ResManager.loadKDString("工作组", "UserGroupUpgradeHelper_1", "ssc-task-formplugin"));
        DynamicObject[] workGroups = BusinessDataServiceHelper.load("task_workgroup", "id,number,name,entryentity.user",
                new QFilter[] {new QFilter("createorg", "=", sscId), new QFilter("enable", "=", "1")}, "number");
        List<DynamicObject> groups = new ArrayList<>(workGroups.length);
        for (DynamicObject workGroup : workGroups) {
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject(ENTITY_USERGROUP);
            group.set("number", workGroup.getString("number"));
            group.set("name", workGroup.getString("name"));
            group.set("createorg", sscId);
            group.set("orgfield", sscId);
            group.set("isgroup", "0");
            group.set("enable", "1");
            group.set("parent", classify.getPkValue());
            group.set("level", classify.getInt("level") + 1);
            DynamicObjectCollection users = group.getDynamicObjectCollection("entryentity");
            for (DynamicObject member : workGroup.getDynamicObjectCollection("entryentity")) {
                DynamicObject user = users.addNew();
                user.set("userfield", member.getLong("user.id"));
                user.set("usestatus", true);
                // After addNew the collection includes the new row, so the size is 1 only for the
                // first member; members A, B, C make A the only team leader.
                user.set("teamleader", users.size() == 1);
            }
            groups.add(group);
        }
        // Goes through the save operation rather than a direct save, and hands its result back to
        // the caller.
        return OperationServiceHelper.executeOperate("save", ENTITY_USERGROUP, groups.toArray(new DynamicObject[0]), null);
    }

    /**
     * Matches an existing classify on center, isgroup "1" and number, so each center holds at most
     * one classify per number made here.
     */
    private static DynamicObject getOrCreateClassify(long sscId, String number, String name) {
        DynamicObject classify = BusinessDataServiceHelper.loadSingle(ENTITY_USERGROUP, "id,level", new QFilter[] {
            new QFilter("createorg", "=", sscId), new QFilter("isgroup", "=", "1"), new QFilter("number", "=", number)});
        if (classify == null) {
            classify = BusinessDataServiceHelper.newDynamicObject(ENTITY_USERGROUP);
            classify.set("number", number);
            classify.set("name", name);
            classify.set("createorg", sscId);
            classify.set("orgfield", sscId);
            classify.set("isgroup", "1");
            classify.set("enable", "1");
            classify.set("status", "C");
            classify.set("level", 1);
            // Saved right away so callers can use its primary key as the parent of their groups.
            SaveServiceHelper.save(new DynamicObject[] {classify});
        }
        return classify;
    }
}
