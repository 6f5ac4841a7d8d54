/*
 * Carries two maps from a category id to the ids of all its descendant categories: one for every
 * category and one only for categories the current user has rights on. Both start empty, so a
 * fresh object never returns null. The setters keep the given map itself and the getters return
 * it, so a change made through one holder is seen by all.
 */
package kd.ssc.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户组分类的层级：每个分类的全部下级分类，以及当前用户有权限的分类及其全部下级
 */
public class UserGroupHierarchyDto {
    /** 分类id -> 全部下级分类id */
    private Map<Long, List<Long>> allChildrenMap = new HashMap<>();
    /** 有权限的分类id -> 其全部下级分类id */
    private Map<Long, List<Long>> rightMap = new HashMap<>();

    public Map<Long, List<Long>> getAllChildrenMap() {
        return allChildrenMap;
    }

    public void setAllChildrenMap(Map<Long, List<Long>> allChildrenMap) {
        this.allChildrenMap = allChildrenMap;
    }

    public Map<Long, List<Long>> getRightMap() {
        return rightMap;
    }

    public void setRightMap(Map<Long, List<Long>> rightMap) {
        this.rightMap = rightMap;
    }
}
