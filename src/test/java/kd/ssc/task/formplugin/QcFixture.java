/*
 * Holds the shared quality-check rows and the helpers that turn them into Host scenarios. Rows are
 * written as single-quoted JSON and passed through q before parsing. start merges extra entity
 * rows over ROWS and appends raw scenario keys. print hands a q-JSON query to the host, so its
 * result lands in the same transcript the test reads later. STAT_ROWS is a separate data set that
 * also carries SQL to shift receive times relative to the current time.
 */
package kd.ssc.task.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import stub.Host;

/** Shared rows of the quality-check tests (QC): centres, people, a scheme with two points, libraries, tasks. */
public final class QcFixture {

    /**
     * The ids link the tables. Centre 10 owns task type 31, bill 41, scheme 61 and smart scheme
     * 62. Library 7 uses scheme 61 and library 8 uses smart scheme 62. Group 81 holds user 1 as
     * leader plus user 501. Tasks 1001, 1002 and 1004 belong to library 7, and task 1003 belongs
     * to library 8. Tasks 1001 and 1002 name history row 2001 as their source task. Task 1003 has
     * no receive time.
     */
    public static final String ROWS = q("{'bos_org':[{'id':10,'number':'S1','name':'Centre1','isscc':'1'},"
            + "{'id':11,'number':'S2','name':'Centre2','isscc':'1'},{'id':20,'number':'O1','name':'Org1'}],"
            + "'bos_user':[{'id':1,'number':'admin','name':'Admin','issuperuser':'1'},{'id':501,'number':'u1','name':'Ann'},"
            + "{'id':502,'number':'u2','name':'Bob'}],"
            + "'ssc_dutymanage':[{'id':91,'sscorg':10,'sscbusinesstype':'1'},{'id':92,'sscorg':11,'sscbusinesstype':'3'}],"
            + "'task_tasktype':[{'id':31,'number':'T1','name':'Audit','orgfield':10,'qualityjudge':'0'},"
            + "{'id':32,'number':'T2','name':'Check','orgfield':10,'qualityjudge':'1'}],"
            + "'bos_org_orgrelation':[{'id':95,'fromorg':20,'toorg':10,'viewtype':'ssc'}],"
            + "'task_taskbill':[{'id':41,'number':'B1','name':'Expense','ssccenter':10,'imagedisplay':'1'}],"
            + "'task_checkingpoint':[{'id':71,'number':'P1','name':'Amount'},{'id':72,'number':'P2','name':'Invoice'}],"
            + "'task_qualitycheckscheme':[{'id':61,'number':'QS1','name':'Scheme','ssccenter':10,'status':'C','dismethod':'0','isautoprocess':'0',"
            + "'cpentry':[{'cpname':71},{'cpname':72}]}],"
            + "'task_smartcheckscheme':[{'id':62,'number':'SS1','name':'Smart','ssccenter':10,'dismethod':'1'}],"
            + "'task_qualitysamplelibrary':[{'id':7,'number':'L7','checkscheme':61,'state':'2','totalnum':3,'completednum':0},"
            + "{'id':8,'number':'L8','issmart':true,'smartcheckscheme':62,'state':'2','totalnum':1,'completednum':0}],"
            + "'task_usergroup':[{'id':81,'number':'G1','name':'Group1','createorg':10,'enable':'1',"
            + "'entryentity':[{'userfield':1,'teamleader':'1'},{'userfield':501,'teamleader':'0'}]}],"
            + "'task_task':["
            + "{'id':1001,'billnumber':'B-1001','subject':'T1001','sscid':10,'pooltype':'0','state':'9','qualitysamplelibrary':7,"
            + "'tasktypeid':31,'billtype':41,'orgid':20,'statelabel':'','receivetime':'2026-12-01 09:00:00','sourcetaskid':2001},"
            + "{'id':1002,'billnumber':'B-1002','subject':'T1002','sscid':10,'pooltype':'1','state':'16','qualitysamplelibrary':7,"
            + "'personid':501,'usergroup':81,'tasktypeid':31,'billtype':41,'orgid':20,'sourcetaskid':2001,"
            + "'receivetime':'2026-12-02 09:00:00','statelabel':',1,3,'},"
            + "{'id':1003,'billnumber':'B-1003','subject':'T1003','sscid':10,'pooltype':'0','state':'12','qualitysamplelibrary':8,"
            + "'tasktypeid':31,'billtype':41,'orgid':20},"
            + "{'id':1004,'billnumber':'B-1004','subject':'T1004','sscid':10,'pooltype':'1','state':'19','qualitysamplelibrary':7,"
            + "'personid':501,'tasktypeid':31,'billtype':41,'orgid':20,'receivetime':'2026-12-03 09:00:00'}],"
            + "'task_taskhistory':[{'id':2001,'billnumber':'B-2001','sscid':10,'pooltype':'2','state':'3','tasktypeid':31,"
            + "'billtype':41,'orgid':20,'personid':502,'qualitysamplelibrary':0}]}");

