/*
 * Holds the orbit, zoom and pan state of the blueprint preview and turns it, together with the
 * scene bounds, into a rotation, a scale and a center point. rotate, zoomBy and pan change the
 * state and drop non-finite input. scale and center are recomputed from the bounds on every call.
 * pan uses both scale and rotation so that a drag follows the screen axes.
 */
package garsavel.modularmachinery.common.machine;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BlueprintPreviewCamera {
    /**
     * The length that the scene's bounding diagonal is scaled to at zoom 1. It must be finite and
     * positive.
     */
    private final float sceneSpan;
    private float yaw = 135;
    private float pitch = 25;
    private float zoom = 1;
    /**
     * Pan offset in world units added to the bounds center. resetCenter clears it and leaves
     * rotation and zoom alone.
     */
    private double offsetX, offsetY, offsetZ;

    public BlueprintPreviewCamera() {
        this(85);
    }

    public BlueprintPreviewCamera(float sceneSpan) {
        if (!Float.isFinite(sceneSpan) || sceneSpan <= 0) {
            throw new IllegalArgumentException("Invalid preview scene span");
        }
        this.sceneSpan = sceneSpan;
    }

    /** Yaw in degrees. */
    public float yaw() { return yaw; }

    /** Pitch in degrees. */
    public float pitch() { return pitch; }

    public float zoom() { return zoom; }

    /** Rotation quaternion = Rx(pitch) × Ry(yaw). */
    public Quaternionf rotation() {
        return new Quaternionf()
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw));
    }

    public float scale(BlueprintSceneDefinition.Bounds bounds) {
        double x = (double) bounds.maxX() - bounds.minX() + 1;
        double y = (double) bounds.maxY() - bounds.minY() + 1;
        double z = (double) bounds.maxZ() - bounds.minZ() + 1;
        // For example, bounds of 3 by 4 by 12 cells have a diagonal of 13, so the default span of
        // 85 gives about 6.54 units per block at zoom 1.
        return (float) (sceneSpan / Math.max(1, Math.sqrt(x * x + y * y + z * z))) * zoom;
    }

    public Vector3f center(BlueprintSceneDefinition.Bounds bounds) {
        // The +1 centers on the span of whole cells, so min 0 and max 4 give 2.5.
        return new Vector3f(
                (float) (((double) bounds.minX() + bounds.maxX() + 1) / 2 + offsetX),
                (float) (((double) bounds.minY() + bounds.maxY() + 1) / 2 + offsetY),
                (float) (((double) bounds.minZ() + bounds.maxZ() + 1) / 2 + offsetZ));
    }

    /** Adds dx degrees of yaw and dy degrees of pitch; non-finite input is ignored. */
    public void rotate(double dx, double dy) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) return;
        // Yaw wraps into 0 to 360 even for negative input: 135 - 200 gives -65, which becomes 295.
        // Pitch stops just short of ±90 degrees.
        yaw = (float) (((yaw + dx) % 360 + 360) % 360);
        pitch = (float) Math.max(-89.9, Math.min(89.9, pitch + dy));
    }

    public void zoomBy(double delta) {
        // Each unit of delta changes zoom by 0.1, and zoom stays between 0.3 and 3.
        if (Double.isFinite(delta)) zoom = (float) Math.max(0.3, Math.min(3, zoom + delta * 0.1));
    }

    public void pan(double dx, double dy, BlueprintSceneDefinition.Bounds bounds) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) return;
        float scale = scale(bounds);
        // Screen-space right/up mapped into world-relative space on the camera-facing plane,
        // so panning follows the screen's horizontal/vertical axes, not model X/Y.
        Vector3f shift = new Vector3f((float) (-dx / scale), (float) (dy / scale), 0)
                .rotate(rotation().conjugate());
        if (!shift.isFinite()) return;
        offsetX += shift.x;
        offsetY += shift.y;
        offsetZ += shift.z;
    }

    public void resetCenter() {
        offsetX = offsetY = offsetZ = 0;
    }
}
