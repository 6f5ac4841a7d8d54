/*
 * Builds data for a task approval page: show parameters that open the approval-history and
 * approve-assist forms inside a container, lists of approval-record groups built from task
 * state-change rows, and the approve page mode read from an application parameter. Both record
 * builders follow one path. They query state-change rows and walk a copy of the DataSet to collect
 * operator and attachment ids. They then fetch avatars and attachment info in bulk, and iterate
 * the original rows, merging rows with the same record id into one group. Attachment info comes
 * from getApprovalAttachmentInfos, which builds encoded download and preview URLs and appends the
 * session's CSRF token.
 */
package kd.ssc.task.formplugin.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.url.UrlService;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordGroup;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.sdk.annotation.SdkDeprecated;
import kd.ssc.enums.ApprovePageModeEnum;
import kd.ssc.enums.DisplayOperationEnum;
import kd.ssc.eventSend.util.DutyManageDataHelper;
import kd.ssc.task.util.TaskParamControlUtil;

public class TaskApproveUtil {

    private static final Log log = LogFactory.getLog(TaskApproveUtil.class);
    /**
     * Fallback avatar path, used whenever the avatar lookup returns an empty or missing path for
     * an operator.
     */
    private static String COMMON_URL = "/images/pc/emotion/default_person_82_82.png";


    /**
     * @explanation:获取参数,打开审批记录附件tab
     */
    @SdkDeprecated
    public static FormShowParameter setAuditRecord(Long taskid, Long billTypeId, boolean isHist) {
        // Ids are stored as strings via toString, so taskid and billTypeId must be non-null; the
        // form opens in the container keyed "approvalrecordtabpage".
        FormShowParameter parameEdit = new FormShowParameter();
        parameEdit.setCustomParam("taskid", taskid.toString());
        parameEdit.setCustomParam("billtypeid", billTypeId.toString());
        parameEdit.setCustomParam("isHist", isHist);
        parameEdit.setFormId("task_approvalhistory");
        parameEdit.getOpenStyle().setTargetKey("approvalrecordtabpage");
        parameEdit.getOpenStyle().setShowType(ShowType.InContainer);
        return parameEdit;
    }

