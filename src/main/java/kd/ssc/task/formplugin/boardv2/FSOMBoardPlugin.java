/*
 * Adapts the overall board page of the shared-center management platform. Before the form opens,
 * it forces a new browser page and cancels opening unless the user's permitted organizations
 * include one flagged as a shared center. After binding, it points the iframe at the board page
 * chosen by form id. The embedded page then talks back through customEvent, where content.msgType
 * selects init, loadData or loadUserGroupChart, and each branch sends a BoardResult from
 * BoardDataHelper back through postMessage. The organization being viewed lives in the page cache
 * under one key: init and loadData write it, and init and loadUserGroupChart read it.
 */
package kd.ssc.task.formplugin.boardv2;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.ssc.config.TaskParamHelper;
import kd.ssc.task.business.boardv2.facade.BoardDataHelper;
import kd.ssc.task.business.boardv2.pojo.BoardResult;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 针对共享中心数字化管理平台的整体看板适配
 */
public class FSOMBoardPlugin extends AbstractFormPlugin {

    /**
     * Key of the iframe control; afterBindData sets its src and postMessage sends results through
     * it.
     */
    private static final String IFRAMEAP = "iframeap";

    /**
     * Default board path used when the board_url task parameter is blank; getUrlSuffix supplies
     * the part appended after it.
     */
    private static final String URL = "kingdee/fi/ssc/som_index/default.html#/overall/";

    private static final Log log = LogFactory.getLog(FSOMBoardPlugin.class);

