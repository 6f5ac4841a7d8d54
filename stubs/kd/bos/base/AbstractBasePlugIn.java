// Stand-in of the host platform's API (kd.bos.*), not the host: the base of a basedata form plugin.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
