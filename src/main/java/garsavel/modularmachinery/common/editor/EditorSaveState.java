/*
 * Tracks one save request at a time by id. begin issues a fresh UUID, and replies for it arrive
 * separately as a snapshot notice and a Result. Successes are held until the matching snapshot is
 * seen, while failures are released at once.
 */
package garsavel.modularmachinery.common.editor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

/**
 * 保存请求状态：成功结果须等到同一请求的 snapshot 到达后才交出。
 */
public final class EditorSaveState {

    private UUID pending;
    private UUID snapshot;
    private Result result;

    public UUID begin() {
        if (pending != null) {
            throw new IllegalStateException("已有编辑请求正在保存");
        }
        pending = UUID.randomUUID();
        snapshot = null;
        result = null;
        return pending;
    }

    public boolean pending() {
        return pending != null;
    }

    public boolean matches(final UUID requestId) {
        return requestId.equals(pending);
    }

    public void snapshotReceived(final UUID requestId) {
        if (matches(requestId)) {
            this.snapshot = requestId;
        }
    }

    public void receive(final Result incoming) {
        // Only the first result for the pending id is kept; later duplicates and replies to other
        // ids are dropped.
        if (result == null && matches(incoming.requestId())) {
            result = incoming;
        }
    }

    /**
     * 返回已就绪的结果；成功写入须先收到同一请求的 snapshot，失败结果立即返回。
     */
    public Result takeReady() {
        // && binds before ||, so this returns null when no result has arrived, or when a success
        // arrived but snapshot does not yet hold its id.
        if (result == null || result.success() && !result.requestId().equals(snapshot)) {
            return null;
        }
        final Result ready = result;
        // Clearing all three fields ends the request, so begin can be called again.
        pending = null;
        snapshot = null;
        result = null;
        return ready;
    }

    public static String revision(final String document) {
        try {
            // Hex of the SHA-256 digest over the UTF-8 bytes, always 64 characters; every Java
            // platform is required to provide SHA-256.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(document.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public record Result(UUID requestId, boolean success, String message) {
    }
}
