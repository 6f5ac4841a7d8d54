// Stand-in of the host platform's API (kd.bd.*), not the host: the indicator platform (another app) answers with the
// scenario's replies "IndicatBizServiceHelper.<method>" (empty ranges / false when none is given); what is
// pushed is printed by the runner.
package kd.bd.gbs.servicehelper.indicat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bd.gbs.core.common.args.IndicatBizArgs;

public class IndicatBizServiceHelper {
    public static Map<String, String[]> getIndicatPeriodRange(String[] indicatCodes) {
        Object r = stub.Host.reply("IndicatBizServiceHelper.getIndicatPeriodRange", new Object[] {indicatCodes});
        Map<String, String[]> ranges = r == null ? new HashMap<>()
                : JSON.parseObject(JSON.toJSONString(r), new TypeReference<HashMap<String, String[]>>() { });
        ranges.keySet().retainAll(java.util.Arrays.asList(indicatCodes));
        return ranges;
    }

    public static boolean pushIndicatData(List<IndicatBizArgs> data) {
        Object r = stub.Host.reply("IndicatBizServiceHelper.pushIndicatData", new Object[] {data});
        if (Boolean.TRUE.equals(r)) {
            for (IndicatBizArgs a : data) {
                stub.Host.shown(null, "indicator pushed " + a);
            }
        }
        return Boolean.TRUE.equals(r);
    }

    public static boolean cleanIndicatPeriodRange(Map<String, String[]> ranges) {
        return Boolean.TRUE.equals(stub.Host.reply("IndicatBizServiceHelper.cleanIndicatPeriodRange", new Object[] {ranges}));
    }
}
