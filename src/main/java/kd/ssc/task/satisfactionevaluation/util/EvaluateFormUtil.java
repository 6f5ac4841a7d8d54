/*
 * Fills a satisfaction-evaluation form in one of two modes and then gathers what the user entered
 * so it can be saved. For a bill that has already been evaluated, showEvaluatedData loads the
 * stored detail records, writes each dimension's stars, reasons and text into numbered fields, and
 * locks those fields. For a bill awaiting evaluation, showEvaluatingData reads the latest pending
 * record, caches its ids, and fills in the dimension and staff fields. The page cache carries
 * state between calls: bindAttachments reads attachPkId, and setReason and generateParamMap parse
 * sscId, dimensionNum, userNum and the bill ids, so showEvaluatingData must run before them.
 */
package kd.ssc.task.satisfactionevaluation.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.control.Rate;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.ssc.enums.satisfactionevaluation.EvaluateStarEnum;
import kd.ssc.satisfactionevaluation.util.EvaluateParamUtil;
import kd.ssc.task.formplugin.util.DateUtil;

/**
 * <p></p>
 * 满意度评价表单工具类
 */
public class EvaluateFormUtil {

    /**
     * Builds the read-only view of a finished evaluation. It sets the title, clears the hint
     * label, disables the opinion and attachment controls, hides the confirm and cancel buttons,
     * and then loads the saved details for the bill number.
     */
    public static void showEvaluatedData(IFormView view, String billNo, String billTypeName) {

        Label billInfo = view.getControl("billinfo");
        // The bill number and bill type name are joined with no separator and placed into the %s
        // of the localized title.
        String title = ResManager.loadKDString("您的%s评价已完成。", "EvaluateFormUtil_0", "ssc-task-formplugin", new Object[]{billNo + billTypeName});
        billInfo.setText(title);

        Label labelAp = view.getControl("labelap2");
        // This label carries the default-star hint in evaluating mode (see showEvaluatingData), so
        // it is cleared here.
        labelAp.setText("");

        view.setEnable(false, new String[]{"options", "attachmentpanelap"});
        view.setVisible(false, new String[]{"btn_cancel", "btn_ok"});

        //查询评价详细信息
        QFilter billFilter = new QFilter("billno", "=", billNo);
        // Sorting by the dimension's createtime fixes the order of the non-fixed dimensions. That
        // order decides which of them lands in dimension2, dimension3 and so on, and it matches
        // the createtime order used by setDimension in evaluating mode.
        DynamicObject[] details = BusinessDataServiceHelper.load("som_evaluatedetail", "id,evaluativedimension,opinion,isattachments,entryentity.sscuser,entryentity.stars,entryentity.unsatisfiedreason,entryentity.othertext", new QFilter[]{billFilter}, "evaluativedimension.createtime");

        //将评价的详细信息显示
        if (details != null && details.length > 0) {
            // When no detail exists, only the title and the disabled controls remain, with no
            // values shown.
            setEvaluatedData(view, details);
        }
    }

