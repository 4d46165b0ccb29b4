// Stand-in for the framework's atg.repository.rql.RqlStatement, written from the REST module's calls: parses a plain subset of the repository query language and runs it over a view.
package atg.repository.rql;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Grammar (keywords in any case):
 * <pre>
 * statement := or [ORDER BY prop [SORT ASC|DESC] {, prop [SORT ASC|DESC]}] [RANGE [start]+[count]]
 * or        := and {OR and}
 * and       := not {AND not}
 * not       := NOT not | ( or ) | ALL | prop (= | != | &lt; | &lt;= | &gt; | &gt;=) literal | prop STARTS WITH "text"
 * literal   := "string" | number | TRUE | FALSE
 * </pre>
 * A property may be a path through referenced items (manager.login).
 */
public class RqlStatement {
    private static final List<String> OPERATORS = Arrays.asList("=", "!=", "<", "<=", ">", ">=");

    private final String mText;
    private final List<String> mTokens = new ArrayList<String>();  // string literals keep their opening quote
    private int mPos;
    private Predicate<RepositoryItem> mWhere;
    private Comparator<RepositoryItem> mOrder;
    private int mStart;
    private int mCount = -1;

    private RqlStatement(String pText) {
        mText = pText;
    }

    public static RqlStatement parseRqlStatement(String pRql) throws RepositoryException {
        RqlStatement statement = new RqlStatement(pRql);
        statement.tokenize();
        statement.parse();
        return statement;
    }

    /** The matching items of the view, ordered and clipped to the range, or null when none match. */
    public RepositoryItem[] executeQuery(RepositoryView pView, Object[] pParams) throws RepositoryException {
        RepositoryItem[] all = pView.executeQuery(pView.getQueryBuilder().createUnconstrainedQuery());
        List<RepositoryItem> result = new ArrayList<RepositoryItem>();
        try {
            for (RepositoryItem item : all == null ? new RepositoryItem[0] : all) {
                if (mWhere.test(item)) {
                    result.add(item);
                }
            }
            if (mOrder != null) {
                result.sort(mOrder);
            }
        } catch (IllegalArgumentException e) {
            throw new RepositoryException(e.getMessage(), e);
        }
        int from = Math.min(mStart, result.size());
        int to = mCount < 0 ? result.size() : Math.min(result.size(), from + mCount);
        return from < to ? result.subList(from, to).toArray(new RepositoryItem[0]) : null;
    }

    // ---- parsing ----