    /**
     * pageCache中KEY-当前用户查看的组织
     */
    private static final String PAGE_CACHE_CHECKED_OG = "page_cache_checked_org";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 打开新页签菜单
        FormShowParameter showParameter = e.getFormShowParameter().getShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.NewBrowserPage);

        String formId = showParameter.getFormId();
        long currUserId = RequestContext.get().getCurrUserId();
        // 取当前应用,platform_app表id
        String appId = e.getFormShowParameter().getAppId();
        // Without an app id on the show parameter, the permission lookup falls back to the som
        // app.
        if (StringUtils.isBlank(appId)) {
            appId = "som";
        }
        HasPermOrgResult allPermOrgs =
            PermissionServiceHelper.getAllPermOrgs(currUserId, "12", appId, formId, "47150e89000000ac");
        // Users with permission over all organizations, and super users, skip the shared-center
        // check and open the form directly.
        if (allPermOrgs.hasAllOrgPerm() || PermissionServiceHelper.isSuperUser(currUserId)) {
            return;
        }
        
        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        // With no permitted organization at all, no shared center can be in scope, so opening is
        // cancelled without querying bos_org.
        if (hasPermOrgs == null || hasPermOrgs.isEmpty()) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("您所在的组织没有“共享中心”职能类型，无法打开“整体看板”，请联系管理员。",
               "FSOMBoardPlugin_0", "ssc-task-formplugin"));
            return;
        }
        // 判断权限范围是否包含共享中心
        QFilter[] filters = new QFilter[2];
        // Opening is allowed only when at least one permitted organization in bos_org has fisscc
        // set to '1'; otherwise the same cancel message as in the empty case is shown.
        filters[0] = new QFilter("fisscc", "=", '1');
        filters[1] = new QFilter("id", "in", hasPermOrgs);
        boolean exists = QueryServiceHelper.exists("bos_org", filters);
        if (exists) {
            return;
        }
        e.setCancel(true);
        e.setCancelMessage(
            ResManager.loadKDString("您所在的组织没有“共享中心”职能类型，无法打开“整体看板”，请联系管理员。", "FSOMBoardPlugin_0", "ssc-task-formplugin"));

    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);

        IFrame iframe = getControl(IFRAMEAP);
        // A non-blank board_url parameter replaces the default path, and in both cases the
        // form-specific suffix is appended, e.g. the default path plus quality for
        // som_board_quality.
        String boardUrl = TaskParamHelper.getTaskParamByName("board_url");
        boardUrl = StringUtils.isBlank(boardUrl) ? URL : boardUrl;
        boardUrl = boardUrl + getUrlSuffix();
        iframe.setSrc(boardUrl);

    }

    /**
     * Messages from the embedded page arrive as a JSON string; missing args, content or msgType
     * are logged and ignored, and an unrecognised msgType does nothing.
     */
    public void customEvent(CustomEventArgs e) {

        // 接收iframe发出的数据
        if (StringUtils.isEmpty(e.getEventArgs())) {
            log.warn("customEvent() end. error: getEventArgs() is empty");
            return;
        }

        Map<String, Object> argMap = SerializationUtils.fromJsonString(e.getEventArgs(), LinkedHashMap.class);
        log.info("customEvent argMap : " + argMap.toString());

        Object content = argMap.get("content");
        if (content == null) {
            log.error("customEvent() end. error: content is null");
            return;
        }
        Map<String, Object> contentMap = (Map<String, Object>)content;
        String msgType = (String)contentMap.get("msgType");
        if (StringUtils.isEmpty(msgType)) {
            log.error("customEvent() end. error: mgsType is empty");
            return;
        }
        String board = (String)contentMap.get("board");
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("init".equalsIgnoreCase(msgType)) {
            // With an organization cached, init passes it with true as the second argument; with
            // nothing cached it passes 0 and false. The organization the result reports as checked
            // is then cached for later messages.
            String org = getPageCache().get(PAGE_CACHE_CHECKED_OG);
            // 读取默认看板数据
            BoardResult defaultBoard = new BoardDataHelper(appId).getDefaultBoard(
                    StringUtils.isNotBlank(org) ? Long.parseLong(org) : 0, StringUtils.isNotBlank(org), board);
            org = defaultBoard.getCheckedOrg();
            getPageCache().put(PAGE_CACHE_CHECKED_OG, org);

            // Round-tripping the BoardResult through JSON turns it into a plain ordered map, which
            // postMessage sends as the message content.
            postMessage(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(defaultBoard), LinkedHashMap.class),
                    msgType);
        }
        // 选中组织加载数据
        else if ("loadData".equalsIgnoreCase(msgType)) {
            // A missing org becomes the string "null", which toLong maps to 0, so the request is
            // dropped; a blank board is dropped too.
            long org = NumberUtils.toLong(contentMap.get("org") + "", 0);
            if (org == 0 || StringUtils.isBlank(board)) {
                return;
            }
            getPageCache().put(PAGE_CACHE_CHECKED_OG, String.valueOf(org));
            BoardResult defaultBoard = new BoardDataHelper(appId).getDefaultBoard(org, false, board);
            postMessage(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(defaultBoard), LinkedHashMap.class),
                    msgType);
        }
        // 切换人员分组加载对应数据
        else if ("loadUserGroupChart".equalsIgnoreCase(msgType)) {
            String orgStr = getPageCache().get(PAGE_CACHE_CHECKED_OG);
            // The group chart uses the cached organization, or 0 when none has been cached yet;
            // curClassifyId falls back to 0 the same way org does above.
            Long org = StringUtils.isNotBlank(orgStr) ? Long.parseLong(orgStr) : 0;
            Long curClassifyId = NumberUtils.toLong(contentMap.get("curClassifyId") + "", 0);
            String chartType = (String)contentMap.get("chartType");
            BoardResult defaultBoard = new BoardDataHelper(appId)
                    .loadUserGroupChart(org, curClassifyId, chartType);
            postMessage(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(defaultBoard), LinkedHashMap.class),
                    msgType);
        }

    }

    /**
     * Replies carry the same msgType the page sent, so the page can match each reply to its
     * request; origin "*" places no restriction on the target origin.
     */
    private void postMessage(Map<String, Object> result, String msgType) {
        // 给iframe发消息
        IFrame iframe = getControl(IFRAMEAP);
        IFrameMessage message = new IFrameMessage();
        message.setType(msgType);
        message.setOrigin("*");
        message.setContent(result);
        iframe.postMessage(message);
    }

    /**
     * Maps the three specific board forms to their sub-pages; any other form id gets index.
     */
    protected String getUrlSuffix() {

        String formId = getView().getFormShowParameter().getFormId();
        switch (formId) {
            case "som_board_efficiency":
                return "efficiency";
            case "som_board_quality":
                return "quality";
            case "som_board_credit":
                return "credit";
            default:
                return "index";
        }
    }

}
