// Stand-in for ZenCode's in-memory script source (org.openzen.zencode.shared.LiteralSourceFile).
package org.openzen.zencode.shared;

public record LiteralSourceFile(String getFilename, String content) implements SourceFile {
}
