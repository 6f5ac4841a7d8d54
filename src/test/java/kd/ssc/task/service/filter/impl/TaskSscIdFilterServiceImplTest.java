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

    static Host host;

    static CommonFilterDTO dto(String user, String app, String params) {
        host = Host.start("{\"user\":" + user + ",\"org\":12," + ROWS + ",\"plugin\":\"kd.ssc.task.formplugin.usergroup.UserGroupListPlugin\","
                + "\"form\":\"task_task\",\"app\":\"" + app + "\",\"params\":" + params + ",\"sql\":[\"INSERT INTO t_bas_appparam (FAPPID, FORGID, "
                + "FKEY, FVALUE, FTYPE) VALUES ('task', 12, 'usegrouptl', 'true', 'boolean')\"]}");
        FilterContainer fc = new FilterContainer();
        fc.setView(host.view);
        return new CommonFilterDTO(new CommonFilterColumn("sscid.id"), host.view.getPageCache(), host.view, fc);
    }

    @Test
    public void ds13_auditCentresWithoutHrDefaultByOrg() {
        CommonFilterDTO dto = dto("7", "ssc", "{}");
        new TaskSscIdFilterServiceImpl().invokeAudit(dto);
        assertEquals("[10=S10, 12=S12]", dto.getCommonFilterColumn().getComboItems().toString());
        assertEquals("12", dto.getPageCache().get("sscid.id"));
        assertEquals("[\"10\",\"12\"]", dto.getPageCache().get("myTaskListSscStr"));
    }

    @Test
    public void ds14_adminCentresByApp() {
        CommonFilterDTO dto = dto("7", "hstc", "{}");
        new TaskSscIdFilterServiceImpl().invokeAuditAdmin(dto);
        assertTrue(dto.getCommonFilterColumn().getComboItems().toString(), dto.getCommonFilterColumn().getComboItems().size() == 1
                && "11".equals(dto.getPageCache().get("sscid")) && dto.getCommonFilterColumn().isMustInput());
        dto = dto("8", "ssc", "{}");
        new TaskSscIdFilterServiceImpl().invokeAuditAdmin(dto);
        assertEquals("12", dto.getPageCache().get("sscid"));
    }

    @Test
    public void ds15_qualityListDefaultFromSampleLibrary() {
        CommonFilterDTO dto = dto("7", "ssc", "{\"qualitysscid\":[10],\"sources\":\"qualitysamplelibrary\"}");
        new TaskSscIdFilterServiceImpl().invokeQualityList(dto);
        assertEquals("10", dto.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID"));
        new TaskSscIdFilterServiceImpl().invokeQualityList(dto);
        assertEquals("10", dto.getPageCache().get("CACHE_QUALITYCHECKMANAGEMENT_SSCID"));
    }

    @Test
    public void ds16_userGroupsForAdminOrLeader() {
        CommonFilterDTO dto = dto("7", "ssc", "{}");
        dto.getPageCache().put("sscid", "12");
        dto.getPageCache().put("usergroupid", "50");
        new UserGroupFilterServiceImpl().invokeAuditAdmin(dto);
        assertTrue(dto.getCommonFilterColumn().getComboItems().toString(), dto.getCommonFilterColumn().getComboItems().size() == 3);
        assertEquals("sysadmin", dto.getPageCache().get("identity"));
        assertTrue(dto.getPageCache().get("taskManager_Usergroup_Tasktype"), dto.getPageCache().get("taskManager_Usergroup_Tasktype").contains("30"));
        dto = dto("8", "ssc", "{}");
        dto.getPageCache().put("CACHE_QUALITYCHECKMANAGEMENT_SSCID", "12");
        new UserGroupFilterServiceImpl().invokeQualityList(dto);
        assertTrue(dto.getCommonFilterColumn().getComboItems().toString(), dto.getCommonFilterColumn().getComboItems().size() == 2
                && "groupleader".equals(dto.getPageCache().get("identity")));
    }
}
