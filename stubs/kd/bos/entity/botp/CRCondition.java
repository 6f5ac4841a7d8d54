// Stand-in of the host platform's API (kd.bos.*), not the host: a saved formula condition (its expression,
// the expression translated to field names, and its description).
package kd.bos.entity.botp;

public class CRCondition {
    private String expression;
    private String exprTran;
    private String description;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
