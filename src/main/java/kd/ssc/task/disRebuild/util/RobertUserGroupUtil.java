/*
 * Answers robot user-group questions for a shared service centre by querying the "task_usergroup"
 * entity through the platform's query and load helpers. Each method builds its own QFilter array,
 * and the class keeps no state beyond the entity name. The short checkRedistribution overload
 * passes PASS as the result to the longer one. getRobertGroup and getRobertGroupMap load enabled
 * robot groups, and checkRedistributionByLocalNode inspects such a loaded group's
 * "redistributionnew" value.
 */
package kd.ssc.task.disRebuild.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.ssc.task.common.AutoProcessResultEnum;

public class RobertUserGroupUtil {
	
	private static final String ENTITY = "task_usergroup";

	/**
	 * Returns true only when the group id exists, is enabled, is flagged as a robot group and was
	 * created by sscId; all four filters must match.
	 */
	public static boolean isRobort(long sscId, long groupId) {
		
		QFilter qFilter1 = new QFilter("enable", "=", true);
		QFilter qFilter2 = new QFilter("id", "=", groupId);
		QFilter qFilter3 = new QFilter("isrobots", "=", true);
		QFilter qFilter4 = new QFilter("createorg", "=", sscId);
		return QueryServiceHelper.exists(ENTITY, new QFilter[] { qFilter1, qFilter2, qFilter3, qFilter4 });
		
	}
	
	public static boolean isRobort(long sscId, long groupId, long userId) {

		String selectFields = "entryentity.userfield.id";
		QFilter qFilter1 = new QFilter("enable", "=", true);
		QFilter qFilter2 = new QFilter("id", "=", groupId);
		QFilter qFilter3 = new QFilter("isrobots", "=", true);
		QFilter qFilter4 = new QFilter("createorg", "=", sscId);
		// The query yields one row per entry line, so a group with three users gives three rows,
		// each carrying one user id under the same field path.
		DynamicObjectCollection users = QueryServiceHelper.query(ENTITY, selectFields, new QFilter[] { qFilter1, qFilter2, qFilter3, qFilter4 });
		// An empty result means the group failed a filter or has no entry lines; either way the
		// user is not a robot member.
		if(users == null || users.isEmpty())return false;
		for (DynamicObject dyo : users) {
			if(dyo.getLong(selectFields) == userId) {
				return true;
			}
		}
		return false;
		
	}
	
	/**
     * @Param isRobot 当前节点配置是否走机器人
     * @Param person 当前处理人id
     * @Param group 当前工作流的用户组
     * @return 是否需要跳过重新指派接口
     */
	public static boolean checkRedistribution(boolean isRobot,Long person,long group){
        // Because PASS is supplied, the user-membership check runs whenever the group is a robot
        // group with reassignment enabled.
        return checkRedistribution(isRobot,person,group,AutoProcessResultEnum.PASS.getValue());
    }

