/*
 * Lets a formula or message textarea on a form take inserted text at the user's last cursor
 * position. getCursorFocusIndex and getCursorIndex both start from the end of the current text.
 * They then override that default with a position the client stored in a button's view state,
 * either under the text key itself or inside a nested "focus" map; the two differ in which place
 * they check first. insertExpression and insertStrToText splice a tree-node string or a {nodeId}
 * placeholder into the model value at that position. Both then queue a "setTextareaCursorPosition"
 * client action so the caret lands just after the inserted text.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import org.jetbrains.annotations.NotNull;

/**
 * 添加字段助手
 */
public class FieldRegisterMsgTreeHelper {
    /**
     * Key of the nested map in the button's view state that holds cursor positions per text
     * control.
     */
    private static final String FOCUS = "focus";
    private static final String LEFT_BRACE_MARK = "{";
    private static final String RIGHT_BRACE_MARK = "}";

    /**
     * 获取textarea控件最后一次文本框点击位置，如果没点击则置于文本框尾部
     *
     * @param view     表单view
     * @param buttonKy 按钮key
     * @param textKy   文本框key
     * @return int
     */
    public static int getCursorFocusIndex(IFormView view, String buttonKy, String textKy) {
        // Concatenating with "" turns a null field value into the text "null", so an unset field
        // yields a default position of 4 rather than 0.
        String textValue = view.getModel().getValue(textKy) + "";
        int cursorIndex = StringUtils.isEmpty(textValue) ? 0 : textValue.length();

        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKy);

        // The "focus" map takes priority here, and only an Integer under the text key is used from
        // it. The top-level entry is read only when there is no "focus" entry at all, so a "focus"
        // map that lacks the key leaves the end-of-text default.
        if (listPostData instanceof Map) {
            Map map = (Map) listPostData;
            if (map.get(FOCUS) != null) {
                Map focus = (Map) map.get(FOCUS);
                if (focus.get(textKy) != null && (focus.get(textKy) instanceof Integer)) {
                    cursorIndex = (int) focus.get(textKy);
                }
            } else if (map.get(textKy) != null) {
                cursorIndex = (int) map.get(textKy);
            }
        }

