// Stand-in of the host platform's API (kd.bos.*), not the host: a workflow task (assignment) as the workflow engine reports it.
package kd.bos.workflow.engine.task;

public class TaskInfo {
    private Long id;
    private String processInstanceId;
    private String taskDefinitionKey;
    private String control;
    private String name;

    public void setId(Long id) {
        this.id = id;
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        this.taskDefinitionKey = taskDefinitionKey;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public void setName(String name) {
        this.name = name;
    }

    private Long processDefinitionId;

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public void setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }
}
