// Stand-in for ZenCode's positioned script error (org.openzen.zencode.shared.CompileException): here it is also what
// evaluating a script throws; it carries the line, and the run manager logs it with the file.
package org.openzen.zencode.shared;

public final class CompileException extends RuntimeException {
    public final int line;

    public CompileException(int line, String message, Throwable cause) {
        super(message, cause);
        this.line = line;
    }
}
