/*
 * Backs the dialog that adds or edits a user-group classification inside one shared-service
 * centre, whose id, node id and status arrive as custom show parameters. afterCreateNewData fills
 * the model, the parent F7 is replaced by a tree dialog whose callback sets the parent, and
 * propertyChanged derives the level from the chosen parent. On OK the number is checked for
 * uniqueness, the parent is rechecked, and the record is saved through the save operation. The
 * page cache carries state between these steps: the original level, the moved node's child ids and
 * a JSON copy of the hierarchy. When an edit changes the level, all cached descendants are shifted
 * by the same difference.
 */
package kd.ssc.task.formplugin.usergroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.dto.UserGroupHierarchyDto;
import kd.ssc.task.business.task.UserGroupHelper;
import kd.ssc.utils.ObjectUtils;

/**
 * description: 共享中心下用户组分类FormPlugin
 */
public class TaskUserGroupClassifyFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(TaskUserGroupClassifyFormPlugin.class);


    /**
     * Marker id of the tree's root node; when currentNodeId equals it, a new classification is
     * created at the top level with no parent.
     */
    private static final String TREE_ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public static final String PARENT = "parent";

    private static final String CALLBACKID_SELECT_PARENT = "callBackId_select_parent";

    /**
     * Page-cache key holding a JSON list of the child ids returned by the parent-selection tree;
     * these are the records whose level is shifted on save.
     */
    public static final String CHILDRENIDLIST_JSON = "childrenIdListJson";

    /**
     * Page-cache key holding the Jackson JSON of the whole classification hierarchy, built once
     * per page and reused.
     */
    public static final String HIERARCHY_DTO_JSON = "userGroupHierarchyDto";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // sscId must be present as a numeric string; a missing value makes Long.valueOf fail
        // before any field is set.
        Long sscId = Long.valueOf((String) showParameter.getCustomParam("sscId"));
        this.getModel().setValue("sscId", sscId);
        OperationStatus status = showParameter.getStatus();
        String currentNodeId = (String) showParameter.getCustomParam("currentNodeId");
        // Adding under a node puts the new record one level below it, e.g. parentLevel 2 gives
        // level 3; adding at the root gives level 1 with no parent.
        if (OperationStatus.ADDNEW.equals(status)) {
            if (TREE_ROOT.equals(currentNodeId)) {
                this.getModel().setValue(PARENT, null);
                this.getModel().setValue("level", 1);
            } else {
                Integer parentLevel = (Integer) showParameter.getCustomParam("parentLevel");
                this.getModel().setValue(PARENT, currentNodeId);
                this.getModel().setValue("level", parentLevel + 1);
            }
        } else {
            // Any status other than ADDNEW is treated as editing an existing node, so
            // currentNodeId must then be a numeric id.
            DynamicObject curClassifyDo = UserGroupHelper.loadUserGroupClassify(sscId, Long.valueOf(currentNodeId));
            this.getModel().setValue("number", curClassifyDo.getString("number"));
            this.getModel().setValue("name", curClassifyDo.getString("name"));
            this.getModel().setValue(PARENT, curClassifyDo.getLong("parent.id"));
            int originalLevel = curClassifyDo.getInt("level");
            this.getModel().setValue("level", originalLevel);
            // Stored so that doSaveUserGroupClassify can compute how far the level moved; only
            // this edit branch writes it.
            this.getPageCache().put("originalLevel", String.valueOf(originalLevel));
            this.getModel().setValue("groupteamleader", curClassifyDo.get("groupteamleader"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");

        // 注册F7控件的监听对象。
        BasedataEdit group = this.getControl(PARENT);
        group.addBeforeF7SelectListener(this);
        // Opening the detail page of the parent field is suppressed so the field is only changed
        // through the tree dialog.
        group.addBeforeF7ViewDetailListener(event -> {
            BasedataEdit source = (BasedataEdit) event.getSource();
            String key = source.getKey();
            if (PARENT.equals(key)) {
                event.setCancel(true); // 取消默认查看详情
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(c.getKey())) {
            saveUserGroupClassify();
        }
    }


    /**
     * Reads the show parameters again rather than model fields, so the status and node being saved
     * are always those the dialog was opened with.
     */
    private void saveUserGroupClassify() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long sscId = Long.valueOf((String) showParameter.getCustomParam("sscId"));
        String currentNodeId = (String) showParameter.getCustomParam("currentNodeId");
        OperationStatus status = showParameter.getStatus();

        String number = (String) this.getModel().getValue("number");
        Object name = this.getModel().getValue("name");

        // Runs before the parent checks, so a duplicate number is reported even when the parent is
        // also invalid.
        boolean result = saveClassifyValidate(sscId, currentNodeId, status, number);
        if (!result) {
            this.getView().showTipNotification(ResManager.loadKDString("“共享中心”、“编号” 的组合值重复，请至少修改一项。", "TaskUserGroupClassifyFormPlugin_1", "ssc-task-formplugin"));
            return;
        }

        DynamicObject parent = (DynamicObject) this.getModel().getValue(PARENT);
        // 0 stands for "no parent" and is what gets written to the parent field for top-level
        // records.
        Long parentId = 0L;
        if (parent != null) {
            parentId = parent.getLong("id");

            // The parent is re-queried within this centre because it may have been removed after
            // it was picked.
            DynamicObject parentClassifyDo = UserGroupHelper.queryUserGroupClassify(sscId, parentId);
            if (parentClassifyDo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("上级分类不存在，请重新选择。", "TaskUserGroupClassifyFormPlugin_2", "ssc-task-formplugin"));
                return;
            }
        }
        // Rejects making a node its own parent; parentId stays 0 when no parent is set, so
        // top-level records never match.
        if (OperationStatus.EDIT.equals(status) && StringUtils.isNotEmpty(currentNodeId)
                && !TREE_ROOT.equals(currentNodeId) && parentId.equals(Long.valueOf(currentNodeId))) {
            this.getView().showTipNotification(ResManager.loadKDString("上级分类为当前用户组分类，请重新选择。", "TaskUserGroupClassifyFormPlugin_3", "ssc-task-formplugin"));
            return;
        }
        int level = (int) this.getModel().getValue("level");

        Object groupTeamLeader = this.getModel().getValue("groupteamleader");
        // A null result means nothing could be built to save and is reported as a generic save
        // failure.
        OperationResult operationResult = doSaveUserGroupClassify(sscId, currentNodeId, status, number, name, parentId,
                level, groupTeamLeader);
        if (operationResult != null) {
            if (operationResult.isSuccess()) {
                Map<String, Object> returnMap = new HashMap<>(8);
                returnMap.put("success", "true");
                // The caller receives only a success flag and is expected to refresh itself from
                // that.
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            } else {
                this.getView().showOperationResult(operationResult);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败。", "TaskUserGroupClassifyFormPlugin_4", "ssc-task-formplugin"));
        }
    }

    /**
     * 保存验证：共享中心与编号的组合不可重复
     */
    private boolean saveClassifyValidate(Long sscId, String currentNodeId, OperationStatus status, String number) {

        // Uniqueness is scoped by createorg, i.e. numbers may repeat across centres but not within
        // one.
        QFilter qFilter1 = new QFilter("createorg", "=", sscId);
        QFilter qFilter2 = new QFilter("number", "=", number);

        // When editing, the record itself is excluded, e.g. node 5 keeping number "A" does not
        // conflict with its own row.
        if (OperationStatus.EDIT.equals(status)) {
            QFilter qFilter3 = new QFilter("id", "!=", Long.valueOf(currentNodeId));
            qFilter2.and(qFilter3);
        }

        // Returns true when no other matching row exists, so true means the save may proceed.
        return !QueryServiceHelper.exists("task_usergroup", new QFilter[]{qFilter1, qFilter2});
    }

    /**
     * Builds the record to save from the form values and, on edit, also collects descendants whose
     * level must move; returns null for any status other than ADDNEW or EDIT, or when the edited
     * node cannot be loaded.
     */
    private OperationResult doSaveUserGroupClassify(Long sscId, String currentNodeId,
                                                    OperationStatus status, String number, Object name, Long parentId, int level, Object groupteamleader) {
        DynamicObject curClassifyDo = null;
        List<DynamicObject> curChildrenDoList = new ArrayList<>();
        if (OperationStatus.ADDNEW.equals(status)) {
            curClassifyDo = BusinessDataServiceHelper.newDynamicObject("task_usergroup");

            DynamicObject sscDo = BusinessDataServiceHelper.loadSingle(sscId, "bos_org", "id,number,name");
            // The centre org is written to both createorg and orgfield; createorg is the field
            // saveClassifyValidate filters on.
            curClassifyDo.set("createorg", sscDo);
            curClassifyDo.set("orgfield", sscDo);

            // 是否是用户组
            curClassifyDo.set("isgroup", 1);

            long currUserId = RequestContext.get().getCurrUserId();
            curClassifyDo.set("creator", currUserId);

            curClassifyDo.set("status", "C");
            curClassifyDo.set("enable", "1"); // 启用
        } else if (OperationStatus.EDIT.equals(status)) {
            Long curNodeId = Long.valueOf(currentNodeId);
            curClassifyDo = UserGroupHelper.loadUserGroupClassify(sscId, curNodeId);

            // Relies on afterCreateNewData having cached originalLevel for this edit.
            int originalLevel = Integer.parseInt(this.getPageCache().get("originalLevel"));
            // Example: a level-2 node moved under a level-3 parent becomes level 4, so levelDiff
            // is 2 and a level-3 child becomes level 5.
            int levelDiff = level - originalLevel;
            if (levelDiff != 0) {
                String childrenIdListJson = this.getPageCache().get(CHILDRENIDLIST_JSON);
                curChildrenDoList = getUpdateLevelChildrenList(sscId, curNodeId, childrenIdListJson, curChildrenDoList,
                        levelDiff);
            }
        }

        if (curClassifyDo == null) {
            return null;
        }

        curClassifyDo.set("number", number);
        curClassifyDo.set("name", name);

        // parentId is written as an id, with 0 for top level.
        curClassifyDo.set(PARENT, parentId);

        curClassifyDo.set("level", level);

        curClassifyDo.set("groupteamleader", groupteamleader);

        OperationResult operationResult = OperationServiceHelper
                .executeOperate("save", "task_usergroup", new DynamicObject[]{curClassifyDo}, null);

        // Descendants are saved only after the node itself saved successfully; their result is
        // only logged, and the value returned is that of the node's own save.
        if (operationResult.isSuccess() && CollectionUtils.isNotEmpty(curChildrenDoList)) {
            OperationResult operationResult2 = OperationServiceHelper.executeOperate("save",
                    "task_usergroup", curChildrenDoList.toArray(new DynamicObject[0]), null);
            log.info("更新下级分类级次：isSuccess = {}, curChildrenDoList size = {}",
                    operationResult2.isSuccess(),
                    curChildrenDoList.size());
        }

        return operationResult;
    }

    /**
     * Resolves the descendant ids either from the list cached by the tree callback or, if none was
     * cached, from the hierarchy's all-children map for the current node, then loads them and adds
     * levelDiff to each level.
     */
    private List<DynamicObject> getUpdateLevelChildrenList(Long sscId, Long curNodeId,
                                                           String childrenIdListJson, List<DynamicObject> curChildrenDoList, int levelDiff) {
        List<Long> childrenIdList;
        if (StringUtils.isNotEmpty(childrenIdListJson)) {
            childrenIdList = (List<Long>) SerializationUtils.fromJsonString(childrenIdListJson, List.class);
        } else {
            UserGroupHierarchyDto userGroupHierarchyDto = getUserGroupHierarchyDtoByCache(sscId);

            Map<Long, List<Long>> allChildrenMap = userGroupHierarchyDto.getAllChildrenMap();
            childrenIdList = allChildrenMap.get(curNodeId);
        }
        if (CollectionUtils.isNotEmpty(childrenIdList)) {
            DynamicObject[] curChildrenDos = UserGroupHelper
                    .loadUserGroupClassify(sscId, childrenIdList);
            // If nothing is loaded, the incoming list is returned unchanged and no descendant save
            // follows.
            if (curChildrenDos != null && curChildrenDos.length > 0) {
                // Arrays.asList gives a fixed-size view; it is only iterated and later turned back
                // into an array.
                curChildrenDoList = Arrays.asList(curChildrenDos);
            }

            for (DynamicObject curChildrenDo : curChildrenDoList) {
                int old = curChildrenDo.getInt("level");
                curChildrenDo.set("level", old + levelDiff);
            }
        }
        return curChildrenDoList;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit baseData = (BasedataEdit) e.getSource();
        String sourceMethod = e.getSourceMethod();

        String key = baseData.getKey();
        if (PARENT.equals(key)) {
            // Entering a value by number clears the parent instead, turning the node into a
            // top-level level-1 node and dropping any cached child list.
            if ("setItemByNumber".equals(sourceMethod)) {
                e.setCancel(true); // 取消默认弹出用户组列表
                this.getModel().setValue(PARENT, null);
                this.getModel().setValue("level", 1);
                this.getPageCache().put(CHILDRENIDLIST_JSON, null);
            } else if ("getLookUpList".equals(sourceMethod)) {
                e.setCancel(true);
            } else {
                e.setCancel(true); // 取消默认弹出用户组列表
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                String sscId = (String) showParameter.getCustomParam("sscId");
                // groupOwnCtl must be supplied as a Boolean custom parameter; unboxing a missing
                // value fails here.
                boolean groupOwnCtl = (boolean) showParameter.getCustomParam("groupOwnCtl");
                OperationStatus status = showParameter.getStatus();
                FormShowParameter classifyShowParameter = UserGroupHelper.showGroupClassifyTree(sscId, groupOwnCtl, false, true,
                        new CloseCallBack(this, CALLBACKID_SELECT_PARENT));
                // 修改操作，需要处理掉自己
                if (OperationStatus.EDIT.equals(status)) {
                    String currentNodeId = (String) showParameter.getCustomParam("currentNodeId");
                    // The current node id is handed to the tree as classifyId so it can treat the
                    // node being edited specially.
                    classifyShowParameter.setCustomParam("classifyId", currentNodeId);
                }
                this.getView().showForm(classifyShowParameter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        // The change set is read without a size check, so this assumes at least one change per
        // event.
        ChangeData changeData = e.getChangeSet()[0]; // 肯定是单选，所以取第一个就行

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long sscId = Long.valueOf((String) showParameter.getCustomParam("sscId"));

        // Only a non-empty parent changes the level here, to the parent's level plus one; clearing
        // the parent leaves the level as it was unless another path resets it.
        if (PARENT.equals(key)) {
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            Long classifyId = newValue == null ? null : newValue.getLong("id");
            if (classifyId != null && classifyId != 0) {
                DynamicObject curClassifyDo = UserGroupHelper.queryUserGroupClassify(sscId, classifyId);
                if (curClassifyDo != null) {
                    int newLevel = curClassifyDo.getInt("level") + 1;
                    this.getModel().setValue("level", newLevel);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Map<String, Object> returnMap = ObjectUtils.getObjectMap(e.getReturnData());
        // An empty or missing result means the tree dialog was closed without a choice.
        if (returnMap == null || returnMap.size() == 0) {
            // 如果没有返回数据，则什么操作都不做
            return;
        }

        if (CALLBACKID_SELECT_PARENT.equals(actionId)) {
            selectParentCallBack(returnMap);
        }
    }

    /**
     * The tree returns the chosen id as a string and optionally the ids of the descendants to
     * adjust; setting the parent lets propertyChanged derive the new level.
     */
    private void selectParentCallBack(Map<String, Object> returnMap) {
        String newClassifyId = (String) returnMap.get("newClassifyId");
        List<Long> childrenIdList = ObjectUtils.getLongList(returnMap.get("childrenIdList"));

        this.getModel().setValue(PARENT, Long.valueOf(newClassifyId));

        // An empty child list leaves any previously cached list in place.
        if (CollectionUtils.isNotEmpty(childrenIdList)) {
            this.getPageCache().put(CHILDRENIDLIST_JSON, SerializationUtils.toJsonString(childrenIdList));
        }
    }


    /**
     * 取页面缓存里的UserGroupHierarchyDto，如果没有，则新建
     *
     * @return UserGroupHierarchyDto
     */
    private UserGroupHierarchyDto getUserGroupHierarchyDtoByCache(Long sscId) {
        // Reads the cached JSON if present; otherwise loads all classifications of the centre,
        // builds the hierarchy and caches its JSON for later calls on this page.
        try {
            String hierarchyDtoJson = this.getPageCache().get(HIERARCHY_DTO_JSON);
            ObjectMapper mapper = new ObjectMapper();
            if (StringUtils.isEmpty(hierarchyDtoJson)) {
                List<DynamicObject> userGroupClassifyList = UserGroupHelper.loadUserGroupClassify(sscId);

                UserGroupHierarchyDto userGroupHierarchyDto = UserGroupHelper
                        .getUserGroupHierarchyDto(userGroupClassifyList);

                this.getPageCache().put(HIERARCHY_DTO_JSON, mapper.writeValueAsString(userGroupHierarchyDto));

                return userGroupHierarchyDto;
            } else {
                return mapper.readValue(hierarchyDtoJson, new TypeReference<UserGroupHierarchyDto>() {});
            }
        } catch (Exception e) {
            log.error("TaskUserGroupClassifyFormPlugin.getUserGroupHierarchyDtoByCache：Can't parse rightMapJson",
                    e);

            List<DynamicObject> userGroupClassifyList = UserGroupHelper.loadUserGroupClassify(sscId);
            return UserGroupHelper.getUserGroupHierarchyDto(userGroupClassifyList);
        }
    }

}
