/* Stand-in for the host platform: an expression with the data model and the row it is evaluated on. */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class ExpressionParameter {
    private final String expression;
    private final RowDataModel dataModel;
    private DynamicObject activeRow;

    public ExpressionParameter(String expression, RowDataModel dataModel) {
        this.expression = expression;
        this.dataModel = dataModel;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getDataModel() {
        return dataModel;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }
}