    /**
     * <p></p>
     * 将已评价的记录显示出来
     */
    private static void setEvaluatedData(IFormView view, DynamicObject[] details) {

        //先循环，将直接赋值的赋值，其余的放到集合中
        List<DynamicObject> selfDimensionList = new ArrayList<>(16);
        // Each detail is routed by its dimension number: "entirety" fills the index-1 fields,
        // "ssc_staff" fills the staff fields, and every other detail is collected for sequential
        // numbering from 2.
        for (DynamicObject detail : details) {
            DynamicObject evaluativeDimension = detail.getDynamicObject("evaluativedimension");
            if ("entirety".equals(evaluativeDimension.getString("number"))) {
                IDataModel model = view.getModel();
                model.setValue("dimension1", evaluativeDimension.getLong("id"));

                // Only the first entry is read, so an entirety detail must have at least one
                // entry; get(0) fails on an empty collection.
                DynamicObject entry = detail.getDynamicObjectCollection("entryentity").get(0);
                Rate rate = view.getControl("rateap1");
                // Stars are stored as text and parsed here; a non-numeric value throws
                // NumberFormatException.
                int score = Integer.parseInt(entry.getString("stars"));
                rate.setRateScore(score);
                view.setEnable(false, new String[]{"rateap1"});
                // The score is written both to the rate control and to the rateap1value model
                // field. The model field is what isScoredOther and getRateScoreMap read back.
                model.setValue("rateap1value", score);

                //调用公共方法，回显不满意原因
                setEvaluatedReason(view, entry, "reason1");

                //如果话术不为空，则显示
                if (StringUtils.isNotEmpty(entry.getString("othertext"))) {
                    view.getModel().setValue("text1", entry.getString("othertext"));
                    view.setEnable(false, new String[]{"text1"});
                }

                view.getModel().setValue("options", detail.getString("opinion"));

                //附件pkid，在bindAttachments中使用
                String id = detail.getString("id");
                // Only the entirety detail's id is cached. If the bill has no entirety detail,
                // attachPkId stays unset and bindAttachments binds nothing.
                view.getPageCache().put("attachPkId", id);
            } else if ("ssc_staff".equals(evaluativeDimension.getString("number"))) {
                // The staff dimension uses the fixed field dimension11, outside the
                // 1..dimensionNum range that generateParamMap walks.
                view.getModel().setValue("dimension11", evaluativeDimension.getLong("id"));
                setSscUserFieldsValue(view, detail);
            } else {
                //其余维度先放进集合，再在setSelfDimensionFieldsValue中统一处理
                selfDimensionList.add(detail);
            }
        }

        // This runs after the loop, so the list holds every other detail in the createtime order
        // of the query.
        setSelfDimensionFieldsValue(view, selfDimensionList);
    }

    /**
     * <p></p>
     * 绑定评价附件
     *
     * @param view 评价页面
     */
    public static void bindAttachments(IFormView view) {

        // attachPkId is set only by setEvaluatedData, so in evaluating mode this is empty and the
        // panel is left alone.
        String idStr = view.getPageCache().get("attachPkId");
        if (StringUtils.isNotEmpty(idStr)) {

            //加载指定key的附件信息，fileKey为附件面板控件标识
            List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("som_evaluatedetail", idStr, "attachmentpanel", false);
            AttachmentPanel panel = view.getControl("attachmentpanelap");
            panel.bindData(atts);
        }
    }

    /**
     * <p></p>
     * 回显不满意原因多选下拉框
     */
    private static void setEvaluatedReason(IFormView view, DynamicObject entry, String reasonKey) {

        // The combo's items are built only from the reasons that were saved, so the locked
        // dropdown lists exactly the selected reasons and nothing more.
        DynamicObjectCollection unsatisfiedReasonCollection = entry.getDynamicObjectCollection("unsatisfiedreason");

        MulComboEdit mulComboEdit = view.getControl(reasonKey);

        // The value string starts with a comma and each id is followed by a comma, which is the
        // multi-select combo format. For example, ids 5 and 7 give ",5,7,".
        List<ComboItem> items = new ArrayList<>(8);

        //选中项，回显时用
        StringBuilder value = new StringBuilder(",");

        //特殊项需要在多选下拉列表里排到最末，以下2个变量用来处理
        ComboItem specialItem = null;
        // otherId holds the special id plus its trailing comma until the loop ends, so it can be
        // appended after all the other ids.
        String otherId = "";

        for (DynamicObject unsatisfiedReason : unsatisfiedReasonCollection) {

            DynamicObject data = (DynamicObject) unsatisfiedReason.get("fbasedataid");
            String id = data.getString("id");

            //不是特殊项，正常赋值
            if (!"2121868488917593088".equals(id)) {
                ComboItem item = new ComboItem(new LocaleString(data.getString("name")), id);
                items.add(item);
                value.append(id).append(",");
            } else {
                //是特殊项，先记下来，稍后添加至多选下拉列表
                specialItem = new ComboItem(new LocaleString(data.getString("name")), id);
                otherId = id + ",";
            }

        }

        //特殊项放到最后
        if (specialItem != null) {
            items.add(specialItem);
            // Appending the special id last keeps the value string in the same order as the item
            // list.
            value.append(otherId);
        }

        //赋值
        mulComboEdit.setComboItems(items);
        view.setEnable(false, new String[]{reasonKey});

        //回显页面
        if (!",".equals(value.toString())) {
            // A value still equal to "," means no reason was saved, so the model field is left
            // unset.
            view.getModel().setValue(reasonKey, value.toString());
        }
    }

