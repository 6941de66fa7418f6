// Stand-in for ZenCode's script source file (org.openzen.zencode.shared.SourceFile).
package org.openzen.zencode.shared;

public interface SourceFile {
    String getFilename();
}
