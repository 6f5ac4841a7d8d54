// Stand-in of the host platform's API (kd.bos.*), not the host: the export-to-Excel operation of a list or report.
package kd.bos.form.operate;

import kd.bos.entity.operate.AbstractOperate;

public class ExportExcel extends AbstractOperate {
    public ExportExcel() {
        super("exportexcel");
    }
}
