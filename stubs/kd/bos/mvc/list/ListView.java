// Stand-in of the host platform's API (kd.bos.*), not the host: the view of a list page.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;

public class ListView extends IListView {
    public ListView(FormShowParameter parameter) {
        super(parameter);
    }
}