    /** Ordinary tasks (no sample library, not auto-processed) with their state changes, received 2, 20 and 40 days ago. */
    public static final String STAT_ROWS = q("{'bos_org':[{'id':10,'name':'Centre'},{'id':20,'name':'Org1'}],"
            + "'bos_user':[{'id':501,'number':'u1','name':'Ann'},{'id':502,'number':'u2','name':'Bob'}],"
            + "'task_tasktype':[{'id':31,'name':'Audit'}],'task_taskbill':[{'id':41,'name':'Expense'}],'task_task':["
            + "{'id':1,'sscid':10,'orgid':20,'personid':501,'tasktypeid':31,'billtype':41,'qualitysamplelibrary':0,'autoprocess':'0'},"
            + "{'id':2,'sscid':10,'orgid':20,'personid':501,'tasktypeid':31,'billtype':41,'qualitysamplelibrary':0,'autoprocess':'0'},"
            + "{'id':3,'sscid':10,'orgid':20,'personid':502,'tasktypeid':31,'billtype':41,'qualitysamplelibrary':7,'autoprocess':'0'}],"
            + "'task_taskhistory':[{'id':4,'sscid':10,'orgid':20,'personid':502,'tasktypeid':31,'billtype':41,"
            + "'qualitysamplelibrary':0,'autoprocess':'0'}],"
            + "'task_statechange':[{'id':101,'jobid':1,'newjobstate':'4'},{'id':102,'jobid':1,'newjobstate':'2'},"
            + "{'id':103,'jobid':1,'newjobstate':'2'},{'id':104,'jobid':2,'newjobstate':'3'},{'id':105,'jobid':3,'newjobstate':'4'}],"
            + "'task_statechangehis':[{'id':106,'jobid':4,'newjobstate':'0'}]},"
            + "'sql':[\"UPDATE t_tk_task SET FRECEIVETIME = DATEADD(DAY, -2, CURRENT_TIMESTAMP)\","
            + "\"UPDATE t_tk_task SET FRECEIVETIME = DATEADD(DAY, -20, CURRENT_TIMESTAMP) WHERE FID = 2\","
            + "\"UPDATE t_tk_taskhistory SET FRECEIVETIME = DATEADD(DAY, -40, CURRENT_TIMESTAMP)\"]");

    private QcFixture() {
    }

    /** Single quotes as double quotes, so the JSON reads without escapes (a backquote stands for a single quote). */
    public static String q(String json) {
        // The order of the two replaces matters. Quotes become double quotes first, and only then
        // do backquotes become single quotes, so a literal single quote survives. For example,
        // q("{'a':'it`s'}") yields {"a":"it's"}.
        return json.replace('\'', '"').replace('`', '\'');
    }

    /** Starts the runner on the fixture rows plus the scenario keys given (as q-JSON without braces). */
    public static Host start(String keys) {
        // An empty JSON object as the extra rows leaves ROWS as it is.
        return start("{}", keys);
    }

    /** As start(keys), with more rows (q-JSON: entity -> rows) added to the fixture's. */
    public static Host start(String moreRows, String keys) {
        // OrderedField keeps entities and fields in the order written, so the merged JSON lists
        // the rows in that same order.
        JSONObject rows = JSON.parseObject(ROWS, Feature.OrderedField);
        // putAll replaces a whole entity. If moreRows names an entity already in ROWS, all of the
        // fixture's rows for that entity are dropped rather than appended to.
        rows.putAll(JSON.parseObject(q(moreRows), Feature.OrderedField));
        // keys is spliced in after the rows member as raw members. It must therefore be q-JSON
        // without braces that starts with a member, not with a comma.
        return Host.start(q("{'rows':") + rows.toJSONString() + "," + q(keys) + "}");
    }

    /** Prints rows as the runner's "print" does (q-JSON), into the host's output. */
    public static Host print(Host h, String json) {
        // The query is q-decoded and parsed with ordered fields, just like the rows, before the
        // host runs it.
        h.print(JSON.parseObject(q(json), Feature.OrderedField));
        return h;
    }
}
