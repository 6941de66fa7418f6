// Stand-in for ZenCode's parser and compiler (org.openzen.zenscript.parser.ParsedFile): ZenCode compiles a script to
// Java classes; here a recursive-descent reader evaluates, statement by statement, the part of the language that
// scripts for the mod use: imports by @ZenCodeType.Name, var/val, literals, arrays, maps, bracket expressions, `* N`,
// `as` casts, method calls and getters (JavaNativeModule), `+`/`~` joins, comparisons, `!`, `&&`, `||`, lambdas with
// if/else and return, and println. An error stops the file with the file name and line (CompileException).
package org.openzen.zenscript.parser;

import com.blamejared.crafttweaker.api.CraftTweakerAPI;
import com.blamejared.crafttweaker.api.bracket.BracketHandlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.openzen.zencode.java.JavaNativeModule;
import org.openzen.zencode.java.JavaNativeModule.StaticRef;
import org.openzen.zencode.shared.CompileException;
import org.openzen.zenscript.lexer.ZSTokenParser;
import org.openzen.zenscript.lexer.ZSTokenParser.Kind;
import org.openzen.zenscript.lexer.ZSTokenParser.Token;

public final class ParsedFile {
    private static final Map<String, Class<?>> BASIC_TYPES = Map.of("bool", boolean.class, "byte", byte.class, "short", short.class,
            "int", int.class, "long", long.class, "float", float.class, "double", double.class, "string", String.class);
    private final String file;
    private final String loader;
    private final List<Token> tokens;
    private final Map<String, Class<?>> imports = new HashMap<>();
    private int pos;

    private interface Expr {
        Object eval(Scope scope);
    }

    private interface Stmt {
        void exec(Scope scope);
    }

    private record Scope(Map<String, Object> vars, Scope parent) {
        Scope(Scope parent) {
            this(new HashMap<>(), parent);
        }
    }

    private static final class Return extends RuntimeException {
        private final transient Object value;

        Return(Object value) {
            super(null, null, false, false);
            this.value = value;
        }
    }

    private ParsedFile(String file, String source) {
        this.file = file;
        StringBuilder loaderName = new StringBuilder();
        try {
            this.tokens = ZSTokenParser.tokenize(source, loaderName);
        } catch (CompileException e) {
            throw fail(e.line, e.getMessage(), null);
        }
        this.loader = loaderName.isEmpty() ? "crafttweaker" : loaderName.toString();
    }

    /** The script FILE with its SOURCE text, read into tokens; throws a CompileException for text it cannot read. */
    public static ParsedFile parse(String file, String source) {
        return new ParsedFile(file, source);
    }

    /** The loader the file's #loader line names ("crafttweaker" without one). */
    public String loader() {
        return loader;
    }

    /** Runs the file's statements in order; the first error throws a CompileException and the rest is not run. */
    public void execute() {
        Scope globals = new Scope(null);
        try {
            while (peek().kind() != Kind.EOF) {
                if (peek().is("import")) {
                    int line = next().line();
                    StringBuilder name = new StringBuilder(ident());
                    while (accept(".")) name.append('.').append(ident());
                    expect(";");
                    Class<?> type = JavaNativeModule.byName(name.toString());
                    if (type == null) throw fail(line, "unknown import " + name, null);
                    imports.put(name.substring(name.lastIndexOf(".") + 1), type);
                } else {
                    statement().exec(globals);
                }
            }
        } catch (Return done) {
            // a return at the top of the file ends it
        } catch (CompileException e) {
            throw e;
        } catch (RuntimeException e) {
            throw fail(peek().line(), e);
        }
    }

