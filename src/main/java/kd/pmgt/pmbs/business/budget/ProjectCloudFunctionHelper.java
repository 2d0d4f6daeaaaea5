/*
 * Evaluates a serialized CRFormula condition against one DynamicObject and returns its Boolean
 * result. The funcId string is JSON that is parsed into a CRFormula, and its expression runs with
 * the object as the active row of a RowDataModel built from the object's entity type. When the
 * JSON contains the GetSrcEntityNumber() placeholder, the placeholder is replaced as text before
 * parsing. It becomes each source entity name that BFTrackerServiceHelper finds, or null when
 * there is no source bill.
 */
package kd.pmgt.pmbs.business.budget;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 云表达式工具类（不推荐使用）
 */
@SdkDeprecated
public class ProjectCloudFunctionHelper {
    public ProjectCloudFunctionHelper() {
    }
    @SdkDeprecated
    public Boolean checkFunctionCondition(String funcId, DynamicObject dy) {
        boolean result = false;
        // funcId must be the JSON form of a CRFormula; this first parse, and the parameter built
        // from it, are evaluated only on the path without the placeholder.
        CRFormula formula = SerializationUtils.fromJsonString(funcId, CRFormula.class);
        RowDataModel dataModel = new RowDataModel(dy.getDataEntityType().getName(), (MainEntityType) dy.getDataEntityType());
        ExpressionParameter parameter = new ExpressionParameter(formula.getExpression(), dataModel);
        parameter.setActiveRow(dy);

        if (funcId.contains("GetSrcEntityNumber()")) {
            // The primary key must read as a long, because the source lookup takes a Long array.
            long billId = Long.parseLong(dy.getPkValue().toString());
            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(dy.getDataEntityType().getName(), new Long[]{billId});
            if (!sourceBills.isEmpty()) {
                Set<Map.Entry<String, HashSet<Long>>> entries = sourceBills.entrySet();
                // Each map key is a source entity name; the first one whose substituted expression
                // is true makes the result true, and if none does, false is returned. For example,
                // with sources under keys A and B, the expression is tried with 'A' and then with
                // 'B'.
                for (Map.Entry<String, HashSet<Long>> entry : entries) {
                    String sourceBillDt = entry.getKey();
                    String cloneFormula = funcId.replace("GetSrcEntityNumber()", "'" + sourceBillDt + "'");
                    formula = SerializationUtils.fromJsonString(cloneFormula, CRFormula.class);
                    parameter = new ExpressionParameter(formula.getExpression(), dataModel);
                    parameter.setActiveRow(dy);
                    // The expression must yield a Boolean; a null result would fail when it is
                    // unboxed here.
                    if ((Boolean) CalcExprParser.getExpressionValue(parameter)) {
                        result = true;
                        break;
                    }
                }
                return result;
            } else {
                // With no source bill the placeholder becomes the literal null, so the condition
                // sees no source entity.
                funcId = funcId.replace("GetSrcEntityNumber()", "null");
                formula = SerializationUtils.fromJsonString(funcId, CRFormula.class);
                parameter = new ExpressionParameter(formula.getExpression(), dataModel);
                parameter.setActiveRow(dy);
                return (Boolean) CalcExprParser.getExpressionValue(parameter);
            }
        }
        return (Boolean) CalcExprParser.getExpressionValue(parameter);
    }
}
