// Stand-in of the host platform's API (kd.bos.*), not the host: the base of a bill form plugin.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