    private Stmt statement() {
        int line = peek().line();
        Stmt stmt;
        // Only var, val, if, return, blocks and expression statements are read here; ZenScript's
        // for and while loops, and assigning a new value to an existing variable, are not, and
        // such a statement fails at its first unexpected token with an "expected" error.
        if (accept("var") || accept("val")) {
            String name = ident();
            // The declared type is read and ignored, so the value is stored as evaluated, with no
            // conversion or type check, unlike ZenScript, which converts the value to the declared
            // type or reports a mismatch.
            if (accept("as")) type(false);
            expect("=");
            Expr value = expression();
            expect(";");
            stmt = scope -> scope.vars().put(name, value.eval(scope));
        } else if (accept("if")) {
            expect("(");
            Expr condition = expression();
            expect(")");
            Stmt then = statement();
            Stmt otherwise = accept("else") ? statement() : null;
            stmt = scope -> {
                if (bool(condition.eval(scope), line)) then.exec(new Scope(scope));
                else if (otherwise != null) otherwise.exec(new Scope(scope));
            };
        } else if (accept("return")) {
            Expr value = peek().is(";") ? null : expression();
            expect(";");
            stmt = scope -> {
                throw new Return(value == null ? null : value.eval(scope));
            };
        } else if (accept("{")) {
            List<Stmt> body = block();
            stmt = scope -> run(body, new Scope(scope));
        } else {
            Expr value = expression();
            expect(";");
            stmt = value::eval;
        }
        return scope -> {
            try {
                stmt.exec(scope);
            } catch (CompileException | Return e) {
                throw e;
            } catch (RuntimeException e) {
                throw fail(line, e);
            }
        };
    }

    /** The statements up to the closing brace (the opening one read). */
    private List<Stmt> block() {
        List<Stmt> body = new ArrayList<>();
        while (!accept("}")) {
            if (peek().kind() == Kind.EOF) throw fail(peek().line(), "expected '}' but found end of file", null);
            body.add(statement());
        }
        return body;
    }

    private static void run(List<Stmt> body, Scope scope) {
        for (Stmt stmt : body) stmt.exec(scope);
    }

    private Expr expression() {
        Expr left = and();
        while (peek().is("||")) {
            int line = next().line();
            Expr a = left, b = and();
            left = scope -> bool(a.eval(scope), line) || bool(b.eval(scope), line);
        }
        return left;
    }

    private Expr and() {
        Expr left = comparison();
        while (peek().is("&&")) {
            int line = next().line();
            Expr a = left, b = comparison();
            left = scope -> bool(a.eval(scope), line) && bool(b.eval(scope), line);
        }
        return left;
    }

    private Expr comparison() {
        Expr left = join();
        for (String op : List.of("==", "!=", "<=", ">=", "<", ">")) {
            if (peek().is(op)) {
                int line = next().line();
                Expr a = left, b = join();
                return node(line, scope -> compare(op, a.eval(scope), b.eval(scope)));
            }
        }
        return left;
    }

    private Expr join() {
        Expr left = amount();
        while (peek().is("+") || peek().is("~")) {
            Token op = next();
            Expr a = left, b = amount();
            left = node(op.line(), scope -> {
                Object x = a.eval(scope), y = b.eval(scope);
                // In this stub `+` only joins strings and throws unless one side is a string; in
                // ZenScript `+` on two numbers adds them.
                if (op.is("+") && !(x instanceof String) && !(y instanceof String)) {
                    throw new IllegalArgumentException("`+` joins strings: one side must be a string");
                }
                return String.valueOf(x) + y;
            });
        }
        return left;
    }

    private Expr amount() {
        Expr left = unary();
        // In this stub `*` only sets an ingredient's amount and needs a whole number on its right;
        // in ZenScript `*` also multiplies two numbers.
        while (peek().is("*")) {
            int line = next().line();
            Expr a = left, b = unary();
            left = node(line, scope -> {
                Object ingredient = a.eval(scope);
                if (!(b.eval(scope) instanceof Integer count)) throw new IllegalArgumentException("`*` takes a whole number");
                return BracketHandlers.withAmount(ingredient, count);
            });
        }
        return left;
    }

    private Expr unary() {
        int line = peek().line();
        if (accept("!")) {
            Expr value = unary();
            return scope -> !bool(value.eval(scope), line);
        }
        if (accept("-")) {
            Expr value = unary();
            return node(line, scope -> {
                Object number = value.eval(scope);
                if (number instanceof Integer i) return -i;
                if (number instanceof Long l) return -l;
                if (number instanceof Double d) return -d;
                throw new IllegalArgumentException("`-` takes a number");
            });
        }
        return postfix();
    }

