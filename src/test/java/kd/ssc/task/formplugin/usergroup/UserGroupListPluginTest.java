/*
 * Checks the plain user-group list. Filter set-up and searches store the chosen centre in the page
 * cache under sscid. Opening the list places a group that has no classify under a new default
 * classify. Lookup mode with no centre is cancelled.
 */
package kd.ssc.task.formplugin.usergroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stub.Host;

public class UserGroupListPluginTest {
    static Host open() {
        return open("");
    }

    /**
     * keys is raw JSON appended after the form key, so a non-empty value must begin with a comma.
     */
    static Host open(String keys) {
        return Host.start("{\"rows\":{\"bos_org\":[{\"id\":10}],\"task_usergroup\":[{\"id\":60,\"number\":\"G\",\"createorg\":10}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.usergroup.UserGroupListPlugin\",\"form\":\"task_usergroup\"" + keys + "}");
    }

    @Test
    public void ds53_filterCachesCentre() {
        Host h = open().step("{\"filterInit\":[\"useorg.id\"],\"defaults\":{\"useorg.id\":[\"10\"]}}");
        JSONObject sscid = JSON.parseObject("{\"pageCache\":[\"sscid\"]}");
        // Printing a pageCache query reads the cached key back as a one-element list, here the
        // default centre 10.
        assertEquals("[pageCache sscid = 10]", h.print(sscid).toString());
        // A search with another centre value overwrites the cached entry, changing it from 10 to
        // 20.
        h.step("{\"search\":{},\"current\":{\"FieldName\":[\"useorg.id\"],\"Value\":[20]}}");
        assertEquals("[pageCache sscid = 20]", h.print(sscid).toString());
    }

    @Test
    public void ds54_openUpgradesHistoryAndLookupNeedsCentre() {
        Host h = open();
        String out = String.join("", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_usergroup\",\"select\":\"number,isgroup,parent.number,level\",\"order\":\"id\"}")));
        // Group G, created without a parent, ends up at level 2 under a new classify named default
        // at level 1.
        assertTrue(out, out.contains("[G, 0, default, 2]") && out.contains("[default, 1, null, 1]"));
        out = open(",\"lookup\":true").text();
        // A lookup open with no centre chosen is refused, with a message that the shared centre is
        // empty.
        assertTrue(out, out.contains("open cancelled: ") && out.contains("共享中心为空"));
    }
}