    /**
     * @explanation:查询暂挂记录
     */
    @SdkDeprecated
    public static List<IApprovalRecordGroup> setPauseRecord(Long taskid, boolean isHist) {
        // Only operations "3" and "4" are selected; the grouping loop below labels them as pause
        // and cancel pause.
        QFilter jobItem = new QFilter("jobid", "=", taskid);
        QFilter opItem = QFilter.of("operation = ? or operation = ?", new Object[]{"3", "4"});
        QFilter[] filterItems = new QFilter[]{jobItem, opItem};
        // isHist switches between the history and the current state-change entity; both are
        // queried with the same field list.
        String entityName = isHist ? "task_statechangehis" : "task_statechange";
        // Created per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try (DataSet pauseRecordDS = QueryServiceHelper.queryDataSet("ssc.taskAppreval.pauseRecords", entityName,
                "id,jobid,newjobstate,oldjobstate,changetime,message,operation,operatorid.id,operatorid.useropenid,operatorid.name,entry.attid",
                filterItems, "changetime desc")) {
            // The first pass runs over a copy so that pauseRecordDS is still unread for the
            // grouping loop below.
            try (DataSet uDataSet = pauseRecordDS.copy()) {
                Set<Long> userIdSet = new HashSet(8);
                Set<Long> attIdSet = new HashSet(8);
                Iterator rowIterator = uDataSet.iterator();

                while (rowIterator.hasNext()) {
                    Row pauseRow = (Row) rowIterator.next();
                    userIdSet.add(pauseRow.getLong("operatorid.id"));
                    Long pauseAttId = pauseRow.getLong("entry.attid");
                    // Only positive ids are kept, so rows without an attachment entry add nothing
                    // to the bulk attachment load.
                    if (pauseAttId != null && pauseAttId > 0) {
                        attIdSet.add(pauseAttId);
                    }
                }
                // Avatars for all operators are fetched in one call instead of once per row.
                Map<Long, String> uAvatarMap = UserServiceHelper.getUserAvatarPath(new ArrayList(userIdSet), true);
                // Keys are the attachment id as a String, matching the
                // row.getString("entry.attid") lookup used in the loop.
                Map<String, ApprovalAttachmentInfo> attInfoMap = getApprovalAttachmentInfos(attIdSet).stream().collect(Collectors.toMap(ApprovalAttachmentInfo::getId, (v) -> {
                    return v;
                }));
                // LinkedHashMap keeps groups in first-seen order, which is the "changetime desc"
                // order of the query.
                Map<Long, IApprovalRecordGroup> recordGroups = new LinkedHashMap(8);

                String attId;
                // One state-change record can yield several rows, one per attachment entry; rows
                // sharing the same id are merged into a single group with a single child.
                for (Row row : pauseRecordDS) {
                    Long dataId = row.getLong("id");
                    Long userId = row.getLong("operatorid.id");
                    attId = row.getString("entry.attid");
                    ApprovalAttachmentInfo attInfo = attInfoMap.get(attId);
                    IApprovalRecordGroup recordGroup;
                    if ((recordGroup = recordGroups.get(dataId)) == null) {
                        recordGroup = new ApprovalRecordGroup();
                        recordGroup.setGroup("approved");
                        recordGroup.setGroupDecisionType("approve");
                        // operation starts empty and is passed as the %s argument, so the result
                        // is the localized label with that placeholder replaced by an empty
                        // string.
                        String operation = "";
                        if ("3".equals(row.get("operation"))) {
                            operation = String.format(ResManager.loadKDString("%s：暂挂", "TaskApprevalPlugin_29", "ssc-task-formplugin", new Object[0]), operation);
                        } else if ("4".equals(row.get("operation"))) {
                            operation = String.format(ResManager.loadKDString("%s：取消暂挂", "TaskApprevalPlugin_30", "ssc-task-formplugin", new Object[0]), operation);
                        }

                        List<IApprovalRecordItem> recordChildren = new ArrayList(1);
                        ApprovalRecordItem recordChild = new ApprovalRecordItem();
                        recordChild.setAssignee(row.getString("operatorid.name"));
                        recordChild.setAvatar(StringUtils.isNotEmpty((CharSequence) uAvatarMap.get(userId)) ? uAvatarMap.get(userId) : COMMON_URL);
                        recordChild.setDecisionType("approve");
                        recordChild.setMessage(row.getString("message"));
                        recordChild.setOpenId(row.getString("operatorid.useropenid"));
                        // changetime is formatted to "yyyy-MM-dd HH:mm:ss"; the row value must be
                        // a date object for format to accept it.
                        recordChild.setTime(dateFormat.format(row.get("changetime")));
                        recordChild.setResult(operation);
                        // The state field carries the attachment id string; later rows for the
                        // same record extend it into a comma-separated list.
                        recordChild.setState(attId);
                        if (attInfo != null) {
                            List<ApprovalAttachmentInfo> attInfos = new ArrayList(8);
                            attInfos.add(attInfo);
                            recordChild.setAttachments(attInfos);
                        }

                        recordChildren.add(recordChild);
                        recordGroup.setChildren(recordChildren);
                        recordGroups.put(dataId, recordGroup);
                    } else {
                        // For a repeated record id, the attachment goes onto the group's only
                        // child and its id is appended to the state. Example: the first row has
                        // attId "101" and the second "102", so state becomes "101,102".
                        List<IApprovalRecordItem> existingChildren = recordGroup.getChildren();
                        if (attInfo != null) {
                            IApprovalRecordItem existingChild = existingChildren.get(0);
                            existingChild.getAttachments().add(attInfo);
                            String attIdStr = existingChild.getState();
                            if (StringUtils.isNotEmpty(attIdStr) && StringUtils.isNotEmpty(attId)) {
                                attIdStr = attIdStr + "," + attId;
                            } else if (StringUtils.isEmpty(attIdStr) && StringUtils.isNotEmpty(attId)) {
                                attIdStr = attId;
                            }

                            existingChild.setState(attIdStr);
                        }
                    }
                }

                // Groups are returned in insertion order, newest change first.
                return new ArrayList(recordGroups.values());
            }
        }
    }

    /**
     * @explanation:操作记录
     */
	public static List<IApprovalRecordGroup> setOperatingRecordTop5(String billId) {
		// Selects the bill's state-change rows whose operation is one of the values listed by
		// DisplayOperationEnum.
		QFilter billIdFilter = new QFilter("billid", "=", billId);
		QFilter opFilter = new QFilter("operation", "in", DisplayOperationEnum.getValues());
		QFilter[] filterItems = new QFilter[] { billIdFilter, opFilter };
		// Row limit comes from the "taskOpRecordNum" parameter and defaults to 5.
		int topNum = getTaskOpRecordNum();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Current and history entities are each limited to topNum rows, then unioned, and topBy
		// keeps the overall newest topNum. Example: topNum 5 with 5 current and 3 history rows
		// gives a union of 8, cut to the 5 latest. The limit counts rows, and a record with
		// several attachment entries can take several rows.
		try (
			DataSet curRecords = QueryServiceHelper.queryDataSet("ssc.taskAppreval.pauseRecords", "task_statechange",
			    "id,tasktype.name,changetime,message,operation,operatorid.id,operatorid.useropenid,"
			    + "operatorid.name,entry.attid,innermsg", filterItems, "changetime desc", topNum);
			DataSet hisRecords = QueryServiceHelper.queryDataSet("ssc.taskAppreval.pauseRecords",
			     "task_statechangehis", "id,tasktype.name,changetime,message,operation,operatorid.id,"
			     + "operatorid.useropenid,operatorid.name,entry.attid,innermsg", filterItems, "changetime desc",
			     topNum); DataSet allData = curRecords.union(hisRecords); DataSet topData = allData.topBy(topNum,
			     new String[] { "changetime desc" }); DataSet uDataSet = topData.copy()) {
			Set<Long> userIdSet = new HashSet(8);
			Set<Long> attIdSet = new HashSet(8);
			Iterator rowIterator = uDataSet.iterator();

			while (rowIterator.hasNext()) {
				Row topRow = (Row) rowIterator.next();
				// A null operator id is mapped to 0 and skipped, so the avatar lookup gets only
				// real ids.
				long topUserId = topRow.getLong("operatorid.id") == null ? 0L : topRow.getLong("operatorid.id"); 
				if (topUserId != 0) {
					userIdSet.add(topUserId);
				}

				Long topAttId = topRow.getLong("entry.attid"); if (topAttId != null && topAttId > 0) {
					attIdSet.add(topAttId);
				}
			}

			Map<Long, String> uAvatarMap = UserServiceHelper.getUserAvatarPath(new ArrayList(userIdSet), true);
			Map<String, ApprovalAttachmentInfo> attInfoMap = (Map) getApprovalAttachmentInfos(attIdSet).stream().collect(Collectors.toMap(ApprovalAttachmentInfo::getId, (v) -> {
			return v; }));
			Map<Long, IApprovalRecordGroup> recordGroups = new LinkedHashMap(8);
			// Grouping iterates topData itself; uDataSet was the copy consumed by the first pass.
			Iterator topIterator = topData.iterator(); Row row;
			while (topIterator.hasNext()) {
				row = (Row) topIterator.next(); Long dataId = row.getLong("id"); Long userId = row.getLong("operatorid.id");
				String attId = row.getString("entry.attid"); ApprovalAttachmentInfo attInfo = attInfoMap.get(attId); IApprovalRecordGroup recordGroup; 
				if ((recordGroup = recordGroups.get(dataId)) == null) {
					recordGroup = new ApprovalRecordGroup(); 
					recordGroup.setGroup("approved"); 
					recordGroup.setGroupDecisionType("approve");
					// The result text is the enum description looked up from the stored operation
					// value.
					String operation = DisplayOperationEnum.getDescByValue(row.get("operation").toString());
					List<IApprovalRecordItem> recordChildren = new ArrayList(1);
					ApprovalRecordItem recordChild = new ApprovalRecordItem(); 
					String operatorName = row.getString("operatorid.name") == null ? "" : row.getString("operatorid.name");
					String taskTypeName = row.getString("tasktype.name") == null ? "" : row.getString("tasktype.name");
					// Assignee shows the task type name and the operator name separated by a
					// space; a null part becomes empty, e.g. " Alice" when the task type is
					// missing.
					recordChild.setAssignee(taskTypeName + " " + operatorName);
					recordChild.setAvatar(StringUtils.isNotEmpty((CharSequence) uAvatarMap.get(userId)) ? uAvatarMap.get(userId) : COMMON_URL);
					recordChild.setDecisionType("approve"); 
					// Operation message and inner note are merged into one text by setMessageText.
					recordChild.setMessage(setMessageText(row.getString("message"), row.getString("innermsg")));
					recordChild.setOpenId(row.getString("operatorid.useropenid"));
					recordChild.setTime(dateFormat.format(row.get("changetime"))); 
					recordChild.setResult(operation); 
					recordChild.setState(attId);
					if (attInfo != null) {
						List<ApprovalAttachmentInfo> attInfos = new ArrayList(8); attInfos.add(attInfo);
						recordChild.setAttachments(attInfos);
				    }
					recordChildren.add(recordChild); recordGroup.setChildren(recordChildren);
					recordGroups.put(dataId, recordGroup);
				} else {
					// Same merge as in the pause records: the extra attachment and its id are
					// added to the group's first child.
					List<IApprovalRecordItem> existingChildren = recordGroup.getChildren(); if (attInfo != null) {
						IApprovalRecordItem existingChild = existingChildren.get(0);
						existingChild.getAttachments().add(attInfo);
						String attIdStr = existingChild.getState(); 
						if (StringUtils.isNotEmpty(attIdStr) && StringUtils.isNotEmpty(attId))
							attIdStr = attIdStr + "," + attId; 
						else if (StringUtils.isEmpty(attIdStr) && StringUtils.isNotEmpty(attId))
							attIdStr = attId; 
						existingChild.setState(attIdStr);
					}
				}
			}
			return new ArrayList(recordGroups.values());
		}
	}
	      
    /**
     * Reads the SSC parameter as an int. Empty, non-numeric or below-1 values give 5. Example:
     * "10" gives 10, "0" gives 5, and "abc" logs an error and gives 5.
     */
    private static int getTaskOpRecordNum() {
	    int defaulNum = 5;
        String taskOpRecordNum = TaskParamControlUtil.querySscParam("taskOpRecordNum");
        if (!StringUtils.isEmpty(taskOpRecordNum)) {
            try {
                int dateRange = Integer.parseInt(taskOpRecordNum);
                return dateRange >= 1 ? dateRange : defaulNum;
            } catch (NumberFormatException e) {
                log.error("parameter taskOpRecordNum to parse integer", e);
                return defaulNum;

            }
        } else {
            return defaulNum;
        }
    }
    
    /**
     * An empty id set or a load that finds nothing returns an empty list, so callers can stream
     * the result without checks.
     */
    private static List<ApprovalAttachmentInfo> getApprovalAttachmentInfos(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList(0);
        } else {
            QFilter idFil = new QFilter("id", "in", ids);
            DynamicObject[] attDyos = BusinessDataServiceHelper.load("bd_attachment", "name,size,url,type", new QFilter[]{idFil});
            if (attDyos.length == 0) {
                return new ArrayList(0);
            } else {
                // The CSRF token for the current global session is read once and reused for every
                // attachment URL.
                String csTicket = SessionManager.getCSRFTokenValue(RequestContext.get().getGlobalSessionId());
                List<ApprovalAttachmentInfo> attInfos = new ArrayList(attDyos.length);
                DynamicObject[] attDyoArray = attDyos;
                int attCount = attDyos.length;

                for (int i = 0; i < attCount; ++i) {
                    DynamicObject attDyo = attDyoArray[i];
                    ApprovalAttachmentInfo attInfo = new ApprovalAttachmentInfo();
                    ILocaleString name = attDyo.getLocaleString("name");
                    // The name in the current locale is tried first.
                    String localeName = name.getLocaleValue();
                    // fall back to the first non-empty name in any locale
                    if (StringUtils.isEmpty(localeName)) {
                        // Falls back to the first non-empty value in the locale map's iteration
                        // order.
                        Iterator entryIterator = name.entrySet().iterator();

                        while (entryIterator.hasNext()) {
                            Entry<String, String> entry = (Entry) entryIterator.next();
                            if (StringUtils.isNotEmpty(entry.getValue())) {
                                localeName = entry.getValue();
                                break;
                            }
                        }
                    }

                    attInfo.setFileName(localeName);
                    attInfo.setFileSize(attDyo.getInt("size"));
                    String url = attDyo.getString("url");

                    try {
                        // "?v=1" is stripped before UTF-8 URL encoding; if this throws, the error
                        // is logged and the unencoded url is kept.
                        url = URLEncoder.encode(removeUrlVersion(url), StandardCharsets.UTF_8.name());
                    } catch (Exception e) {
                        log.error(String.format("附件地址解析出错：%s", url));
                    }

                    // Both URLs are built from the same encoded path and then passed through the
                    // attachment service's encryption.
                    String downloadUrl = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentFullUrl(url));
                    String previewUrl = AttachmentServiceHelper.getEncreptURL(UrlService.getAttachmentPreviewUrl(url));
                    // The token is appended to both URLs only when the download URL and the token
                    // are both non-empty; the check does not look at the preview URL.
                    if (StringUtils.isNotEmpty(downloadUrl) && StringUtils.isNotEmpty(csTicket)) {
                        downloadUrl = downloadUrl + "&kd_cs_ticket=" + csTicket;
                        previewUrl = previewUrl + "&kd_cs_ticket=" + csTicket;
                    }

                    attInfo.setDownloadUrl(downloadUrl);
                    attInfo.setPreviewUrl(previewUrl);
                    // The id is stored as a String so it matches the map keys the record builders
                    // look up by row string.
                    attInfo.setId(attDyo.getString("id"));
                    attInfos.add(attInfo);
                }

                return attInfos;
            }
        }
    }

    private static String removeUrlVersion(String versionUrl) {
        // Removes every literal "?v=1" occurrence. Example: "a/b.pdf?v=1" becomes "a/b.pdf", while
        // "?v=2" is left unchanged. A null url throws here.
        return versionUrl.replace("?v=1", "");
    }

    private static String setMessageText(String message, String innerMsg) {
        // Blank parts are skipped, and when both parts are present they are joined by a newline;
        // two blank inputs return an empty string.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotBlank(message)) {
            sb.append(ResManager.loadKDString("操作意见：%s", "TaskApproveUtil_0", "ssc-task-formplugin", new Object[]{message}));
        }
        if (StringUtils.isNotBlank(innerMsg)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(ResManager.loadKDString("内部说明：%s", "TaskApproveUtil_1", "ssc-task-formplugin", new Object[]{innerMsg}));
        }
        return sb.toString();
    }

    /**
     * Returns TAB_MODE only when the "approvepagemode" parameter of the SSC's app parameter equals
     * TAB_MODE's value; an empty or any other value keeps resident mode.
     */
    public static ApprovePageModeEnum getApprovePageMode(Long sscId) {
        // 默认驻留式页面
        ApprovePageModeEnum approvePageMode = ApprovePageModeEnum.RESIDENT_MODE;

        AppParam param = DutyManageDataHelper.getAppParamBySsc(sscId);
        // The parameter is read from the cached application parameters, keyed by the AppParam
        // resolved for sscId.
        String paramValue = (String)SystemParamServiceHelper.loadAppParameterFromCache(param, "approvepagemode");
        if (StringUtils.isNotEmpty(paramValue)) {
            if (ApprovePageModeEnum.TAB_MODE.getValue().equals(paramValue)) {
                approvePageMode = ApprovePageModeEnum.TAB_MODE;
            }
        }
        return approvePageMode;
    }

    public static FormShowParameter openApproveAssistView(String targetKey, String billId, String billNumber,
                                                          Long taskId, Long billTypeId, Long taskTypeId,
                                                          String poolType, String poolTypeMyTask, Long sourceTaskId, boolean isHist, String from) {
        // Arguments are passed through as custom params unchanged. Unlike setAuditRecord, ids are
        // stored as Long objects rather than strings, and targetKey picks the container the assist
        // form opens in.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billid", billId);
        showParameter.setCustomParam("billnumber", billNumber);
        showParameter.setCustomParam("taskid", taskId);
        showParameter.setCustomParam("billtypeid", billTypeId);
        showParameter.setCustomParam("tasktypeid", taskTypeId);
        showParameter.setCustomParam("pooltype", poolType);
        showParameter.setCustomParam("pooltype-mytask", poolTypeMyTask);
        showParameter.setCustomParam("sourcetaskid", sourceTaskId);
        showParameter.setCustomParam("isHist", isHist);
        showParameter.setCustomParam("from", from);
        showParameter.setFormId("task_approve_assist");
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        return showParameter;
    }
}
