/*
 * Filters the task pool list by the current execution domain, which comes from a remote
 * ITaskService call. If that call or the reading of its result throws, the domain falls back to
 * "hr". The filter then hides the pools of the other HR-side domain, so "hr" and "hrpro" pools are
 * never listed together.
 */
package kd.ssc.task.formplugin;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.ssc.util.ObjectUtils;

public class TaskQuerylistpoolList extends AbstractListPlugin {
    private static final Log LOG = LogFactory.getLog(TaskQuerylistpoolList.class);
    private static final String DOMAIN_HR = "hr";
    private static final String DOMAIN_HRPRO = "hrpro";
    
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        
        String domain;
        try {
        	// 查询当前执行域
        	@SuppressWarnings("unchecked")
			Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ssc", "hstc", "ITaskService", "queryCurrentDomain");
	        Map<String, Object> data = (Map<String, Object>) resultMap.get("data");
	        domain = ObjectUtils.getStringValOfObject(data.get("domain"));
        } catch(Exception exception) {
        	// A missing "data" map also lands here, as a NullPointerException, and so also yields
        	// "hr".
        	LOG.error(exception);
        	// 默认为hr
        	domain = DOMAIN_HR;
        }
        
        // Every domain other than "hr", including null, hides the hr pools. For example, with "fi"
        // the pools whose domain is "hr" are filtered out while "hrpro" and "fi" pools stay
        // visible.
        if(DOMAIN_HR.equals(domain)) {
        	// 当前域为hr时，不展示hrpro的任务池
        	event.getQFilters().add(new QFilter("domain", "!=", DOMAIN_HRPRO));
        } else {
        	// 否则不展示hr的任务池
        	event.getQFilters().add(new QFilter("domain", "!=", DOMAIN_HR));
        }
    }
}
