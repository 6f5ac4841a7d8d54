/*
 * Supplies the indicator figures for two skills of the skill-data framework. pullData reads the
 * skill number and time window from the run context, stamps the window start on the context's own
 * result object, and hands that object to one of two builders. Each builder sets the fail count to
 * 0, sets the total count to the number of rows found in the window, and attaches a list of maps,
 * one per indicator, each holding number, name, valueType and a string value. An unknown skill
 * number returns the result with only its date set.
 */
package kd.ssc.task.service.fatvs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.ssc.eventSend.util.DutyManageDataHelper;

public class SmartServicePullData implements ISkillRunnable {
    private static final Log log = LogFactory.getLog(SmartServicePullData.class);

    @Override
    public SkillRunResult pullData(SkillRunContext skillRunContext) {
        SkillRunResult skillResult = skillRunContext.getSkillResult();
        String skillNum = skillRunContext.getSkillNum();
        Date startTime = skillRunContext.getStartTime();
        Date endTime = skillRunContext.getEndTime();
        // The result is dated by the window start, so a run covering one day reports under that
        // day's start time.
        skillResult.setDate(startTime);
        // Only "znzj" and "gxkfjqr" fill data; any other skill number falls to default and leaves
        // counts and data as the context supplied them.
        switch (skillNum) {
            case "znzj":
                smartQualityInspection(skillResult, startTime, endTime);
                break;
            case "gxkfjqr":
                smartService(skillResult, startTime, endTime);
                break;
            default:
                break;
        }
        return skillResult;
    }

    /**
     * Builds three quality-inspection indicators: accuracy as a percentage, plus two counts, all
     * taken from the newest model-initialisation record with status 0, while the total count comes
     * from task history.
     */
    private void smartQualityInspection(SkillRunResult skillResult, Date startTime, Date endTime){
        skillResult.setFailCount(0);
        skillResult.setTotalCount(0);
        String selectField = "id";
        // Keeps rows whose predictlevel differs from a single space; the window excludes its start
        // and includes its end, so a row completed exactly at startTime falls in the previous run.
        QFilter qFilter0 = new QFilter("predictlevel", "!=", " ");
            qFilter0.and(QFilter.of("completetime > ? and completetime <= ?", startTime, endTime));
        DynamicObjectCollection operationInfos = QueryServiceHelper.query("task_taskhistory", selectField, qFilter0.toArray());
        // On a null result the total keeps the 0 set above.
        if(operationInfos != null){
            skillResult.setTotalCount(operationInfos.size());
        }

        List<Map<String,String>> resultList = new ArrayList<>();

        Map<String,String> resultMap1 = new HashMap<>();
        resultMap1.put("number","zql");
        resultMap1.put("name",ResManager.loadKDString("准确率","SmartServicePullData_0","ssc-task-formplugin"));
        resultMap1.put("valueType","1");

        Map<String,String> resultMap2 = new HashMap<>();
        resultMap2.put("number","yjzl");
        resultMap2.put("name",ResManager.loadKDString("预检总量","SmartServicePullData_1","ssc-task-formplugin"));
        resultMap2.put("valueType","0");
        Map<String,String> resultMap3 = new HashMap<>();
        resultMap3.put("number","ddxll");
        resultMap3.put("name",ResManager.loadKDString("迭代训练量","SmartServicePullData_2","ssc-task-formplugin"));
        resultMap3.put("valueType","0");
        QFilter qFilter = new QFilter("status", "=", "0");
        // Sorted newest first and limited to one row, so only the latest status-0 record supplies
        // the values.
        DynamicObjectCollection query = QueryServiceHelper.query("task_modelinitrecord", "accuracy, usedtimes, traindata",
                qFilter.toArray(), "createtime desc", 1);
        // Defaults reported when no record exists: "0.0%" for accuracy and "0" for both counts.
        double acc = 0;
        String usedtimes = "0";
        String traindata = "0";
        if (!CollectionUtils.isEmpty(query)) {
            DynamicObject dy = query.get(0);
            String accuracy = dy.getString("accuracy");
            // Accuracy is parsed as a BigDecimal, scaled by 100 and rounded half up to two places,
            // so "0.87654" becomes 87.65.
            BigDecimal bigDecimal = new BigDecimal(accuracy);
            acc = bigDecimal.multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            usedtimes = dy.getString("usedtimes");
            traindata = dy.getString("traindata");
        }
        // acc is a double, so 87.65 renders as "87.65%", and a whole value such as 90 renders as
        // "90.0%".
        resultMap1.put("value", acc+"%");
        resultMap2.put("value",usedtimes);
        resultMap3.put("value",traindata);

        // The list order fixes the output order: accuracy, pre-check total, training volume.
        resultList.add(resultMap1);
        resultList.add(resultMap2);
        resultList.add(resultMap3);
        skillResult.setData(resultList);
    }

