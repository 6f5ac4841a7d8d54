// Stand-in of the host platform's API (kd.bos.*), not the host: the workflow engine's service.
package kd.bos.workflow.service;

public interface WorkflowService {
    TaskService getTaskService();
}
