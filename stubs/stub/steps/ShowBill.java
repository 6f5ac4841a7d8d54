// Part of the host stand-in, not the host: {"showBill": pk} opens a row of the list as a bill: fires the list plugin's
// beforeShowBill and shows the bill with the parameter it left.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import stub.Host;
import stub.Step;

public class ShowBill implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(host.view.getEntityId());
        p.setPkId(step.get("showBill"));
        ((AbstractListPlugin) host.target).beforeShowBill(new BeforeShowBillFormEvent(host.view, p));
        host.view.showForm(p);
    }
}
