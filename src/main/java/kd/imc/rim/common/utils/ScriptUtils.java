/*
 * Parses and evaluates the expression in one pass by recursive descent. parseOr calls parseAnd,
 * which calls parseOperand, which calls parseOr again for a parenthesised group. All levels move
 * one shared cursor, pos, through the text.
 */
package kd.imc.rim.common.utils;

/**
 * Evaluates the rule expressions that VerifyService builds from its filter results: the literals
 * true and false joined by && and ||, grouped with parentheses, e.g. "(true&&false)||true". && binds
 * tighter than ||. Blanks are ignored; anything else is an error.
 */
public class ScriptUtils {

    /**
     * The Boolean value of the expression. A malformed expression throws an
     * IllegalArgumentException.
     */
    public static Object eval(String expression) {
        if (expression == null) {
            throw new IllegalArgumentException("expression is null");
        }
        Parser parser = new Parser(expression);
        boolean value = parser.parseOr();
        // Trailing text is an error, not ignored: in "true)" parseOr stops at pos 4 and the
        // leftover ")" makes eval throw.
        parser.skipBlanks();
        if (!parser.atEnd()) {
            throw parser.error();
        }
        return Boolean.valueOf(value);
    }

    private static class Parser {

        private final String text;

        private int pos;

        Parser(String text) {
            this.text = text;
        }

        boolean parseOr() {
            boolean value = parseAnd();
            while (accept("||")) {
                // The right side is always parsed even when value is already true, so a malformed
                // operand after || still throws.
                boolean right = parseAnd();
                value = value || right;
            }
            return value;
        }

        boolean parseAnd() {
            boolean value = parseOperand();
            while (accept("&&")) {
                boolean right = parseOperand();
                value = value && right;
            }
            return value;
        }

        boolean parseOperand() {
            // Worked example: "(true&&false)||true" enters here, and the inner parseOr gives
            // true&&false = false. The ")" is then consumed, and the outer parseOr combines
            // false||true into true.
            if (accept("(")) {
                boolean value = parseOr();
                if (!accept(")")) {
                    throw error();
                }
                return value;
            }
            if (accept("true")) {
                return true;
            }
            if (accept("false")) {
                return false;
            }
            throw error();
        }

        boolean accept(String token) {
            skipBlanks();
            // Blanks are skipped before every token and matching is by prefix, so "truefalse"
            // reads "true" and then fails at the leftover text.
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        void skipBlanks() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("cannot evaluate [" + text + "] at " + pos);
        }
    }
}