    private Expr postfix() {
        Expr value = primary();
        while (true) {
            Expr target = value;
            int line = peek().line();
            if (accept(".")) {
                String name = ident();
                if (accept("(")) {
                    List<Expr> args = arguments(")");
                    value = node(line, scope -> {
                        Object on = target.eval(scope);
                        if (on == null) throw new IllegalArgumentException("cannot call " + name + " on null");
                        return JavaNativeModule.call(on, name, evalAll(args, scope));
                    });
                } else {
                    value = node(line, scope -> {
                        Object on = target.eval(scope);
                        if (on == null) throw new IllegalArgumentException("cannot read " + name + " of null");
                        return JavaNativeModule.get(on, name);
                    });
                }
            } else if (accept("as")) {
                Class<?> type = type(true);
                value = node(line, scope -> cast(target.eval(scope), type));
            } else {
                return value;
            }
        }
    }

    private Expr primary() {
        Token token = next();
        int line = token.line();
        switch (token.kind()) {
            case STRING:
                return scope -> token.text();
            case INT: {
                long number = Long.parseLong(token.text());
                Object value = number == (int) number ? (Object) (int) number : (Object) number;
                return scope -> value;
            }
            case FLOAT: {
                Double value = Double.valueOf(token.text());
                return scope -> value;
            }
            case BRACKET:
                return node(line, scope -> BracketHandlers.resolve(token.text()));
            case IDENT:
                return name(token);
            default:
                break;
        }
        if (token.is("(")) {
            if (lambdaAhead()) return lambda(line);
            Expr inner = expression();
            expect(")");
            return inner;
        }
        if (token.is("[")) {
            List<Expr> items = arguments("]");
            return scope -> evalAll(items, scope);
        }
        if (token.is("{")) {
            Map<String, Expr> entries = new LinkedHashMap<>();
            while (!accept("}")) {
                Token key = next();
                if (key.kind() != Kind.IDENT && key.kind() != Kind.STRING) throw fail(key.line(), "expected a map key but found '" + key.text() + "'", null);
                expect(":");
                entries.put(key.text(), expression());
                if (!peek().is("}")) expect(",");
            }
            return scope -> {
                Map<String, Object> map = new LinkedHashMap<>();
                entries.forEach((key, value) -> map.put(key, value.eval(scope)));
                return map;
            };
        }
        throw fail(line, "unexpected '" + token.text() + "'", null);
    }

    private Expr name(Token token) {
        String name = token.text();
        switch (name) {
            case "true", "false" -> {
                boolean value = name.equals("true");
                return scope -> value;
            }
            case "null" -> {
                return scope -> null;
            }
            default -> {
            }
        }
        if (name.equals("println") && accept("(")) {
            List<Expr> args = arguments(")");
            return scope -> {
                CraftTweakerAPI.LOGGER.info(String.valueOf(args.isEmpty() ? "" : args.get(0).eval(scope)));
                return null;
            };
        }
        return scope -> {
            for (Scope s = scope; s != null; s = s.parent()) {
                if (s.vars().containsKey(name)) return s.vars().get(name);
            }
            Class<?> type = imports.get(name);
            if (type == null) throw fail(token.line(), "unknown name " + name, null);
            return new StaticRef(type);
        };
    }

    /** Whether the tokens from here (after an opening parenthesis) up to its closing one are followed by `=>`. */
    private boolean lambdaAhead() {
        int depth = 1;
        for (int i = pos; i < tokens.size(); i++) {
            if (tokens.get(i).is("(")) depth++;
            if (tokens.get(i).is(")") && --depth == 0) return i + 1 < tokens.size() && tokens.get(i + 1).is("=>");
        }
        return false;
    }

