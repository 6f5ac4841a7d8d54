// Stand-in of the host platform's API (kd.bos.*), not the host: looks up the workflow engine's services.
package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.TaskService;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {
    private static final TaskService TASKS = new TaskService();

    public static Object getService(Class<?> type) {
        if (type == WorkflowService.class) {
            return (WorkflowService) () -> TASKS;
        }
        // Other service types give null in this stub, unlike the platform, which returns those
        // services.
        return null;
    }
}
