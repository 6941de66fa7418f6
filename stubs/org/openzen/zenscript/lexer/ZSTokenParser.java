// Stand-in for ZenCode's lexer (org.openzen.zenscript.lexer.ZSTokenParser): splits a script into identifiers,
// string and number literals, bracket expressions (<item:minecraft:coal>) and operators, each with its line; drops
// comments and preprocessor lines (# ...), keeping the #loader name.
package org.openzen.zenscript.lexer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openzen.zencode.shared.CompileException;

public final class ZSTokenParser {
    public enum Kind { IDENT, STRING, INT, FLOAT, BRACKET, OP, EOF }

    public record Token(Kind kind, String text, int line) {
        public boolean is(String op) {
            return (kind == Kind.OP || kind == Kind.IDENT) && text.equals(op);
        }
    }

    private static final Pattern BRACKET = Pattern.compile("<([a-z_]+:[^\\s<>]+)>");
    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");
    private static final List<String> OPERATORS = List.of("=>", "==", "!=", "<=", ">=", "&&", "||",
            "(", ")", "{", "}", "[", "]", ",", ";", ".", ":", "=", "<", ">", "+", "~", "*", "!", "-");

    private ZSTokenParser() {
    }

    /** The tokens of SOURCE, ending with an EOF token; LOADER receives the #loader name, if the file names one. */
    public static List<Token> tokenize(String source, StringBuilder loader) {
        List<Token> tokens = new ArrayList<>();
        int line = 1;
        for (int i = 0; i < source.length(); ) {
            char c = source.charAt(i);
            int end;
            if (c == '\n') {
                line++;
                i++;
            } else if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#' || source.startsWith("//", i)) {
                end = source.indexOf('\n', i);
                end = end < 0 ? source.length() : end;
                String text = source.substring(i, end).trim();
                if (text.startsWith("#loader ")) loader.append(text.substring(8).trim());
                i = end;
            } else if (source.startsWith("/*", i)) {
                end = source.indexOf("*/", i + 2);
                end = end < 0 ? source.length() : end + 2;
                line += (int) source.substring(i, end).chars().filter(ch -> ch == '\n').count();
                i = end;
            } else if (c == '"' || c == '\'') {
                StringBuilder text = new StringBuilder();
                for (i++; i < source.length() && source.charAt(i) != c; i++) {
                    char ch = source.charAt(i);
                    if (ch == '\n') throw new CompileException(line, "unterminated string", null);
                    if (ch == '\\' && i + 1 < source.length()) {
                        ch = source.charAt(++i);
                        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch;
                    }
                    text.append(ch);
                }
                if (i >= source.length()) throw new CompileException(line, "unterminated string", null);
                tokens.add(new Token(Kind.STRING, text.toString(), line));
                i++;
            } else if (Character.isDigit(c)) {
                Matcher m = NUMBER.matcher(source).region(i, source.length());
                m.lookingAt();
                tokens.add(new Token(m.group(1) == null ? Kind.INT : Kind.FLOAT, m.group(), line));
                i = m.end();
            } else if (Character.isJavaIdentifierStart(c)) {
                for (end = i + 1; end < source.length() && Character.isJavaIdentifierPart(source.charAt(end)); end++) ;
                tokens.add(new Token(Kind.IDENT, source.substring(i, end), line));
                i = end;
            } else {
                Matcher m = BRACKET.matcher(source).region(i, source.length());
                if (c == '<' && m.lookingAt()) {
                    tokens.add(new Token(Kind.BRACKET, m.group(1), line));
                    i = m.end();
                    continue;
                }
                int at = i, here = line;
                // Only the operators listed above are read; a lone `/` (one not starting a
                // comment) or `%` throws "unexpected character" in this stub, unlike ZenScript,
                // whose lexer reads division and modulo.
                String op = OPERATORS.stream().filter(o -> source.startsWith(o, at)).findFirst()
                        .orElseThrow(() -> new CompileException(here, "unexpected character '" + c + "'", null));
                tokens.add(new Token(Kind.OP, op, line));
                i += op.length();
            }
        }
        tokens.add(new Token(Kind.EOF, "end of file", line));
        return tokens;
    }
}
