// Stand-in of the host platform's API (kd.bos.*), not the host: the i18n service. Public holidays
// come from the scenario's reply "I18nServiceHelper.getPublicHoliday" (none when it gives none).
package kd.bos.i18n.mservice;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class I18nServiceHelper {
    public static Map<String, Object> getPublicHoliday(Collection<Long> countryIds, Date startDate, Date endDate) {
        return stub.Host.reply("I18nServiceHelper.getPublicHoliday", new Object[] {countryIds, startDate, endDate});
    }
}