    /**
     * @Param isRobot 当前节点配置是否走机器人
     * @Param person 当前处理人id
     * @Param group 当前工作流的用户组
     * @Param autoProcessResult 当前工单是否通过自动审核标识
     * @return 是否需要跳过重新指派接口
     */
    public static boolean checkRedistribution(boolean isRobot,Long person,long group,String autoProcessResult){
        // A node not configured for the robot always skips reassignment, without any query.
        if (!isRobot){
            return true;
        }
        QFilter id = new QFilter("id","=",group);
        QFilter enable = new QFilter("enable","=","1");
        QFilter usestatus = new QFilter("entryentity.usestatus","=","1");
        // loadSingle returns null when no group matches, and the method then falls through to
        // false.
        DynamicObject userGroupDo = BusinessDataServiceHelper.loadSingle(ENTITY,"id,isrobots,entryentity.userfield,redistributionnew",new QFilter[]{id,enable,usestatus});
        if (null!=userGroupDo){
            boolean isRobots = userGroupDo.getBoolean("isrobots");
            String redistributionNew = userGroupDo.getString("redistributionnew");
            // Any "1" anywhere in the stored string counts as "reassign to the original node".
            boolean redistribution = StringUtils.isNotEmpty(redistributionNew) && redistributionNew.contains("1");/*是否重新指派到原节点:1>是*/
            /*自动处理中判断当前处理人是否在当前工作流关联的用户组中*/
            if(isRobots&&redistribution){
                // Only PASS and PASS_SMART results lead to the membership check; any other result
                // returns false.
                boolean pass = AutoProcessResultEnum.PASS.getValue().equals(autoProcessResult)||AutoProcessResultEnum.PASS_SMART.getValue().equals(autoProcessResult);
                if(pass){
                    DynamicObjectCollection clos = userGroupDo.getDynamicObjectCollection("entryentity");
                    for(DynamicObject clo:clos){
                        Long userId = clo.getLong("userfield.id");
                        // Long.equals compares values, so a person of 1001 matches an entry whose
                        // user id is 1001; a null person never matches.
                        if(userId.equals(person)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断是否需要重新分配给本节点处理
     * @param isRobot
     * @param autoProcessResult
     * @param robertGroupDo
     */
    public static boolean checkRedistributionByLocalNode(boolean isRobot, String autoProcessResult, DynamicObject robertGroupDo) {
        // Only non-robot nodes whose result is NO_PASS, NO_PASS_SMART or ARTIFICIAL_SMART, and
        // that have a loaded group, qualify.
        if (!isRobot
                && (AutoProcessResultEnum.NO_PASS.getValue().equals(autoProcessResult)||
                    AutoProcessResultEnum.NO_PASS_SMART.getValue().equals(autoProcessResult)||
                    AutoProcessResultEnum.ARTIFICIAL_SMART.getValue().equals(autoProcessResult))
                && StringUtils.isNotEmpty(autoProcessResult)
                && robertGroupDo!=null) {
            //是否重新指派到原节点:0>否，1>是
            String redistributionNew = robertGroupDo.getString("redistributionnew");
            // Here "0" means reassign to this node; a stored value containing both "0" and "1"
            // passes both this check and checkRedistribution.
            return StringUtils.isNotEmpty(redistributionNew) && redistributionNew.contains("0");
        } else {
            return false;
        }
    }
    
    /**
     * 查询启用的机器人用户组
     * @param sscId
     */
    public static DynamicObject getRobertGroup(long sscId) {
    	QFilter sscFilter =  new QFilter("createorg","=",sscId);
    	QFilter robertFilter = new QFilter("isrobots","=","1");
    	QFilter enableFilter = new QFilter("enable","=","1");
    	QFilter[] filters = new QFilter[]{sscFilter, robertFilter, enableFilter};
        DynamicObject robertGroupDo = null;
        // The existence check comes first, so null is returned when the centre has no enabled
        // robot group.
        if (QueryServiceHelper.exists(ENTITY,filters)) {
            robertGroupDo = BusinessDataServiceHelper.loadSingle(ENTITY,"id,isrobots,entryentity.userfield,entryentity.usestatus,redistributionnew",filters);
        }
        return robertGroupDo;
    }
    
    /**
     * 查询启用的机器人用户组
     * @param sscId
     * @return 用户组id为key，用户组对象为value
     */
    public static Map<Long,DynamicObject> getRobertGroupMap(long sscId) {
    	QFilter sscFilter =  new QFilter("createorg","=",sscId);
    	QFilter robertFilter = new QFilter("isrobots","=","1");
    	QFilter enableFilter = new QFilter("enable","=","1");
    	QFilter[] filters = new QFilter[]{sscFilter, robertFilter, enableFilter};
        // The map stays null rather than empty when nothing matches, so callers must null-check
        // it.
        Map<Long,DynamicObject> robertGroupMap = null;
        if (QueryServiceHelper.exists(ENTITY,filters)) {
           DynamicObject[] sscGroups = BusinessDataServiceHelper.load(ENTITY,"id,isrobots,entryentity.userfield,entryentity.usestatus,redistributionnew",filters);
           robertGroupMap = new HashMap<>(sscGroups.length);
           for (DynamicObject group : sscGroups) {
			Long groupId = group.getLong("id");
			// Keys come from each group's id.
			robertGroupMap.put(groupId,group);
		}
        }
        return robertGroupMap;
    }
}
