// Part of the host stand-in, not the host: {"columns": true} fires the list plugin's beforeCreateListColumns as the host
// does before building the grid; prints the columns the grid gets.
package stub.steps;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import stub.Host;
import stub.Step;

public class Columns implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs();
        ((AbstractListPlugin) host.target).beforeCreateListColumns(args);
        host.view.log("columns " + args.getListColumns());
    }
}
