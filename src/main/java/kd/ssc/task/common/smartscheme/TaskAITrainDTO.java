/*
 * Training record for smart quality checking: one quality task's features plus its label.
 * Instances come from builder(), whose Builder writes straight into one private DTO and returns it
 * from build(). id, record_num, record_type, create_month, label and project can only be set
 * through the Builder. The other fields have public setters, and user, if_exemption, task_type,
 * if_return, the two counters and accuracy can be set only that way.
 */
package kd.ssc.task.common.smartscheme;

import java.math.BigDecimal;

/**
 * 智能质检训练数据：一条质检任务的特征（单据、创建人、处理人、信用、数量金额）与标签（质检是否通过）
 */
public class TaskAITrainDTO {

    private String id;
    private String record_num;
    private String record_type;
    private String billNumber;
    private String billId;
    /**
     * A primitive int, so a month never given reads 0, while the Integer counters read null.
     */
    private int create_month;
    /**
     * The label is the training target. It has a getter but no setter, so it stays as given to the
     * Builder.
     */
    private String label;
    private String project;
    /**
     * sum and nums hold amounts and quantities as text, not as numbers.
     */
    private String sum;
    private String nums;
    private String organization;
    private String job;
    private String department;
    private String credit_score;
    /**
     * This field and those below up to accuracy have no Builder method; only their setters fill
     * them.
     */
    private String user;
    private String if_exemption;
    private String task_type;
    private String if_return;
    /**
     * A null count means it was never set.
     */
    private Integer extract_num;
    private Integer share_num;
    /**
     * Kept as BigDecimal so the value stays exact; null until setAccuracy is called.
     */
    private BigDecimal accuracy;

    /**
     * Each call returns a new Builder holding its own new DTO.
     */
    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getRecord_num() {
        return record_num;
    }

    public String getRecord_type() {
        return record_type;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public int getCreate_month() {
        return create_month;
    }

    public String getLabel() {
        return label;
    }

    public String getProject() {
        return project;
    }

    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public String getNums() {
        return nums;
    }

    public void setNums(String nums) {
        this.nums = nums;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCredit_score() {
        return credit_score;
    }

    public void setCredit_score(String credit_score) {
        this.credit_score = credit_score;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getIf_exemption() {
        return if_exemption;
    }

    public void setIf_exemption(String if_exemption) {
        this.if_exemption = if_exemption;
    }

    public String getTask_type() {
        return task_type;
    }

    public void setTask_type(String task_type) {
        this.task_type = task_type;
    }

    public String getIf_return() {
        return if_return;
    }

    public void setIf_return(String if_return) {
        this.if_return = if_return;
    }

    public Integer getExtract_num() {
        return extract_num;
    }

    public void setExtract_num(Integer extract_num) {
        this.extract_num = extract_num;
    }

    public Integer getShare_num() {
        return share_num;
    }

    public void setShare_num(Integer share_num) {
        this.share_num = share_num;
    }

    public BigDecimal getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(BigDecimal accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * 构建训练数据
     */
    public static class Builder {

        /**
         * build() returns this same object every time, so two build results are one instance, and
         * Builder calls made after build still change the returned DTO.
         */
        private final TaskAITrainDTO dto = new TaskAITrainDTO();

        /**
         * Each method returns the Builder so calls can be chained, e.g.
         * builder().id(x).label(y).build().
         */
        public Builder id(String id) {
            dto.id = id;
            return this;
        }

        public Builder record_num(String record_num) {
            dto.record_num = record_num;
            return this;
        }

        public Builder record_type(String record_type) {
            dto.record_type = record_type;
            return this;
        }

        public Builder billNumber(String billNumber) {
            dto.billNumber = billNumber;
            return this;
        }

        public Builder billId(String billId) {
            dto.billId = billId;
            return this;
        }

        public Builder create_month(int create_month) {
            dto.create_month = create_month;
            return this;
        }

        public Builder label(String label) {
            dto.label = label;
            return this;
        }

        public Builder project(String project) {
            dto.project = project;
            return this;
        }

        public Builder sum(String sum) {
            dto.sum = sum;
            return this;
        }

        public Builder nums(String nums) {
            dto.nums = nums;
            return this;
        }

        public Builder organization(String organization) {
            dto.organization = organization;
            return this;
        }

        public Builder job(String job) {
            dto.job = job;
            return this;
        }

        public Builder department(String department) {
            dto.department = department;
            return this;
        }

        public Builder credit_score(String credit_score) {
            dto.credit_score = credit_score;
            return this;
        }

        public TaskAITrainDTO build() {
            return dto;
        }
    }
}
