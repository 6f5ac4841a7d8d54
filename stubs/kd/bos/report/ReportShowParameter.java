// Stand-in of the host platform's API (kd.bos.*), not the host: how to open a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
