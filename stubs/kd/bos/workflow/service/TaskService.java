// Stand-in of the host platform's API (kd.bos.*), not the host: the workflow engine's task service; answers come from the scenario's replies
// "TaskService.judgeForkTaskCanReject" and "TaskService.canAddSign" (none given: false).
package kd.bos.workflow.service;

public class TaskService {
    public boolean judgeForkTaskCanReject(String processInstanceId, String taskDefinitionKey) {
        Object r = stub.Host.reply("TaskService.judgeForkTaskCanReject", new Object[] {processInstanceId, taskDefinitionKey});
        return Boolean.TRUE.equals(r);
    }

    public boolean canAddSign(Long taskId) {
        Object r = stub.Host.reply("TaskService.canAddSign", new Object[] {taskId});
        return Boolean.TRUE.equals(r);
    }
}