    /**
     * <p></p>
     * 设置业务员维度的值
     */
    private static void setSscUserFieldsValue(IFormView view, DynamicObject detail) {

        //人员字段，有可能有多个
        DynamicObjectCollection entries = detail.getDynamicObjectCollection("entryentity");
        // Entry i fills the fields with suffix i+1. For example, the second entry fills user2,
        // userrate2, userreason2 and usertext2.
        for (int i = 0; i < entries.size(); i++) {

            DynamicObject entry = entries.get(i);

            // The whole user object is written here, whereas setSscUser writes only the handler
            // id.
            view.getModel().setValue("user" + (i + 1), entry.getDynamicObject("sscuser"));

            String key = "userrate" + (i + 1);
            Rate rate = (Rate) view.getControl(key);
            int score = Integer.parseInt(entry.getString("stars"));
            rate.setRateScore(score);
            view.setEnable(false, new String[]{key});
            view.getModel().setValue(key + "value", score);

            //调用公共方法，回显不满意原因
            setEvaluatedReason(view, entry, "userreason" + (i + 1));

            //如果话术不为空，则显示
            if (StringUtils.isNotEmpty(entry.getString("othertext"))) {
                view.getModel().setValue("usertext" + (i + 1), entry.getString("othertext"));
                view.setEnable(false, new String[]{"usertext" + (i + 1)});
            }
        }
    }

    /**
     * <p></p>
     * 设置自评维度的值
     * 比如 回显的维度有dimension2 3 4，这里就是根据LIST的长度来循环，设置dimension2 3 4的值
     */
    private static void setSelfDimensionFieldsValue(IFormView view, List<DynamicObject> selfDimensionList) {

        // Offset 2 is used because index 1 belongs to the entirety dimension. Three other details
        // fill dimension2, dimension3 and dimension4.
        for (int i = 0; i < selfDimensionList.size(); i++) {

            // The dimension object itself is written here, whereas setDimension writes only its
            // id.
            view.getModel().setValue("dimension" + (i + 2), selfDimensionList.get(i).getDynamicObject("evaluativedimension"));

            //直接取单据体第一条
            DynamicObject entry = selfDimensionList.get(i).getDynamicObjectCollection("entryentity").get(0);

            String key = "rateap" + (i + 2);
            Rate rate = view.getControl(key);
            int score = Integer.parseInt(entry.getString("stars"));
            rate.setRateScore(score);
            view.setEnable(false, new String[]{key});
            view.getModel().setValue(key + "value", score);

            //调用公共方法，回显不满意原因
            setEvaluatedReason(view, entry, "reason" + (i + 2));

            //如果话术不为空，则显示
            if (StringUtils.isNotEmpty(entry.getString("othertext"))) {
                view.getModel().setValue("text" + (i + 2), entry.getString("othertext"));
                view.setEnable(false, new String[]{"text" + (i + 2)});
            }
        }
    }