    private void tokenize() throws RepositoryException {
        String s = mText;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder("\"");
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                        i++;
                    }
                    b.append(s.charAt(i));
                }
                if (i++ >= s.length()) {
                    throw error("unterminated string");
                }
                mTokens.add(b.toString());
            } else if (Character.isLetter(c) || c == '_') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_.$".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                mTokens.add(s.substring(start, i));
            } else if (Character.isDigit(c) || (c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                for (i++; i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'); i++) {
                }
                mTokens.add(s.substring(start, i));
            } else if (s.startsWith("!=", i) || s.startsWith("<=", i) || s.startsWith(">=", i)) {
                mTokens.add(s.substring(i, i += 2));
            } else if ("=<>()+,".indexOf(c) >= 0) {
                mTokens.add(String.valueOf(c));
                i++;
            } else {
                throw error("unexpected character '" + c + "'");
            }
        }
    }

    private void parse() throws RepositoryException {
        mWhere = or();
        if (accept("ORDER")) {
            expect("BY");
            do {
                Comparator<RepositoryItem> c = order(property());
                if (accept("SORT") && !accept("ASC")) {
                    expect("DESC");
                    c = c.reversed();
                }
                mOrder = mOrder == null ? c : mOrder.thenComparing(c);
            } while (accept(","));
        }
        if (accept("RANGE")) {
            if (!"+".equals(peek())) {
                mStart = integer();
            }
            expect("+");
            if (peek() != null) {
                mCount = integer();
            }
        }
        if (peek() != null) {
            throw error("unexpected " + peek());
        }
    }

    private Predicate<RepositoryItem> or() throws RepositoryException {
        Predicate<RepositoryItem> p = and();
        while (accept("OR")) {
            p = p.or(and());
        }
        return p;
    }

    private Predicate<RepositoryItem> and() throws RepositoryException {
        Predicate<RepositoryItem> p = not();
        while (accept("AND")) {
            p = p.and(not());
        }
        return p;
    }

    /**
     * Forms the framework's RQL accepts, such as CONTAINS, INCLUDES, IN, IS NULL and COUNT, are
     * not parsed here and end in a syntax error at the comparison check.
     */
    private Predicate<RepositoryItem> not() throws RepositoryException {
        if (accept("NOT")) {
            return not().negate();
        }
        if (accept("(")) {
            Predicate<RepositoryItem> p = or();
            expect(")");
            return p;
        }
        if (accept("ALL")) {
            return item -> true;
        }
        String prop = property();
        // Only a plain quoted string may follow STARTS WITH in this stub, so the framework's
        // STARTS WITH IGNORECASE form fails with a syntax error.
        if (accept("STARTS")) {
            expect("WITH");
            String text = next();
            if (!text.startsWith("\"")) {
                throw error("expected a string after STARTS WITH");
            }
            return item -> {
                Object v = value(item, prop);
                return v != null && v.toString().startsWith(text.substring(1));
            };
        }
        String op = next();
        if (!OPERATORS.contains(op)) {
            throw error("expected a comparison instead of " + op);
        }
        Object literal = literal();
        return item -> {
            Object v = value(item, prop);
            if (v == null) {
                return false;
            }
            int c = compare(v, literal);
            switch (op) {
                case "=": return c == 0;
                case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        };
    }

    private Object literal() throws RepositoryException {
        String t = next();
        if (t.startsWith("\"")) {
            return t.substring(1);
        }
        if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE")) {
            return Boolean.valueOf(t);
        }
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            throw error("expected a literal instead of " + t);
        }
    }

    private String property() throws RepositoryException {
        String t = next();
        if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
            throw error("expected a property name instead of " + t);
        }
        return t;
    }

    private int integer() throws RepositoryException {
        String t = next();
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            throw error("expected a whole number instead of " + t);
        }
    }

    private String peek() {
        return mPos < mTokens.size() ? mTokens.get(mPos) : null;
    }

    private String next() throws RepositoryException {
        if (peek() == null) {
            throw error("unexpected end");
        }
        return mTokens.get(mPos++);
    }

    private boolean accept(String pToken) {
        if (pToken.equalsIgnoreCase(peek())) {
            mPos++;
            return true;
        }
        return false;
    }

    private void expect(String pToken) throws RepositoryException {
        if (!accept(pToken)) {
            throw error("expected " + pToken + (peek() == null ? " at the end" : " instead of " + peek()));
        }
    }

    private RepositoryException error(String pMessage) {
        return new RepositoryException("RQL syntax error in \"" + mText + "\": " + pMessage);
    }

    // ---- evaluation ----

    /** The value of a property path through referenced items; null when a step is null. */
    private static Object value(RepositoryItem pItem, String pPath) {
        Object v = pItem;
        for (String name : pPath.split("\\.")) {
            if (!(v instanceof RepositoryItem)) {
                return null;
            }
            v = ((RepositoryItem) v).getPropertyValue(name);
        }
        return v;
    }

    private static Comparator<RepositoryItem> order(String pPath) {
        return (x, y) -> {
            Object a = value(x, pPath);
            Object b = value(y, pPath);
            return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
        };
    }

    /** Numbers numerically, values of one Comparable class naturally, anything else by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object pA, Object pB) {
        if (pA instanceof Number && pB instanceof Number) {
            return Double.compare(((Number) pA).doubleValue(), ((Number) pB).doubleValue());
        }
        if (pA instanceof Comparable && pA.getClass().isInstance(pB)) {
            return ((Comparable) pA).compareTo(pB);
        }
        return pA.toString().compareTo(pB.toString());
    }
}
