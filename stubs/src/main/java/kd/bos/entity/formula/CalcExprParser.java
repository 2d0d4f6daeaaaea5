/*
 * Stand-in for the host platform: evaluates an expression on the active row, handing the work on
 * to Apache Commons JEXL (its syntax: ==, !=, &&, ||, 'text', null). A name in the expression is
 * the row's field of that name; "ref.field" reads through a referenced record.
 */
package kd.bos.entity.formula;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class CalcExprParser {
    private static final JexlEngine ENGINE = new JexlBuilder()
            .permissions(JexlPermissions.RESTRICTED.compose("kd.bos.dataentity.entity.*"))
            .strict(false).silent(false).create();

    public static Object getExpressionValue(ExpressionParameter parameter) {
        DynamicObject row = parameter.getActiveRow();
        JexlContext context = new JexlContext() {
            @Override
            public Object get(String name) {
                Object value = row == null ? null : row.get(name);
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
            }

            @Override
            public void set(String name, Object value) {
                throw new UnsupportedOperationException("An expression may not set " + name + ".");
            }

            @Override
            public boolean has(String name) {
                return row != null;
            }
        };
        return ENGINE.createExpression(parameter.getExpression()).evaluate(context);
    }
}
