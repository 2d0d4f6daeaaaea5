/*
 * Stand-in for the host platform: fills a message template. Each placeholder {name} is replaced by
 * what the resolver gives for name (nothing for null); other text, and a "{" with no closing "}",
 * are kept as written.
 */
package kd.bos.entity.earlywarn.kit;

import java.util.function.Function;

public class StringTemplateParser {
    public String parse(String template, Function<String, String> resolver) {
        if (template == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int from = 0;
        while (from < template.length()) {
            int open = template.indexOf('{', from);
            int close = open < 0 ? -1 : template.indexOf('}', open + 1);
            if (close < 0) {
                result.append(template, from, template.length());
                break;
            }
            result.append(template, from, open);
            String value = resolver.apply(template.substring(open + 1, close));
            if (value != null) {
                result.append(value);
            }
            from = close + 1;
        }
        return result.toString();
    }
}
