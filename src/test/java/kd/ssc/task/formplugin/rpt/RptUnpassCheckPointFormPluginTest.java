/*
 * Tests the unpassed check point report form plugin on the QcFixture scenario. initialized opens
 * as user 1 and runs a filter init for center, complete time and scheme. A search stores the
 * chosen centers in the page cache under sscid, and the scheme F7 reads that key, so a search has
 * to come before the F7 for its filter to apply. The tests also cover the query checks, the
 * dimension choice and per-row rates.
 */
package kd.ssc.task.formplugin.rpt;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.ssc.task.formplugin.QcFixture;
import stub.Host;

public class RptUnpassCheckPointFormPluginTest {

    private static Host open(int user) {
        return QcFixture.start("'user':" + user + ",'plugin':'" + RptUnpassCheckPointFormPlugin.class.getName()
                + "','form':'task_qcpointfaildetailrpt'");
    }

    private static Host initialized() {
        return open(1).step(QcFixture.q("{'filterInit':['sharecenter.id','completetime','qualitycheckscheme']}"));
    }

    @Test
    public void qc44_noCentreNoMenu() {
        // User 501 is refused, while user 1 opens normally.
        assertTrue(open(501).text().contains("open cancelled: 无当前菜单权限。"));
        assertTrue(!open(1).text().contains("open cancelled"));
    }

    @Test
    public void qc45_initDefaultsAndSchemesOfNoCentre() {
        String out = initialized().text();
        // Complete time defaults to 63, and with no center chosen yet the scheme list is empty.
        assertTrue(out, out.contains("filter completetime=63") && out.endsWith("filter qualitycheckscheme []"));
    }

    @Test
    public void qc46_centreSearchCachesAndRebuildsSchemes() {
        // Query with center 10, then a search where the changed field is the center, which clears
        // task type and scheme, then the scheme F7, then an empty query.
        Host h = initialized().step(QcFixture.q("{'query':[['sharecenter.id','in',[10]],['tasktype.id','=',31],['completetime','=','63']]}"))
                .step(QcFixture.q("{'search':{'customfilter':[{'FieldName':['sharecenter.id'],'Value':['10']},"
                        + "{'FieldName':['tasktype.id'],'Value':['31']},{'FieldName':['qualitycheckscheme.id'],'Value':['61']}]},"
                        + "'current':{'FieldName':['sharecenter.id'],'Value':['10']}}"))
                .step(QcFixture.q("{'filterF7':'qualitycheckscheme.id'}")).step("{\"query\":[]}");
        String out = h.text();
        assertTrue(out, out.contains("{Value=[], FieldName=[tasktype.id]}, {Value=[], FieldName=[qualitycheckscheme.id]}"));
        // The search cached center 10 under sscid as plain text.
        assertTrue(out, h.view.getPageCache().get("sscid").equals("10"));
        // Schemes of centre 10 in status C, then the smart-scheme choice "0".
        assertTrue(out, out.contains("[61=Scheme, 0=智能质检方案]"));
        // The final empty query keeps center 10 and complete time 63 and reports dimension [null].
        assertTrue(out, out.endsWith("query [sharecenter.id in [10], completetime = 63, dimension in [null]]"));
    }

    @Test
    public void qc47_verifyAndDimension() {
        Host h = open(1).step("{\"query\":[]}");
        // Without a center the query shows the tip and is refused.
        assertTrue(h.text().contains("tip: 请选择共享中心。") && h.text().contains("query refused"));
        String out = open(1).step(QcFixture.q("{'set':'dimension','value':'orgdim'}"))
                .step(QcFixture.q("{'query':[['sharecenter.id','=',10],['dimension','in',['alldim']]]}")).text();
        // The dimension set on the form, orgdim, replaces the alldim sent in the query filter.
        assertTrue(out, out.contains("value dimension = orgdim\n  refresh") && out.contains("dimension in [orgdim]"));
        out = open(1).step(QcFixture.q("{'set':'dimension','value':'alldim'}"))
                .step(QcFixture.q("{'query':[['sharecenter.id','=',10],['dimension','in',['orgdim']]]}")).text();
        // When the form holds alldim, the query reports dimension null even though orgdim was
        // sent.
        assertTrue(out, out.contains("dimension in null"));
    }

    @Test
    public void qc48_ratesPerRow() {
        // Two data rows: one with counts and one all zero, to cover division by a zero taskcount.
        String out = open(1).step(QcFixture.q("{'query':[['sharecenter.id','=',10]],'dataSql':'SELECT 8 AS \\\"taskcount\\\", "
                + "2 AS \\\"unpasstime\\\", 12 AS \\\"totalunpasstime\\\" UNION ALL SELECT 0, 0, 0'}")).text();
        // unpassrate is 2 / 8 × 100 = 25.0, and unpasspercent is 2 / 12 × 100 = 16.67.
        assertTrue(out, out.contains("unpassrate=25.0, unpasspercent=16.666666666666668}"));
        // A row with taskcount 0 gets both rates as 0 instead of a division by zero.
        assertTrue(out, out.contains("{taskcount=0, unpasstime=0, totalunpasstime=0, unpassrate=0, unpasspercent=0}"));
    }

    @Test
    public void qc49_schemeF7LimitedToCachedCentres() {
        String out = open(1).step(QcFixture.q("{'filterF7':'qualitycheckscheme.id'}")).step(QcFixture.q("{'sql':'SELECT 1'}")).text();
        // With nothing cached the scheme F7 gets no filter.
        assertTrue(out, out.contains("filter f7 qualitycheckscheme.id filters []"));
        Host h = open(1);
        // The cache holds a comma-separated list of centers.
        h.view.getPageCache().put("sscid", "10,11");
        out = h.step(QcFixture.q("{'filterF7':'qualitycheckscheme.id'}")).text();
        // The list is split into an ssccenter in [10, 11] filter.
        assertTrue(out, out.contains("filter f7 qualitycheckscheme.id filters [ssccenter in [10, 11]]"));
    }
}
