/*
 * Tests the centre and user-group filter services by calling them from a host page. call() starts
 * a page for one user and app with the shared rows, seeds page-cache entries, invokes one service
 * method, and returns the printed filter and the requested cache keys. dto() instead builds a
 * CommonFilterDTO over a live view for direct calls. Both insert the task parameter usegrouptl =
 * true for org 12.
 */
package kd.ssc.task.service.filter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.ssc.task.service.filter.dto.CommonFilterDTO;
import stub.Host;

public class TaskSscIdFilterServiceImplTest {
    /** Super user 7 in org 12: centres 10, 12 (finance) and 11 (HR); group 50 of centre 12 led by user 8. */
    static final String ROWS = "\"rows\":{\"bos_org\":[{\"id\":10,\"number\":\"a\",\"name\":\"S10\"},{\"id\":11,\"number\":\"b\",\"name\":\"H11\"},"
            + "{\"id\":12,\"number\":\"c\",\"name\":\"S12\"}],\"bos_user\":[{\"id\":7,\"issuperuser\":\"1\"},{\"id\":8}],"
            + "\"ssc_dutymanage\":[{\"id\":1,\"sscorg\":11,\"sscbusinesstype\":\"3\"},{\"id\":2,\"sscorg\":12,\"sscbusinesstype\":\"1\"}],"
            + "\"task_usergroup\":[{\"id\":50,\"number\":\"G\",\"name\":\"G\",\"createorg\":12,\"entryentity\":[{\"userfield\":8,\"teamleader\":true}]},"
            + "{\"id\":51,\"number\":\"K\",\"name\":\"K\",\"createorg\":12}],\"perm_userrole\":[{\"user\":8,\"org\":12,\"role\":\"X\"}],"
            + "\"task_disrule\":[{\"id\":60,\"number\":\"R\",\"ssccenter\":12,\"tasktype\":30,\"entryentity\":[{\"billtype\":40}],"
            + "\"entryentity1\":[{\"usergroup\":50,\"orgrange\":[{\"fbasedataid\":20}]}]}]}";

    /**
     * Static and overwritten by every dto() call, so it always refers to the latest page started
     * that way.
     */
    static Host host;

    static CommonFilterDTO dto(String user, String app, String params) {
        // The list plugin and form only serve to host a view. The DTO wraps that view's page cache
        // and a new FilterContainer bound to the same view.
        host = Host.start("{\"user\":" + user + ",\"org\":12," + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.usergroup.UserGroupListPlugin\","
                + "\"form\":\"task_task\",\"app\":\"" + app + "\",\"params\":" + params + ",\"sql\":[\"INSERT INTO t_bas_appparam (FAPPID, FORGID, "
                + "FKEY, FVALUE, FTYPE) VALUES ('task', 12, 'usegrouptl', 'true', 'boolean')\"]}");
        FilterContainer fc = new FilterContainer();
        fc.setView(host.view);
        return new CommonFilterDTO(new CommonFilterColumn("sscid.id"), host.view.getPageCache(), host.view, fc);
    }

    /**
     * Another app's page (task_task of app "app") calls the service's method for its filter field "field", its page
     * cache holding "cache" (key, value, ...); prints the filter and the page-cache keys "keys".
     */
    static String call(String service, String user, String app, String method, String field, String keys, String... cache) {
        // The print directive names the page-cache keys printed after the call; keys must arrive
        // already quoted and comma-joined, e.g. "\"sscid\"".
        Host h = Host.start("{\"user\":" + user + ",\"org\":12," + ROWS + ",\"plugin\":\"kd.ssc.task.service.filter.impl." + service
                + "\",\"form\":\"task_task\",\"app\":\"" + app + "\",\"sql\":[\"INSERT INTO t_bas_appparam (FAPPID, FORGID, "
                + "FKEY, FVALUE, FTYPE) VALUES ('task', 12, 'usegrouptl', 'true', 'boolean')\"],\"print\":[{\"pageCache\":[" + keys + "]}]}");
        // cache is read as key/value pairs, so an odd length would read past the array's end at
        // cache[i + 1].
        for (int i = 0; i < cache.length; i += 2) {
            h.step("{\"cache\":\"" + cache[i] + "\",\"value\":\"" + cache[i + 1] + "\"}");
        }
        // Only the field name is filled in; the DTO's page cache, view and container are given as
        // empty objects.
        return h.step("{\"call\":\"" + method + "\",\"args\":[{\"commonFilterColumn\":{\"fieldName\":\"" + field + "\"},"
                + "\"pageCache\":{},\"formView\":{},\"fc\":{}}]}").run().text();
    }