    /**
     * Prepares a new evaluation. It caches the pending record's ids, fills the dimensions and the
     * hint label, and lists the distinct handlers of the bill.
     */
    public static void showEvaluatingData(IFormView view, String billNo, String billTypeName) {

        //隐藏关闭按钮
        view.setVisible(false, new String[]{"btn_close"});

        Label billInfo = view.getControl("billinfo");
        String title = ResManager.loadKDString("您的%s流程已结束，为了进一步提升服务质量，请为本次服务做出评价。", "EvaluateFormUtil_1", "ssc-task-formplugin", new Object[]{billNo + billTypeName});
        billInfo.setText(title);

        QFilter billFilter = new QFilter("billno", "=", billNo);
        //默认取最新一条

        long sscId = 0;
        long org = 0;
        long billType = 0;
        long billId = 0;
        Date waiteValuateTime = null;
        // The query asks for one row ordered by createtime descending, so the loop body runs at
        // most once. If no row exists, the ids stay 0 and the time stays null.
        try (DataSet orgDataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.showEvaluatingData.queryEvaluatingData",
                "som_evaluating_data",
                "sscid,org,billtype,waitevaluatetime,billid",
                new QFilter[]{billFilter},
                "createtime desc",
                1)) {
            for (Row row : orgDataSet) {
                sscId = row.getLong("sscid");
                org = row.getLong("org");
                billType = row.getLong("billtype");
                billId = row.getLong("billid");
                waiteValuateTime = row.getDate("waitevaluatetime");
            }
        }

        //上面只会查一条出来，直接存入缓存
        Map<String, String> cacheMap = new HashMap<>(8);
        // The page cache holds strings, so each id is stored via String.valueOf. generateParamMap
        // and setReason parse them back with Long.parseLong.
        cacheMap.put("sscId", String.valueOf(sscId));
        cacheMap.put("orgId", String.valueOf(org));
        cacheMap.put("billTypeId", String.valueOf(billType));
        cacheMap.put("billId", String.valueOf(billId));
        cacheMap.put("billNo", billNo);
        // The wait time is stored already formatted as yyyy-MM-dd HH:mm:ss and is passed to the
        // save parameters as text.
        cacheMap.put("waiteValuateTime", DateUtil.format(waiteValuateTime, "yyyy-MM-dd HH:mm:ss"));
        view.getPageCache().put(cacheMap);

