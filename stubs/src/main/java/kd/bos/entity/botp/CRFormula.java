/* Stand-in for the host platform: a condition or formula of a conversion rule, as its JSON holds it ({"expression": "..."}). */
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