    @Test
    public void ds13_auditCentresWithoutHrDefaultByOrg() {
        // Super user 7 in app ssc gets finance centres 10 and 12 but not HR centre 11. The default
        // is 12, the user's org, and the visible list is cached as a JSON array under
        // myTaskListSscStr.
        String out = call("TaskSscIdFilterServiceImpl", "7", "ssc", "invokeAudit", "sscid.id", "\"sscid.id\",\"myTaskListSscStr\"");
        assertTrue(out, out.contains("filter sscid.id=12 [10=S10, 12=S12]\npageCache sscid.id = 12\npageCache myTaskListSscStr = [\"10\",\"12\"]"));
    }

    @Test
    public void ds14_adminCentresByApp() {
        // In app hstc the admin filter offers only HR centre 11 and marks it required. User 8 in
        // ssc, who holds a role in org 12, gets 12 cached.
        String out = call("TaskSscIdFilterServiceImpl", "7", "hstc", "invokeAuditAdmin", "sscid.id", "\"sscid\"");
        assertTrue(out, out.contains("filter sscid.id=11 [11=H11] required\npageCache sscid = 11"));
        out = call("TaskSscIdFilterServiceImpl", "8", "ssc", "invokeAuditAdmin", "sscid.id", "\"sscid\"");
        assertTrue(out, out.endsWith("pageCache sscid = 12"));
    }

    @Test
    public void ds15_qualityListDefaultFromSampleLibrary() {
        // Params give qualitysscid [10] with source qualitysamplelibrary. The first call caches
        // 10, and a second call keeps it at 10.
        CommonFilterDTO dto = dto("7", "ssc", "{\"qualitysscid\":[10],\"sources\":\"qualitysamplelibrary\"}");
        new TaskSscIdFilterServiceImpl().invokeQualityList(dto);
        assertEquals("10", dto.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID"));
        new TaskSscIdFilterServiceImpl().invokeQualityList(dto);
        assertEquals("10", dto.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID"));
    }

    @Test
    public void ds16_userGroupsForAdminOrLeader() {
        // User 7, with centre 12 and group 50 cached, is identified as sysadmin. The filter offers
        // the unrestricted option plus groups 50 and 51, with 50 preselected. The cached task
        // types include 30, from rule 60 that assigns group 50.
        String out = call("UserGroupFilterServiceImpl", "7", "ssc", "invokeAuditAdmin", "usergroup.id",
                "\"identity\",\"taskManager_Usergroup_Tasktype\"", "sscid", "12", "usergroupid", "50");
        assertTrue(out, out.contains("filter usergroup.id=[[50]] [=不限, 50=G, 51=K]") && out.contains("pageCache identity = sysadmin\n"
                + "pageCache taskManager_Usergroup_Tasktype = ") && out.substring(out.indexOf("Usergroup_Tasktype = ")).contains("30"));
        // User 8, leader of group 50, calling the quality list with centre 12 cached, is
        // identified as groupleader.
        out = call("UserGroupFilterServiceImpl", "8", "ssc", "invokeQualityList", "usergroup.id", "\"identity\"",
                "CACHE_QUALITYCHECKMANAGEMENT_SSCID", "12");
        assertTrue(out, out.contains("filter usergroup.id") && out.endsWith("pageCache identity = groupleader"));
    }
}
