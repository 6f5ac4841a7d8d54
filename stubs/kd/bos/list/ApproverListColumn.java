// Stand-in of the host platform's API (kd.bos.*), not the host: a list column of the kind its name says.
package kd.bos.list;

public class ApproverListColumn extends ListColumn {
}
