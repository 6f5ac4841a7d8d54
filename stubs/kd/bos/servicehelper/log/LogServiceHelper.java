// Stand-in of the host platform's API (kd.bos.*), not the host: the operation log; the stand-in keeps the entries written in this run and logs them on the form or, without one, has the runner print them.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.log.api.OpLogAppInfo;

public class LogServiceHelper {
    public static final List<String> LOGGED = new ArrayList<>();

    public static void addLog(OpLogAppInfo info) {
        LOGGED.add(String.valueOf(info));
        stub.Host.shown(null, "op log " + info);
    }

    public static void addLog(IFormView view, String opName, String opDescription) {
        LOGGED.add(opName + ": " + opDescription);
        view.log("op log " + opName + ": " + opDescription);
    }
    public static void addBatchLog(List<kd.bos.log.api.AppLogInfo> logs) {
        for (kd.bos.log.api.AppLogInfo info : logs) {
            LOGGED.add(String.valueOf(info));
            stub.Host.shown(null, "op log " + info);
        }
    }
}
