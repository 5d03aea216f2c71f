// Stand-in for the host platform: formula expression analysis.
package kd.bos.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormulaEngine {
    private static final List<String> KEYWORDS = Arrays.asList("AND", "OR", "NOT", "TRUE", "FALSE", "NULL");

    /** The distinct variables (dotted paths too) in order of first use; quoted text, numbers,
     *  function names and the keywords are skipped. */
    public static String[] extractVariables(String expression) {
        List<String> vars = new ArrayList<>();
        int i = 0;
        int n = expression.length();
        while (i < n) {
            char c = expression.charAt(i);
            if (c == '\'' || c == '"') {
                int end = expression.indexOf(c, i + 1);
                i = end < 0 ? n : end + 1;
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    i++;
                }
            } else if (Character.isJavaIdentifierStart(c)) {
                int start = i;
                while (i < n && (Character.isJavaIdentifierPart(expression.charAt(i)) || expression.charAt(i) == '.')) {
                    i++;
                }
                String word = expression.substring(start, i);
                int next = i;
                while (next < n && Character.isWhitespace(expression.charAt(next))) {
                    next++;
                }
                boolean function = next < n && expression.charAt(next) == '(';
                if (!function && !KEYWORDS.contains(word.toUpperCase()) && !vars.contains(word)) {
                    vars.add(word);
                }
            } else {
                i++;
            }
        }
        return vars.toArray(new String[0]);
    }
}
