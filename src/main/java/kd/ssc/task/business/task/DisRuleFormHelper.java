/*
 * Edits and filters the user group list that the assignment rule form keeps as JSON text, and
 * builds the rule's condition text. Each update parses the text into a list of maps and then finds
 * the group by userGroupId, or appends a new one with the next seq. It changes that group in place
 * and serialises the whole list back. Search filtering removes groups from a list the caller
 * passes in, and buildFilterString joins the bill and credit conditions with AND.
 */
package kd.ssc.task.business.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.util.StringUtils;

/**
 * 分配规则界面的用户组缓存（用户组id、名称、备注、序号及组织列表的JSON）与规则条件文本
 */
public class DisRuleFormHelper {

    /**
     * 用户组增加组织（已有的组织不重复加）；缓存里没有该用户组时加在最后。remark为null时不改备注
     */
    public static String updateGroupInfoByAddOrg(String cacheInfo, long userGroupId, String remark,
            Map<Long, String> orgIdNameMap) {
        List<Map<String, Object>> groupInfoList = read(cacheInfo);
        Map<String, Object> group = findOrAdd(groupInfoList, userGroupId);
        if (remark != null) {
            group.put("remark", remark);
        }
        List<Map<String, Object>> orgList = orgList(group);
        for (Map.Entry<Long, String> org : orgIdNameMap.entrySet()) {
            // Stored ids are compared by parsing their string form, so the numeric type the JSON
            // was read back as does not matter.
            boolean exists = orgList.stream().anyMatch(o -> org.getKey() == Long.parseLong(o.get("orgId").toString()));
            if (!exists) {
                orgList.add(org(org.getKey(), org.getValue()));
            }
        }
        return SerializationUtils.toJsonString(groupInfoList);
    }

    /**
     * 用新用户组、名称、备注和组织替换原用户组（保持其序号）；原用户组不在缓存中时加在最后
     */
    public static String updateGroupInfoByAll(String cacheInfo, long oldUserGroupId, long newUserGroupId,
            String newUserGroupName, String remark, Map<Long, String> orgIdNameMap) {
        List<Map<String, Object>> groupInfoList = read(cacheInfo);
        // If the old id is absent, findOrAdd first appends a group under that id, and the next
        // line replaces it. The new group then ends up last, with the old id gone.
        Map<String, Object> group = findOrAdd(groupInfoList, oldUserGroupId);
        group.put("userGroupId", newUserGroupId);
        group.put("userGroupName", newUserGroupName);
        // Unlike the add-org update, a null remark here overwrites the stored one.
        group.put("remark", remark);
        // The org list is rebuilt only from the map, which drops every org that is not in it.
        List<Map<String, Object>> orgList = new ArrayList<>(orgIdNameMap.size());
        orgIdNameMap.forEach((id, name) -> orgList.add(org(id, name)));
        group.put("orgList", orgList);
        return SerializationUtils.toJsonString(groupInfoList);
    }

    /**
     * 只留下满足全部查询条件的用户组：all查用户组名称、备注和组织名称，其余按字段查（用户组、备注、组织）；查询值为空时都满足
     */
    public static void filterGroupInfoBySearch(List<Map<String, Object>> searchFields, List<Map<String, Object>> groupInfoList) {
        Iterator<Map<String, Object>> it = groupInfoList.iterator();
        while (it.hasNext()) {
            Map<String, Object> group = it.next();
            for (Map<String, Object> search : searchFields) {
                // A group survives only if every search entry matches it. The first miss removes
                // the group and stops the check. A missing searchValue becomes empty text, and
                // empty text always matches.
                if (!matches(group, String.valueOf(search.get("searchField")), Objects.toString(search.get("searchValue"), ""))) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * 规则条件文本：单据条件，有信用等级条件时再加上信用等级条件
     */
    public static String buildFilterString(String billFilter, String creditFilter, String creditLevelJson) {
        // Credit applies only when both strings are non-blank and the level JSON's filterRow array
        // has entries. For example, bill 'a' with credit 'b' gives 'a AND b', and a blank bill
        // condition gives just 'b'.
        boolean hasCredit = StringUtils.isNotBlank(creditFilter) && StringUtils.isNotBlank(creditLevelJson)
                && !JSON.parseObject(creditLevelJson).getJSONArray("filterRow").isEmpty();
        if (!hasCredit) {
            return billFilter == null ? "" : billFilter;
        }
        return StringUtils.isBlank(billFilter) ? creditFilter : billFilter + " AND " + creditFilter;
    }

    /**
     * Field names are matched by prefix, so any field that starts with usergroup, remark or org
     * selects that part. 'all' searches all three parts, and a hit in any one of them is enough.
     */
    private static boolean matches(Map<String, Object> group, String field, String value) {
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        boolean all = "all".equals(field);
        if ((all || field.startsWith("usergroup")) && contains(group.get("userGroupName"), value)) {
            return true;
        }
        if ((all || field.startsWith("remark")) && contains(group.get("remark"), value)) {
            return true;
        }
        if (all || field.startsWith("org")) {
            for (Map<String, Object> org : orgList(group)) {
                if (contains(org.get("orgName"), value)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(Object text, String value) {
        // Case-sensitive substring match; a missing text never matches.
        return text != null && text.toString().contains(value);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> read(String cacheInfo) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (StringUtils.isNotEmpty(cacheInfo)) {
            for (Object o : JSONArray.parseArray(cacheInfo)) {
                list.add((Map<String, Object>) o);
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> orgList(Map<String, Object> group) {
        // A group without an orgList gets an empty list stored on it, so later additions land in
        // the group itself.
        Object orgs = group.get("orgList");
        if (orgs == null) {
            orgs = new ArrayList<Map<String, Object>>();
            group.put("orgList", orgs);
        }
        return (List<Map<String, Object>>) orgs;
    }

    private static Map<String, Object> findOrAdd(List<Map<String, Object>> groupInfoList, long userGroupId) {
        for (Map<String, Object> group : groupInfoList) {
            if (userGroupId == Long.parseLong(group.get("userGroupId").toString())) {
                return group;
            }
        }
        // A new group takes the highest existing seq plus one. For example, seqs 1, 4 and 2 give
        // 5, and an empty list gives 1.
        int seq = 0;
        for (Map<String, Object> group : groupInfoList) {
            seq = Math.max(seq, Integer.parseInt(group.get("seq").toString()));
        }
        Map<String, Object> group = new JSONObject(new HashMap<>(8));
        group.put("seq", seq + 1);
        group.put("userGroupId", userGroupId);
        group.put("orgList", new ArrayList<Map<String, Object>>());
        groupInfoList.add(group);
        return group;
    }

    private static Map<String, Object> org(Long orgId, String orgName) {
        Map<String, Object> org = new HashMap<>(2);
        org.put("orgId", orgId);
        org.put("orgName", orgName);
        return org;
    }
}
