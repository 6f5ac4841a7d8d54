// Stand-in of the host platform's API (kd.bos.*), not the host: a column of a report.
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
