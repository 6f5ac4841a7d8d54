/*
 * Plain holder for BoardDataHelper's output: the center list, the checked center as text, count
 * data, work-group classifies and the chart of the current classify. The collections start empty,
 * so an early-returned result still carries empty lists and an empty map. Getters return the held
 * collections themselves, and setters replace them with the caller's objects.
 */
package kd.ssc.task.business.boardv2.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 看板数据：可选共享中心、选中的共享中心、指标数据、人员分组及其图表
 */
public class BoardResult {

    private String board;

    /**
     * Kept as text; BoardDataHelper writes "0" when no center is available.
     */
    private String checkedOrg;

    private List<Map<String, Object>> orgs = new ArrayList<>();

    /**
     * BoardDataHelper fills the keys pending, completed and total.
     */
    private Map<String, Object> data = new LinkedHashMap<>();

    /**
     * Each entry holds the id and name of one work group.
     */
    private List<Map<String, Object>> classifies = new ArrayList<>();

    private Long curClassifyId;

    private String chartType;

    /**
     * Each entry holds the id, name and task count (value) of one user group.
     */
    private List<Map<String, Object>> chart = new ArrayList<>();

    public String getBoard() {
        return board;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getCheckedOrg() {
        return checkedOrg;
    }

    public void setCheckedOrg(String checkedOrg) {
        this.checkedOrg = checkedOrg;
    }

    public List<Map<String, Object>> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<Map<String, Object>> orgs) {
        this.orgs = orgs;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public List<Map<String, Object>> getClassifies() {
        return classifies;
    }

    public void setClassifies(List<Map<String, Object>> classifies) {
        this.classifies = classifies;
    }

    public Long getCurClassifyId() {
        return curClassifyId;
    }

    public void setCurClassifyId(Long curClassifyId) {
        this.curClassifyId = curClassifyId;
    }

    public String getChartType() {
        return chartType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public List<Map<String, Object>> getChart() {
        return chart;
    }

    public void setChart(List<Map<String, Object>> chart) {
        this.chart = chart;
    }
}
