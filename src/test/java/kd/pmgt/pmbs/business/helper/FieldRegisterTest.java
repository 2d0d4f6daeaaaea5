package kd.pmgt.pmbs.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.ClientViewProxy;
import kd.bos.form.FormView;
import kd.bos.form.IClientViewProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Text inserted into a formula or message textarea at the last cursor position. */
class FieldRegisterTest {

    private static FormView view(String field, String text) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pmbs_budgetregister");
        bill.set(field, new OrmLocaleValue(text));
        return new FormView("pmbs_budgetregister", new DataModel(bill));
    }

    private static ClientViewProxy client(FormView view) {
        return (ClientViewProxy) view.getService(IClientViewProxy.class);
    }

    private static Map<String, Object> state(Object... keysAndValues) {
        Map<String, Object> state = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            state.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return state;
    }

    private static String text(FormView view, String field) {
        return ((ILocaleString) view.getModel().getValue(field)).getLocaleValue();
    }

    @Test
    void insertExpressionPadsTheNodeAtTheCursor() {
        FormView view = view("expression", "a+b");
        // the top-level position wins over the focus map
        client(view).setViewState("btnadd", state("expression", 1, "focus", state("expression", 3)));
        FieldRegisterMsgTreeHelper.insertExpression(view, "btnadd", "expression", "x");
        assertEquals("a x +b", text(view, "expression"));
        assertEquals(state("cursorIndex", 4, "ctrlKey", "expression"), client(view).getActions().get(0).getValue());
        assertEquals("setTextareaCursorPosition", client(view).getActions().get(0).getKey());

        // only the focus map: its position is used; none at all: the end of the text
        client(view).setViewState("btnadd", state("focus", state("expression", 1)));
        assertEquals(1, FieldRegisterMsgTreeHelper.getCursorIndex(view, "btnadd", "expression"));
        client(view).setViewState("btnadd", null);
        assertEquals(6, FieldRegisterMsgTreeHelper.getCursorIndex(view, "btnadd", "expression"));

        // an empty expression takes the node as it is
        FormView empty = view("expression", "");
        FieldRegisterMsgTreeHelper.insertExpression(empty, "btnadd", "expression", "y");
        assertEquals("y", text(empty, "expression"));
        assertEquals(1, ((Map<?, ?>) client(empty).getActions().get(0).getValue()).get("cursorIndex"));
    }

    @Test
    void insertStrToTextKeepsPlaceholdersWhole() {
        String field = FieldRegisterMsgTreeHelper.getUpdateText("usagestrongtab");
        assertEquals("usagestrongtext", field);
        assertEquals("occupyweektext", FieldRegisterMsgTreeHelper.getUpdateText("othertab"));
        FormView view = view(field, "ab{x}cd");
        // a cursor inside {x} moves past its closing brace
        client(view).setViewState("treeviewmessage", state("focus", state(field, 3)));
        FieldRegisterMsgTreeHelper.insertStrToText(view, "id", field);
        assertEquals("ab{x}{id}cd", text(view, field));
        assertEquals(9, ((Map<?, ?>) client(view).getActions().get(0).getValue()).get("cursorIndex"));

        // the focus map takes priority here; a position past the end appends
        client(view).setViewState("treeviewmessage", state(field, 0, "focus", state(field, 99)));
        FieldRegisterMsgTreeHelper.insertStrToText(view, "n", field);
        assertEquals("ab{x}{id}cd{n}", text(view, field));
        // a focus map without the field leaves the end of the text
        client(view).setViewState("treeviewmessage", state(field, 0, "focus", state("other", 1)));
        assertEquals(14, FieldRegisterMsgTreeHelper.getCursorFocusIndex(view, "treeviewmessage", field));
    }
}