    private Expr lambda(int line) {
        List<String> params = new ArrayList<>();
        if (!accept(")")) {
            do {
                params.add(ident());
                // A parameter's declared type is read and ignored, so arguments reach the body
                // unconverted, and missing ones are null; ZenScript checks and converts them to
                // the declared types.
                if (accept("as")) type(false);
            } while (accept(","));
            expect(")");
        }
        expect("=>");
        List<Stmt> body = accept("{") ? block() : null;
        Expr result = body == null ? expression() : null;
        return scope -> new JavaNativeModule.ScriptFunction() {
            @Override
            public Object call(Object[] args) {
                Scope inner = new Scope(scope);
                for (int i = 0; i < params.size(); i++) inner.vars().put(params.get(i), i < args.length ? args[i] : null);
                if (result != null) return result.eval(inner);
                try {
                    run(body, inner);
                } catch (Return done) {
                    return done.value;
                }
                return null;
            }

            @Override
            public String toString() {
                return file + ":" + line;
            }
        };
    }

    /** Expressions separated by commas up to CLOSE (the opening one read). */
    private List<Expr> arguments(String close) {
        List<Expr> args = new ArrayList<>();
        while (!accept(close)) {
            args.add(expression());
            if (!peek().is(close)) expect(",");
        }
        return args;
    }

    /** A type: a name (basic or imported) with [] for arrays; RESOLVE false reads it and ignores it. */
    private Class<?> type(boolean resolve) {
        int line = peek().line();
        StringBuilder name = new StringBuilder(ident());
        while (accept(".")) name.append('.').append(ident());
        Class<?> type = BASIC_TYPES.getOrDefault(name.toString(), imports.get(name.toString()));
        if (type == null) type = JavaNativeModule.byName(name.toString());
        if (resolve && type == null) throw fail(line, "unknown type " + name, null);
        while (accept("[")) {
            expect("]");
            type = type == null ? null : type.arrayType();
        }
        return type;
    }

    private static List<Object> evalAll(List<Expr> exprs, Scope scope) {
        List<Object> values = new ArrayList<>();
        for (Expr expr : exprs) values.add(expr.eval(scope));
        return values;
    }

    /** VALUE `as` TYPE: a string of anything, a number cut to a whole number, else what a parameter of TYPE takes. */
    private static Object cast(Object value, Class<?> type) {
        if (type == String.class && value != null) return String.valueOf(value);
        if (value instanceof Number n && type.isPrimitive() && type != boolean.class) {
            return JavaNativeModule.convert(type == float.class || type == double.class ? (Object) n.doubleValue() : (Object) n.longValue(), type);
        }
        return JavaNativeModule.convert(value, type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean compare(String op, Object a, Object b) {
        if (op.equals("==") || op.equals("!=")) {
            boolean same = a instanceof Number x && b instanceof Number y ? x.doubleValue() == y.doubleValue() : Objects.equals(a, b);
            return same == op.equals("==");
        }
        int c;
        if (a instanceof Number x && b instanceof Number y) c = Double.compare(x.doubleValue(), y.doubleValue());
        else if (a instanceof Comparable x && b != null && a.getClass() == b.getClass()) c = x.compareTo(b);
        else throw new IllegalArgumentException("cannot compare " + a + " " + op + " " + b);
        return switch (op) {
            case "<" -> c < 0;
            case ">" -> c > 0;
            case "<=" -> c <= 0;
            default -> c >= 0;
        };
    }

    private boolean bool(Object value, int line) {
        if (value instanceof Boolean b) return b;
        throw fail(line, "expected a bool but found " + value, null);
    }

    private Expr node(int line, Expr expr) {
        return scope -> {
            try {
                return expr.eval(scope);
            } catch (CompileException | Return e) {
                throw e;
            } catch (RuntimeException e) {
                throw fail(line, e);
            }
        };
    }

    private CompileException fail(int line, RuntimeException cause) {
        return fail(line, cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    }

    private CompileException fail(int line, String message, Throwable cause) {
        return new CompileException(line, file + ":" + line + ": " + message, cause);
    }

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        Token token = tokens.get(pos);
        if (token.kind() != Kind.EOF) pos++;
        return token;
    }

    private boolean accept(String op) {
        if (!peek().is(op)) return false;
        pos++;
        return true;
    }

    private void expect(String op) {
        if (!accept(op)) throw fail(peek().line(), "expected '" + op + "' but found '" + peek().text() + "'", null);
    }

    private String ident() {
        Token token = next();
        if (token.kind() != Kind.IDENT) throw fail(token.line(), "expected a name but found '" + token.text() + "'", null);
        return token.text();
    }
}
