// Stand-in of the host platform's API (kd.bos.*), not the host: builds a list's column arguments from the list control's items.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;

public class ViewCommonUtil {
    public static BeforeCreateListColumnsArgs createBeforeCreateListColumnArgs(BillList billList) {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs();
        for (Control c : billList.getItems()) {
            if (c instanceof IListColumn) {
                args.getListColumns().add((IListColumn) c);
            }
        }
        return args;
    }
}
