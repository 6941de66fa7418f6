// Stand-in for AE2 (appeng.client.gui.MathExpressionParser): evaluates typed number fields such as "2*(3+4)^2".
package appeng.client.gui;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Optional;

/** Numbers as the format parses them, + - * / ^, unary minus and parentheses. */
public final class MathExpressionParser {
    private final String text;
    private final DecimalFormat format;
    private int pos;

    private MathExpressionParser(String text, DecimalFormat format) {
        this.text = text;
        this.format = format;
    }

    /** The value, or empty when the text is no complete expression (or divides by zero). */
    public static Optional<BigDecimal> parse(String expression, DecimalFormat format) {
        try {
            MathExpressionParser parser = new MathExpressionParser(expression, format);
            BigDecimal value = parser.sum();
            parser.skipSpaces();
            return parser.pos == expression.length() ? Optional.of(value) : Optional.empty();
        } catch (ArithmeticException | IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        while (true) {
            if (eat('+')) value = value.add(product());
            else if (eat('-')) value = value.subtract(product());
            else return value;
        }
    }

    private BigDecimal product() {
        BigDecimal value = power();
        while (true) {
            if (eat('*')) value = value.multiply(power());
            else if (eat('/')) value = value.divide(power(), MathContext.DECIMAL128);
            else return value;
        }
    }

    /** Right-associative; the exponent must be a whole number. */
    private BigDecimal power() {
        BigDecimal base = unary();
        if (!eat('^')) return base;
        BigDecimal exponent = power();
        int n = exponent.intValueExact();
        return n >= 0 ? base.pow(n) : BigDecimal.ONE.divide(base.pow(-n), MathContext.DECIMAL128);
    }

    private BigDecimal unary() {
        if (eat('-')) return unary().negate();
        if (eat('+')) return unary();
        if (eat('(')) {
            BigDecimal value = sum();
            if (!eat(')')) throw new IllegalArgumentException("missing )");
            return value;
        }
        skipSpaces();
        ParsePosition at = new ParsePosition(pos);
        Number number = format.parse(text, at);
        if (number == null || at.getIndex() == pos) throw new IllegalArgumentException("number expected at " + pos);
        pos = at.getIndex();
        return number instanceof BigDecimal big ? big : new BigDecimal(number.toString());
    }

    private boolean eat(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }
}