        //通过共享服务中心获取维度
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("som_evaluative_dimension", sscId);
        //只查询可用的
        QFilter statusFilter = new QFilter("enable", "=", "1");
        try (DataSet evaluativeDimension = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.showEvaluatingData.queryDimension",
                "som_evaluative_dimension",
                "id,number",
                new QFilter[]{qFilter, statusFilter},
                "createtime")) {
            setDimension(view, evaluativeDimension);
        }

        //label提示未评价人员的默认评价
        String desc = EvaluateStarEnum.getDescByValue(EvaluateParamUtil.getAutoStar());
        Label labelAp = view.getControl("labelap2");
        labelAp.setText(ResManager.loadKDString("未评价的共享中心人员默认为“%s”", "EvaluateFormUtil_2", "ssc-task-formplugin", new Object[]{desc}));

        //获取单据中所有的业务员ID
        try (DataSet userDataSet = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.showEvaluatingData",
                "som_evaluating_data",
                "handlerid",
                new QFilter[]{billFilter},
                null)) {
            // Every row for the bill is read with no row limit, because several rows can share a
            // handler; setSscUser removes the duplicates.
            setSscUser(view, userDataSet);
        }
    }

    /**
     * <p></p>
     * 维度赋值，并将维度数量存入缓存
     */
    private static void setDimension(IFormView view, DataSet evaluativeDimension) {

        // Non-fixed dimension ids are gathered in query order and numbered from 2 after the loop.
        List<Long> idList = new ArrayList<>(16);
        for (Row row : evaluativeDimension) {
            if ("entirety".equals(row.getString("number"))) {
                view.getModel().setValue("dimension1", row.getLong("id"));
            } else if ("ssc_staff".equals(row.getString("number"))) {
                view.getModel().setValue("dimension11", row.getLong("id"));
            } else {
                idList.add(row.getLong("id"));
            }
        }

        for (int i = 0; i < idList.size(); i++) {
            view.getModel().setValue("dimension" + (i + 2), idList.get(i));
        }

        // The +1 counts dimension1, even when no entirety row was found. For example, dimensions
        // entirety, ssc_staff, A and B give dimension2=A, dimension3=B and dimensionNum "3".
        view.getPageCache().put("dimensionNum", String.valueOf(idList.size() + 1));

    }

    /**
     * <p></p>
     * 业务员赋值
     */
    private static void setSscUser(IFormView view, DataSet userDataSet) {

        List<Long> idList = new ArrayList<>(8);
        for (Row row : userDataSet) {
            // Handler ids are read as long and boxed when added to the list.
            long id = row.getLong("handlerid");

            //去重放到LIST里面
            if (!idList.contains(id)) {
                idList.add(id);
            }
        }

        //按list的长度，循环设置user1、user2、user3...
        if (CollectionUtils.isNotEmpty(idList)) {
            for (int i = 0; i < idList.size(); i++) {
                view.getModel().setValue("user" + (i + 1), idList.get(i));
            }
        }

        // When no handler exists, userNum is "0", so generateParamMap builds empty staff maps.
        view.getPageCache().put("userNum", String.valueOf(idList.size()));
    }

    /**
     * @param view       view
     * @param dimension  当前维度
     * @param index      维度序号
     * @param rateScore  维度评分
     * @param reasonKey  不满意原因key前缀
     * @param textKey    文本框key前缀
     */
    public static void setReason(IFormView view, Object dimension, int index, Number rateScore, String reasonKey, String textKey) {

        // Loads the reason options for one numbered dimension or staff row, or hides and clears
        // its reason and text fields. The control is fetched before the branch, but it is used
        // only when options are found.
        MulComboEdit mulComboEdit = view.getControl(reasonKey + index);

        //维度不为空且评分不高于需填原因的星级时，才去设置不满意原因下拉项
        if (dimension != null && rateScore.intValue() <= EvaluateParamUtil.getReasonStar()) {

            // sscId comes from the cache written by showEvaluatingData; if it is missing,
            // Long.parseLong throws.
            String sscId = view.getPageCache().get("sscId");

            //过滤条件
            QFilter sscFilter = new QFilter("ssccenter", "=", Long.parseLong(sscId));
            QFilter dimensionFilter = new QFilter("evaluativedimension", "=", ((DynamicObject) dimension).getLong("id"));
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("som_unsatisfied_reason", Long.parseLong(sscId));

            List<ComboItem> items = new ArrayList<>(16);

            //先用不满意配置表，查询当前维度具体的不满意配置
            try (DataSet evaluativeDimension = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.setReason.queryReason",
                    "som_unsatisfiedassign_re",
                    "unsatisfiedreason.id,unsatisfiedreason.name",
                    new QFilter[]{sscFilter, dimensionFilter},
                    null)) {
                //再到不满意原因基础资料中找可用的不满意原因数据
                try (DataSet reason = QueryServiceHelper.queryDataSet("kd.ssc.task.satisfactionevaluation.EvaluateSidebarFormPlugin.setReason.queryReason",
                        "som_unsatisfied_reason",
                        "id,number",
                        new QFilter[]{qFilter, statusFilter},
                        null)) {

                    //用2个结果集（一个用不满意配置，一个用不满意原因）进行join，同时排序number
                    try (DataSet result = evaluativeDimension.join(reason, JoinType.INNER)
                            .on("unsatisfiedreason.id", "id")
                            .select(new String[]{"unsatisfiedreason.id", "unsatisfiedreason.name", "number"})
                            .finish()
                            .orderBy(new String[]{"number"})) {

                        //特殊项需要在多选下拉列表里排到最末
                        ComboItem specialItem = null;

                        //赋值动态下拉框
                        for (Row row : result) {

                            String id = row.getString("unsatisfiedreason.id");

                            // The special id is held back during the loop and then added after all
                            // the number-sorted reasons.
                            if (!"2121868488917593088".equals(id)) {
                                items.add(new ComboItem(new LocaleString(row.getString("unsatisfiedreason.name")), id));
                            } else {
                                //是特殊项，先把它拿出来，放到最后
                                specialItem = new ComboItem(new LocaleString(row.getString("unsatisfiedreason.name")), id);
                            }

                        }

                        //特殊项放到最后
                        if (specialItem != null) {
                            items.add(specialItem);
                        }
                    }
                }

            }

            // When no reason qualifies, the text field is hidden too, because text is only
            // reachable through a reason choice.
            if (CollectionUtils.isNotEmpty(items)) {
                view.setVisible(Boolean.TRUE, new String[]{reasonKey + index});
                mulComboEdit.setComboItems(items);
            } else {
                view.setVisible(Boolean.FALSE, new String[]{reasonKey + index});
                view.setVisible(Boolean.FALSE, new String[]{textKey + index});
            }

        } else {
            // When the score is above the threshold or there is no dimension, the values are
            // cleared as well as hidden. This keeps generateParamMap from collecting stale reasons
            // or text.
            view.setVisible(Boolean.FALSE, new String[]{reasonKey + index});
            view.setVisible(Boolean.FALSE, new String[]{textKey + index});
            view.getModel().setValue(reasonKey + index, null);
            view.getModel().setValue(textKey + index, null);
        }
    }

    /**
     * @param model        model
     * @param dimensionNum 维度数量
     * @return boolean是否评分
     * 判断动态维度是否有打分，任何一个打分都返回true
     * 从rateap2开始判断
     */
    public static boolean isScoredOther(IDataModel model, int dimensionNum) {

        // Starts at 2 so the overall dimension is skipped. A null or 0 value counts as not scored;
        // for example, dimensionNum 3 checks rateap2value and rateap3value.
        for (int i = 2; i <= dimensionNum; i++) {
            Object score = model.getValue("rateap" + i + "value");

            if (score == null) {
                continue;
            }
            // The value is parsed from toString, so any stored number type works.
            if (Integer.parseInt(score.toString()) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param view         view
     * @param dimensionNum 维度数量
     * @param score        分数
     *                     <p>
     *                     维度从rateap2...n 全部设置为score
     */
    public static void setOtherScore(IFormView view, int dimensionNum, int score) {

        // Writes the same control-and-model pair that the display code uses, so the stars shown
        // and the value saved match for indexes 2..dimensionNum.
        for (int i = 2; i <= dimensionNum; i++) {
            Rate rate = view.getControl("rateap" + i);
            rate.setRateScore(score);
            view.getModel().setValue("rateap" + i + "value", score);
        }
    }

    /**
     * @param view         view
     * @param propertyName 维度不满意原因的key，例如：reason2
     * @param textFlexKey  不满意原因对应文本框的key前缀（例如：text）
     * @param newValue     维度不满意原因的值
     *                     <p>
     *                     选中了特殊项，就让对应的文本框显示；
     *                     否则清空文本框数据并隐藏。
     */
    public static void setTextFlexVisible(IFormView view, String propertyName, String textFlexKey, Object newValue) {

        // The index is taken from the field name's trailing digits: "userreason2" with prefix
        // "usertext" targets usertext2. A name with no trailing digits targets index 0.
        int index = getIndex(propertyName);

        // The check is a substring test on the comma-joined selection string, so it matches
        // wherever the special id appears among the chosen ids.
        if (newValue != null && newValue.toString().contains("2121868488917593088")) {
            view.setVisible(Boolean.TRUE, new String[]{textFlexKey + index});
        } else {
            // The text is cleared before the field is hidden, so hidden text is not collected by
            // getTextMap.
            view.getModel().setValue(textFlexKey + index, null);
            view.setVisible(Boolean.FALSE, new String[]{textFlexKey + index});
        }
    }

    /**
     * <p></p>
     * 正则获取字符串末尾的连续数字，并转换成int，没有则返回0
     * 例如aa09bb12中，获取12
     */
    private static int getIndex(String str) {

        // The $ anchor takes only the final run of digits. "reason12" gives 12, "a09" gives 9, and
        // "reason" gives 0.
        Pattern pattern = Pattern.compile("\\d+$");
        Matcher matcher = pattern.matcher(str);

        if (matcher.find()) {
            String number = matcher.group();
            return Integer.parseInt(number);
        }

        return 0;
    }

    /**
     * @param view         view
     * @param ratePrefix   评分前缀
     * @param reasonPrefix 原因前缀
     * @param textPrefix   文本前缀
     * @param i            序号
     *                     评分和原因都不为空时显示原因控件，原因选中特殊项则显示文本控件，否则隐藏文本控件；
     *                     否则原因和文本控件都隐藏
     */
    public static void setReasonTextVisible(IFormView view, String ratePrefix, String reasonPrefix, String textPrefix, int i) {
        //评分信息和原因信息
        Object rate = view.getModel().getValue(ratePrefix + i + "value");
        // Only visibility changes here; the model values are left untouched.
        Object reason = view.getModel().getValue(reasonPrefix + i);

        // The reason field is shown only when both a score and a reason exist. The text field
        // additionally needs the special id among the selected reasons.
        if (rate != null && reason != null) {
            view.setVisible(Boolean.TRUE, new String[]{reasonPrefix + i});

            if (reason.toString().contains("2121868488917593088")) {
                view.setVisible(Boolean.TRUE, new String[]{textPrefix + i});
            } else {
                view.setVisible(Boolean.FALSE, new String[]{textPrefix + i});
            }
        } else {
            view.setVisible(Boolean.FALSE, new String[]{reasonPrefix + i});
            view.setVisible(Boolean.FALSE, new String[]{textPrefix + i});
        }
    }

    /**
     * <p></p>
     * 生成评价保存所需的参数MAP
     *
     * @param view 评价页面
     */
    public static Map<String, Object> generateParamMap(IFormView view) {
        //---------------------------------------------自评部分---------------------------------------------
        Map<String, Object> paramMap = new HashMap<>(16);

        //维度数量
        int dimensionNum = Integer.parseInt(view.getPageCache().get("dimensionNum"));

        //1.维度
        Map<Integer, Long> dimensionIdMap = new HashMap<>(16);
        //每个维度都单独存字段，从1自增到n
        for (int i = 1; i <= dimensionNum; i++) {
            // The loop bound is dimensionNum from the page cache, which covers dimension1 through
            // dimensionN. It fails to parse if showEvaluatingData has not cached it.
            Object dimension = view.getModel().getValue("dimension" + i);
            if (dimension != null) {
                // Indexes with an empty dimension are left out of the map rather than stored as 0.
                dimensionIdMap.put(i, ((DynamicObject) dimension).getLong("id"));
            }
        }
        paramMap.put("dimensionIdMap", dimensionIdMap);

        //中心id org billtype...
        long sscId = Long.parseLong(view.getPageCache().get("sscId"));
        // Each cached id is parsed back to long; a cache written by showEvaluatingData with no
        // record found yields 0.
        paramMap.put("sscId", sscId);
        long orgId = Long.parseLong(view.getPageCache().get("orgId"));
        paramMap.put("orgId", orgId);
        long billTypeId = Long.parseLong(view.getPageCache().get("billTypeId"));
        paramMap.put("billTypeId", billTypeId);
        String waiteValuateTime = view.getPageCache().get("waiteValuateTime");
        // The wait time stays the formatted string that was cached, not a Date.
        paramMap.put("waiteValuateTime", waiteValuateTime);
        long billId = Long.parseLong(view.getPageCache().get("billId"));
        paramMap.put("billId", billId);
        String billNo = view.getPageCache().get("billNo");
        paramMap.put("billNo", billNo);

        //map for 评价分数
        Map<Integer, Integer> rateScoreMap = getRateScoreMap(view.getModel(), dimensionNum, "rateap");
        // The score, reason and text maps use the same 1..dimensionNum indexes as dimensionIdMap,
        // so entries with the same key belong to the same dimension.
        paramMap.put("rateScoreMap", rateScoreMap);

        //map for 不满意原因
        Map<Integer, String> reasonIdMap = getReasonIdMap(view.getModel(), dimensionNum, "reason");
        // Each reason value is the raw comma-joined id string, for example ",5,7,".
        paramMap.put("reasonIdMap", reasonIdMap);

        //map for 话术
        Map<Integer, String> textMap = getTextMap(view.getModel(), dimensionNum, "text");
        paramMap.put("textMap", textMap);


        //---------------------------------------------他评部分---------------------------------------------
        //他评业务员数量
        int userNum = Integer.parseInt(view.getPageCache().get("userNum"));
        //他评维度
        long userDimensionId = view.getModel().getValue("dimension11") == null ? 0 : ((DynamicObject) view.getModel().getValue("dimension11")).getLong("id");
        // When the staff dimension field is empty, userDimensionId is 0.
        paramMap.put("userDimensionId", userDimensionId);
        //map for 业务员 key:userIdMap
        Map<Integer, Long> userIdMap = getUserIdMap(view.getModel(), userNum);
        // The staff maps are indexed 1..userNum, matching the user1, user2 and following fields
        // filled by setSscUser.
        paramMap.put("userIdMap", userIdMap);
        //map for 业务员评价分数 key:userRateScoreMap
        Map<Integer, Integer> userRateScoreMap = getRateScoreMap(view.getModel(), userNum, "userrate");
        paramMap.put("userRateScoreMap", userRateScoreMap);
        //map for 业务员评价不满意原因 key:userReasonIdMap
        Map<Integer, String> userReasonIdMap = getReasonIdMap(view.getModel(), userNum, "userreason");
        paramMap.put("userReasonIdMap", userReasonIdMap);
        //map for 业务员评价文本 key:userTextMap
        Map<Integer, String> userTextMap = getTextMap(view.getModel(), userNum, "usertext");
        paramMap.put("userTextMap", userTextMap);


        //---------------------------------------------整体意见和附件---------------------------------------------

        String options = view.getModel().getValue("options") == null ? "" : view.getModel().getValue("options").toString();
        // A null opinion is saved as an empty string.
        paramMap.put("options", options);

        List<Map<String, Object>> attachmentList = ((AttachmentPanel) view.getControl("attachmentpanelap")).getAttachmentData();
        // The attachments are those currently held by the panel, including any the user added on
        // this page.
        paramMap.put("attachmentList", attachmentList);

        return paramMap;
    }

    /**
     * <p></p>
     * 如果评分不为空，则按序号放到MAP
     */
    private static Map<Integer, Integer> getRateScoreMap(IDataModel model, int size, String ratePrefix) {
        Map<Integer, Integer> rateScoreMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object rateScore = model.getValue(ratePrefix + i + "value");
            if (rateScore != null) {
                // The cast to Integer assumes the model holds an Integer, as written by
                // setOtherScore and the display code.
                rateScoreMap.put(i, (Integer) rateScore);
            }
        }
        return rateScoreMap;
    }

    /**
     * <p></p>
     * 如果不满意原因id不为空，则放到MAP
     */
    private static Map<Integer, String> getReasonIdMap(IDataModel model, int size, String reasonPrefix) {
        Map<Integer, String> reasonIdMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object reason = model.getValue(reasonPrefix + i);
            if (reason != null) {
                // The selection string is stored unchanged; the ids are not split here.
                reasonIdMap.put(i, reason.toString());
            }
        }
        return reasonIdMap;
    }

    /**
     * <p></p>
     * 如果话术不为空，则放到MAP
     */
    private static Map<Integer, String> getTextMap(IDataModel model, int size, String textPrefix) {
        Map<Integer, String> textMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object text = model.getValue(textPrefix + i);
            // Text that is blank after trimming is skipped, but kept text is stored untrimmed.
            if (text != null && !text.toString().trim().equals("")) {
                textMap.put(i, text.toString());
            }
        }
        return textMap;
    }

    private static Map<Integer, Long> getUserIdMap(IDataModel model, int size) {
        Map<Integer, Long> userIdMap = new HashMap<>(16);
        for (int i = 1; i <= size; i++) {
            Object user = model.getValue("user" + i);
            if (user != null) {
                // The user field holds a base-data object, and only its id is kept.
                userIdMap.put(i, ((DynamicObject) user).getLong("id"));
            }
        }
        return userIdMap;
    }
}
