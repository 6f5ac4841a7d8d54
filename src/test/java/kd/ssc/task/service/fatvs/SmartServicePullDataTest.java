/*
 * Tests pullData against fixed rows in task history, model-init records, knowledge and its QA log.
 * pull() starts a host with those rows, calls pullData for one skill number over a one-month
 * window, and returns the printed result. The result's header echoes the window start, a total and
 * a fail count, followed by the data.
 */
package kd.ssc.task.service.fatvs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.Host;

public class SmartServicePullDataTest {

    /**
     * Rows lie on both sides of the window on purpose: history rows with and without predictlevel,
     * model records with status 0 and 1 created on different days, and QA logs both before and
     * inside the window.
     */
    private static String pull(String skill) {
        return Host.start("{\"rows\":{\"task_taskhistory\":[{\"id\":1,\"predictlevel\":\"A\",\"completetime\":\"2026-01-10 00:00:00\"},"
                + "{\"id\":2,\"predictlevel\":\"B\",\"completetime\":\"2026-01-01 00:00:00\"},{\"id\":3,\"completetime\":\"2026-01-10 00:00:00\"}],"
                + "\"task_modelinitrecord\":[{\"id\":1,\"status\":\"0\",\"accuracy\":\"0.91236\",\"usedtimes\":\"40\",\"traindata\":\"12\",\"createtime\":\"2026-01-02 00:00:00\"},"
                + "{\"id\":2,\"status\":\"0\",\"accuracy\":\"0.5\",\"createtime\":\"2026-01-01 00:00:00\"},{\"id\":3,\"status\":\"1\",\"accuracy\":\"0.1\",\"createtime\":\"2026-01-03 00:00:00\"}],"
                + "\"som_knowledge\":[{\"id\":1,\"question\":\"Q1\"},{\"id\":2,\"question\":\"Q2\"}],"
                + "\"som_knowledge_qa_log\":[{\"id\":1,\"knowledge\":1,\"asktime\":\"2025-12-01 00:00:00\"},{\"id\":2,\"knowledge\":2,\"asktime\":\"2026-01-05 00:00:00\"},"
                + "{\"id\":3,\"knowledge\":2,\"asktime\":\"2025-12-05 00:00:00\"}]},"
                + "\"plugin\":\"kd.ssc.task.service.fatvs.SmartServicePullData\"}")
                .step("{\"call\":\"pullData\",\"args\":[{\"skillNum\":\"" + skill + "\",\"startTime\":\"2026-01-01 00:00:00\","
                        + "\"endTime\":\"2026-01-31 00:00:00\"}]}").text();
    }

    @Test
    public void mg50_skillMetricsForWindow() {
        String zj = pull("znzj");
        assertTrue(zj, zj.contains("result: date 2026-01-01 00:00:00 total 1 fail 0 data ["));
        // For znzj, accuracy 0.91236 appears as a percentage rounded to two places, 91.24%,
        // together with usedtimes 40 and traindata 12 of record 1, the latest status-0 record.
        assertTrue(zj, zj.contains("value=91.24%") && zj.contains("value=40}") && zj.contains("value=12}"));
        String kf = pull("gxkfjqr");
        // For gxkfjqr the result holds a value of 3 and the question Q2, which is linked to the QA
        // log inside the window.
        assertTrue(kf, kf.contains("total 1 fail 0") && kf.contains("value=3}") && kf.contains("value=Q2"));
        // An unknown skill gives total 0, fail 0 and null data instead of an error.
        assertTrue(pull("other").endsWith("result: date 2026-01-01 00:00:00 total 0 fail 0 data null"));
    }
}
