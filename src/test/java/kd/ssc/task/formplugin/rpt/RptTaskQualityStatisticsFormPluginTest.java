/*
 * Tests the quality statistics report form plugin on the QcFixture scenario. QcFixture.q is
 * applied to the single-quoted snippets before they reach Host. open picks the user. initialized
 * opens as user 1 and runs the first filter init with center 10 preset, which is the state most
 * tests start from. The steps cover the menu gate, defaults, clearing dependent filters on a
 * center change, query checks and dimensions, computed rates, export rights, and F7 limits taken
 * from the center cached in the page cache.
 */
package kd.ssc.task.formplugin.rpt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.task.formplugin.QcFixture;
import stub.Host;

public class RptTaskQualityStatisticsFormPluginTest {

    private static Host open(int user) {
        return QcFixture.start("'user':" + user + ",'plugin':'" + RptTaskQualityStatisticsFormPlugin.class.getName()
                + "','form':'task_qualitystatisticsrpt','app':'ssc'");
    }

    private static Host initialized() {
        return open(1).step(QcFixture.q("{'filterInit':['sharecenter.name','tasktype','org','receivetime'],"
                + "'preset':{'sharecenter.name':{'sharecenter.id':[10]}}}"));
    }

    @Test
    public void qc35_noCentreNoMenu() {
        // Opening as user 501 is cancelled with the no-menu-permission message.
        assertTrue(open(501).text().contains("open cancelled: 无当前菜单权限。"));
    }

    @Test
    public void qc36_firstInitDefaults() {
        Host h = initialized();
        String out = h.text();
        // The center filter takes the preset 10, lists no items and is marked required.
        assertTrue(out, out.contains("filter sharecenter.name=10 [] required"));
        // Only task types of the centre that are not quality-check types; orgs delegating to it.
        assertTrue(out, out.contains("filter tasktype [31=Audit]") && out.contains("filter org [20=Org1]"));
        // receivetime gets default 92 only on the first init, and a later init leaves it empty.
        assertTrue(out, out.contains("filter receivetime=92"));
        out = h.step(QcFixture.q("{'filterInit':['receivetime']}")).text();
        assertTrue(out, out.endsWith("filter receivetime []"));
    }

    @Test
    public void qc37_centreChangeClearsDependents() {
        // A query first records center 10. A search whose changed field is the center, set to 11,
        // then resets the dependent task type and org values before a final empty query.
        Host h = initialized().step(QcFixture.q("{'query':[['sharecenter.id','=','10'],['receivetime','>=','2026-01-01'],"
                + "['tasktype.id','=',31]]}"))
                .step(QcFixture.q("{'search':{'customfilter':[{'FieldName':['sharecenter.id'],'Value':['11']},"
                        + "{'FieldName':['tasktype.id'],'Value':['31']},{'FieldName':['org.id'],'Value':['20']}]},"
                        + "'current':{'FieldName':['sharecenter.id'],'Value':['11']}}")).step("{\"query\":[]}");
        String out = h.text();
        // The task type and org entries are emptied because the current field was the center.
        assertTrue(out, out.contains("{Value=[], FieldName=[tasktype.id]}, {Value=[], FieldName=[org.id]}"));
        // The logged query keeps center 10 and receive time, drops the task type, and gains a
        // dimension list.
        assertTrue(out, out.contains("query [sharecenter.id = 10, receivetime >= 2026-01-01, dimension in ["));
    }

    @Test
    public void qc38_verifyAndAllDimensions() {
        // Without a center, the query only shows the select-center tip.
        assertTrue(open(1).step("{\"query\":[]}").text().contains("tip: 请选择共享中心。"));
        String out = initialized().step(QcFixture.q("{'set':'dimension','value':'alldim'}"))
                .step(QcFixture.q("{'query':[['sharecenter.id','in',[10]]]}")).text();
        // alldim is expanded into the four concrete dimensions, and the report is refreshed.
        assertTrue(out, out.contains("refresh") && out.contains("dimension in [tasktypedim, orgdim, handlepersondim, bussinessbilldim]"));
    }

    @Test
    public void qc39_ratesAndPersonFilterOnly() {
        // dataSql supplies the single row of counts the rates are computed from. Its quotes are
        // escaped for the Java literal and again for the JSON.
        String out = initialized().step(QcFixture.q("{'query':[['sharecenter.id','=',10]],'dataSql':'SELECT 3 AS \\\"taskcount\\\", "
                + "1 AS \\\"unpasscount\\\", 2 AS \\\"returncount\\\", 0 AS \\\"pendingcount\\\", 3 AS \\\"exceptioncount\\\"'}"))
                .step(QcFixture.q("{'sortFilter':['personid','orgname']}")).text();
        // Each rate is count / taskcount × 100: 1/3 gives 33.33…, 2/3 gives 66.66…, 0/3 gives 0.0
        // and 3/3 gives 100.0.
        assertTrue(out, out.contains("unpassrate=33.333333333333336, returnrate=66.66666666666667, pendingrate=0.0, exceptionrate=100.0}"));
        // personid is set up only for filtering, and orgname only for sorting.
        assertTrue(out, out.contains("sort/filter [personid filter, orgname sort]"));
    }

    @Test
    public void qc40_exportNeedsRight() {
        // User 1 may export, while user 501 with a cached center 10 gets a rights error and the
        // export is cancelled.
        assertTrue(initialized().step("{\"export\":true}").text().contains("export done"));
        Host h = QcFixture.start("'user':501,'plugin':'" + RptTaskQualityStatisticsFormPlugin.class.getName()
                + "','form':'task_qualitystatisticsrpt'");
        // The cached center under this key is what the export check tests the user's right
        // against.
        h.view.getPageCache().put("ssc_rptTaskQualityOldSSC", "10");
        String out = h.step("{\"export\":true}").text();
        assertTrue(out, out.contains("error: 您没有“任务质量统计表”的“导出”的权限。\n  export cancelled"));
    }

    @Test
    public void qc41_f7LimitedByCachedCentre() {
        String out = initialized().step(QcFixture.q("{'filterF7':'tasktype.id'}")).step(QcFixture.q("{'filterF7':'org.id'}")).text();
        // The task type F7 is limited to cached center 10 and non-quality-judge types, and the org
        // F7 to the related org 20.
        assertTrue(out, out.contains("filter f7 tasktype.id filters [orgfield = 10, qualityjudge = 0]"));
        assertTrue(out, out.contains("filter f7 org.id filters [] custom [id in [20]]"));
    }
}
