/*
 * Holds the result of one smart-review analysis, whether it passed and, when it did not, the
 * reason.
 */
package kd.ssc.task.dto.approve;

/**
 * 智能审核（数据洞察方案）的分析结果：是否通过及不通过的原因
 */
public class DecisionResult {

    private boolean sucess;

    private String errorInfo;

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        // Prints both fields for logging; a null errorInfo appears as "null".
        return "DecisionResult{sucess=" + sucess + ", errorInfo=" + errorInfo + "}";
    }
}
