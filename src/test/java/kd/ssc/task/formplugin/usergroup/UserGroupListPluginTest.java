package kd.ssc.task.formplugin.usergroup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import stub.Host;

public class UserGroupListPluginTest {
    static Host open() {
        return Host.start("{\"rows\":{\"bos_org\":[{\"id\":10}],\"task_usergroup\":[{\"id\":60,\"number\":\"G\",\"createorg\":10}]},"
                + "\"plugin\":\"kd.ssc.task.formplugin.usergroup.UserGroupListPlugin\",\"form\":\"task_usergroup\"}");
    }

    @Test
    public void ds53_filterCachesCentre() {
        Host h = open().step("{\"filterInit\":[\"useorg.id\"],\"defaults\":{\"useorg.id\":[\"10\"]}}");
        assertTrue("10".equals(h.view.getPageCache().get("sscid")));
        h.step("{\"search\":{},\"current\":{\"FieldName\":[\"useorg.id\"],\"Value\":[20]}}");
        assertTrue("20".equals(h.view.getPageCache().get("sscid")));
    }

    @Test
    public void ds54_openUpgradesHistoryAndLookupNeedsCentre() {
        Host h = open();
        String out = String.join("", h.print(com.alibaba.fastjson.JSON.parseObject(
                "{\"entity\":\"task_usergroup\",\"select\":\"number,isgroup,parent.number,level\",\"order\":\"id\"}")));
        assertTrue(out, out.contains("[G, 0, default, 2]") && out.contains("[default, 1, null, 1]"));
        ListShowParameter p = new ListShowParameter();
        p.setLookUp(true);
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(p);
        ((UserGroupListPlugin) h.target).preOpenForm(e);
        assertTrue(e.isCancel() && e.getCancelMessage().contains("共享中心为空"));
    }
}