        return cursorIndex;
    }

    /**
     * 在指定位置插入字符串
     *
     * @param str  需要插入的字符串
     * @param c    需要参加的字符
     * @param pos  参加的位置
     * @return String
     */
    public static String insertCharacter(String str, String c, int pos) {
        // Positions past the end are clamped, which turns the insertion into an append:
        // insertCharacter("abc", "X", 5) gives "abcX".
        if(str.length() < pos) {
            pos = str.length();
        }
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < pos; i++) {
            sb.append(str.charAt(i));
        }
        sb.append(c);
        for (i = pos; i < str.length(); i++) {
            sb.append(str.charAt(i));
        }
        return sb.toString();
    }

    /**
     * 公式文本框回写文本
     *
     * @param view      表单view
     * @param buttonKy  按钮key
     * @param textKy    表达式key
     * @param treeNode  树节点
     */
    public static void insertExpression(IFormView view, String buttonKy, String textKy, String treeNode) {
        // The position comes from getCursorIndex, which checks the top-level text key before
        // "focus".
        int pos = getCursorIndex(view, buttonKy, textKy);
        // Requires the field to hold an OrmLocaleValue, and reads the text for the current
        // language.
        String expression = ((OrmLocaleValue) view.getModel().getValue(textKy)).getLocaleValue();
        int cursorIndex;
        // An empty expression is replaced by the node text with no padding. Otherwise the node is
        // wrapped in spaces so it stays apart from neighbouring tokens. For example, "a+b" with
        // pos 1 and node "x" becomes "a x +b", and the cursor moves to 1 + 3 = 4.
        if (StringUtils.isBlank(expression)) {
            expression = treeNode;
            cursorIndex = treeNode.length();
        } else {
            String insertStr = " " + treeNode + " ";
            expression = insertCharacter(expression, insertStr, pos);
            cursorIndex = pos + insertStr.length();
        }
        view.getModel().setValue(textKy, expression);

        Map<String, Object> cursorMap = new HashMap<>();
        cursorMap.put("cursorIndex", cursorIndex);
        cursorMap.put("ctrlKey", textKy);

        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
    }


    /**
     * 获取textarea控件最后一次文本框点击位置，如果没点击则置于文本框尾部
     *
     * @param view     表单view
     * @param buttonKy 按钮key
     * @param textKy   文本框key
     * @return int
     */
    public static int getCursorIndex(IFormView view, String buttonKy, String textKy) {
        String textValue = ((OrmLocaleValue) view.getModel().getValue(textKy)).getLocaleValue();
        int cursorIndex = StringUtils.isBlank(textValue) ? 0 : textValue.length();

        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKy);

        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map) listPostData;
            // The top-level text key wins over the "focus" map, the reverse of
            // getCursorFocusIndex. Values are cast to int with no type check.
            if (map.get(textKy) != null) {
                cursorIndex = (int) map.get(textKy);
            } else if (map.get(FOCUS) != null) {
                Map<String, Object> focus = (Map<String, Object>) map.get(FOCUS);
                if (focus.get(textKy) != null) {
                    cursorIndex = (int) focus.get(textKy);
                }
            }
        }
        return cursorIndex;
    }

    /**
     *  插入树形节点content text 到表达式 文本框
     *
     * @param formView     表单view
     * @param nodeId       树节点id
     * @param toUpdateText 待更新的文本框key
     */

    public static void insertStrToText(IFormView formView, String nodeId, String toUpdateText) {
        // The tree node is inserted as a placeholder of the form {nodeId}.
        StringBuilder appendSb = new StringBuilder();
        appendSb.append(LEFT_BRACE_MARK)
                .append(nodeId).append(RIGHT_BRACE_MARK);
        IDataModel model = formView.getModel();
        String messageContent = model.getValue(toUpdateText) != null ? String.valueOf(model.getValue(toUpdateText)) : "";
        //获取光标位置
        int cursorFocusIndex = getCursorFocusIndex(formView, "treeviewmessage", toUpdateText);
        if (cursorFocusIndex > messageContent.length()) {
            cursorFocusIndex = messageContent.length();
        }
        String postText = messageContent.substring(cursorFocusIndex);

        // If the cursor sits inside an existing placeholder, it is moved just past that
        // placeholder's "}" so no placeholder is split. "Inside" means the text after the cursor
        // has a "}" before any "{", or a "}" but no "{". Example: "ab{x}cd" with cursor 3 gives
        // postText "x}cd", and the cursor moves to 3 + 1 + 1 = 5, so the result is "ab{x}{id}cd".
        if (postText.indexOf(LEFT_BRACE_MARK) > postText.indexOf(RIGHT_BRACE_MARK) || (!postText.contains(LEFT_BRACE_MARK) && postText.contains(RIGHT_BRACE_MARK))) {
            cursorFocusIndex += postText.indexOf(RIGHT_BRACE_MARK) + 1;
            postText = messageContent.substring(cursorFocusIndex);
        }

        String preText = messageContent.substring(0, cursorFocusIndex);

        StringBuilder showText = new StringBuilder();
        showText.append(preText).append(appendSb).append(postText);
        //更新表单变量值
        ILocaleString ls = (ILocaleString) model.getValue(toUpdateText);
        if (ls != null) {
            ls.setLocaleValue(showText.toString());
        }
        model.setValue(toUpdateText, ls);
        //设置控件最后一次的点击位置
        Map<String, Object> cursorMap = new HashMap<>(16);
        // The cursor goes right after the inserted placeholder, in the updated text field.
        cursorMap.put("cursorIndex", cursorFocusIndex + appendSb.length());
        cursorMap.put("ctrlKey", toUpdateText);
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
    }

    /**
     * 获取tabKey对应的textKey
     *
     * @param currentTab tabKey
     * @return String
     */
    @NotNull
    public static String getUpdateText(String currentTab) {
        // Maps a tab key to the text field it edits. Unknown tabs fall back to "occupyweektext",
        // and a null currentTab throws NullPointerException in the string switch.
        String toUpdateText;
        switch (currentTab) {
            case "occupyweektab":
                toUpdateText = "occupyweektext";
                break;
            case "occupystrongtab":
                toUpdateText = "occupystrongtext";
                break;
            case "usagestrongtab":
                toUpdateText = "usagestrongtext";
                break;
            case "usageweektab":
                toUpdateText = "usageweektext";
                break;
            default:
                toUpdateText = "occupyweektext";
        }
        return toUpdateText;
    }

}