    /**
     * Builds the two service-robot indicators; the total count uses the asktime window (start
     * excluded, end included), while both reported values come from helpers called with a null
     * filter array, so they cover every log row.
     */
    private void smartService( SkillRunResult skillResult, Date startTime, Date endTime){
        skillResult.setFailCount(0);
        skillResult.setTotalCount(0);
        QFilter qFilter = QFilter.of("asktime > ? and asktime <= ?", startTime, endTime);
        DynamicObjectCollection query = QueryServiceHelper.query("som_knowledge_qa_log", "id", qFilter.toArray());
        if(null != query){
            skillResult.setTotalCount(query.size());
        }
        List<Map<String,String>> resultList = new ArrayList<>();
        Map<String,String> resultMap2 = new HashMap<>();
        resultMap2.put("number","wxzcs");
        resultMap2.put("name",ResManager.loadKDString("问询总次数","SmartServicePullData_3","ssc-task-formplugin"));
        resultMap2.put("valueType","0");
        // getTotal returns an int, concatenated with an empty string to fit the string-valued map.
        resultMap2.put("value", getTotal(null)+"");
        Map<String,String> resultMap3 = new HashMap<>();
        resultMap3.put("number","wxcszgwt");
        resultMap3.put("name",ResManager.loadKDString("问询次数最高问题","SmartServicePullData_4","ssc-task-formplugin"));
        // The only indicator here with valueType "2"; its value is question text rather than a
        // count.
        resultMap3.put("valueType","2");
        resultMap3.put("value",getAskNumTop1(null));
        resultList.add(resultMap2);
        resultList.add(resultMap3);
        skillResult.setData(resultList);
    }

    /**
     * 问询次数最高问题
     */
    private String getAskNumTop1(QFilter[] filters) {
        // Groups log rows by linked knowledge id and question, counts each group as asknum, sorts
        // by asknum descending and keeps one row; with no rows the empty string is returned.
        String ques = "";
        // The key joins the class's toString, such as "class kd.ssc...SmartServicePullData", with
        // the method name to label this dataset query.
        String algoKey = this.getClass() + ".getAskNumTop1()";
        // Both DataSets are try-with-resources, so they are closed even if iteration throws,
        // resultSet before dataSet.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey,"som_knowledge_qa_log","knowledge.id knowlid, knowledge.question question ",filters, null);
            DataSet resultSet = dataSet.groupBy(new String[]{"knowlid", "question"}).count("asknum").finish().orderBy(new String[]{"asknum desc"}).top(1))
        {
            // top(1) leaves at most one row; if that row's question is null, null is returned.
            for (Row row :resultSet) {
                if (StringUtils.isNotEmpty(ques)) {
                    break;
                }
                ques = row.getString("question");
            }
        }
        return ques;
    }

    /**
     * 获取问询总次数
     */
    private int getTotal(QFilter[] filters) {
        // 获取问询总次数
        String algoKey = this.getClass() + ".getTotal()";
        // Counts the id column over rows matching filters; with null filters every log row is
        // counted, and the DataSet is closed once the count returns.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "som_knowledge_qa_log", "id", filters, null)) {
            return dataSet.count("id", false);
        }
    }

    private static boolean getSscSettingInfo(String key) {
        AppParam param = DutyManageDataHelper.getAppParamBySsc(OrgUnitServiceHelper.getRootOrgId());

        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        boolean isPush = false;
        if (params != null && params instanceof Boolean) {
            isPush = (Boolean) params;
        } else {
            log.info("任务风险预测-获取配置：获取 " + key + "设置参数为空");
        }
        return isPush;
    }
}
