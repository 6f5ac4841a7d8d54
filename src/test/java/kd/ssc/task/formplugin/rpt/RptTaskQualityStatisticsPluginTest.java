/*
 * Tests the quality statistics query plugin with QcFixture.STAT_ROWS as its data. A query without
 * a receive-time range counts per person from the task rows. A query whose range matches stored
 * snapshots reads t_tk_qualitystatistics rows seeded by SQL and groups them by every selected
 * dimension. A column step checks that each chosen dimension adds its name column, and every test
 * uses a fresh report.
 */
package kd.ssc.task.formplugin.rpt;

import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import kd.ssc.task.formplugin.QcFixture;
import stub.Host;

public class RptTaskQualityStatisticsPluginTest {

    private static Host report() {
        // The fixture's rows JSON is spliced between a converted prefix and suffix, so STAT_ROWS
        // itself is not passed through q.
        return Host.start(QcFixture.q("{'rows':") + QcFixture.STAT_ROWS
                + QcFixture.q(",'plugin':'" + RptTaskQualityStatisticsPlugin.class.getName() + "'}"));
    }

    @Test
    public void qc42_slowQueryCountsPerDimension() {
        String out = report().step(QcFixture.q("{'query':[['dimension','in',['handlepersondim']],['sharecenter.id','=',10]]}")).text();
        // Ann: task 1 (unpass + return twice) and task 2 (passed); Bob: history task paused. Sample task 3 left out.
        assertTrue(out, out.contains("personnumber=u1, unpasscount=1, returncount=1, pendingcount=0, exceptioncount=1, taskcount=2}"));
        assertTrue(out, out.contains("personnumber=u2, unpasscount=0, returncount=0, pendingcount=1, exceptioncount=1, taskcount=1}"));
    }

    @Test
    public void qc42_fastQueryReadsSnapshotOfMatchingRange() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The range starts six days before now and ends today, so it spans seven calendar days and
        // matches the rows with FDATERANGE 7 rather than the 30-day row.
        String start = f.format(new Date(System.currentTimeMillis() - 6L * 86400000L));
        String out = report()
                .step(QcFixture.q("{'sql':\"INSERT INTO t_tk_qualitystatistics (FID,FDATERANGE,FSSCID,FORGID,FPERSONID,FTASKCOUNT,"
                        + "FUNPASSCOUNT) VALUES (1,7,10,20,501,5,2),(2,7,10,20,502,3,1),(3,30,10,20,501,9,9)\"}"))
                .step(QcFixture.q("{'query':[['dimension','in',['orgdim']],['sharecenter.id','=',10],['receivetime','>=','" + start
                        + "'],['receivetime','<=','" + f.format(new Date()) + "']]}")).text();
        // Org 20 sums rows 1 and 2: taskcount 5 + 3 = 8 and unpasscount 2 + 1 = 3. Row 3, with
        // range 30, is not read.
        assertTrue(out, out.contains("{orgid=20, orgname=Org1, taskcount=8, unpasscount=3,"));
    }

    @Test
    public void qc42_fastQueryGroupsByEverySelectedDimension() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String start = f.format(new Date(System.currentTimeMillis() - 6L * 86400000L));
        String out = report()
                .step(QcFixture.q("{'sql':\"INSERT INTO t_tk_qualitystatistics (FID,FDATERANGE,FSSCID,FORGID,FPERSONID,FTASKCOUNT,"
                        + "FUNPASSCOUNT) VALUES (1,7,10,20,501,5,2),(2,7,10,20,502,3,1)\"}"))
                .step(QcFixture.q("{'query':[['dimension','in',['orgdim','handlepersondim']],['sharecenter.id','=',10],['receivetime','>=','"
                        + start + "'],['receivetime','<=','" + f.format(new Date()) + "']]}")).text();
        // Adding the person dimension splits the org total back into rows: u1 keeps 5 and 2, and
        // u2 keeps 3 and 1.
        assertTrue(out, out.contains("personnumber=u1, taskcount=5, unpasscount=2,") && out.contains("personnumber=u2, taskcount=3, unpasscount=1,"));
    }

    @Test
    public void qc43_dimensionColumnsAdded() {
        String out = report().step(QcFixture.q("{'query':[['dimension','in',['tasktypedim','orgdim']],['sharecenter.id','=',10]],"
                + "'columns':true}")).text();
        // The dimension columns follow the chosen order, each with its display name.
        assertTrue(out, out.contains("columns [tasktypename(任务类型), orgname(服务组织)]"));
    }
}
