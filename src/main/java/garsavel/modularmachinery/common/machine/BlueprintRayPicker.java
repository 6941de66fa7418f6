/*
 * Picks the block under the mouse by turning the GUI point into a ray in scene space and testing
 * each visible position's exact shape. The inverse of the scene-to-GUI matrix maps two GUI depths
 * to scene points that bound the ray, and the hit whose m_82557_ value from the near end is
 * smallest wins. Nothing here touches render state, so it works on any BlockGetter.
 */
package garsavel.modularmachinery.common.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Pure exact-shape ray picking, with no Minecraft render state. */
public final class BlueprintRayPicker {
    private BlueprintRayPicker() {}

    /**
     * Gives inverse(panelToGui) times sceneToGui, mapping scene coordinates into panel
     * coordinates; the copy keeps the in-place invert from changing panelToGui.
     */
    public static Matrix4f relativeTransform(Matrix4f sceneToGui, Matrix4f panelToGui) {
        return new Matrix4f(panelToGui).invert().mul(sceneToGui);
    }

    public static BlockPos pick(Matrix4f sceneToGui, double mouseX, double mouseY,
                                BlockGetter scene, Iterable<BlockPos> visiblePositions) {
        Matrix4f inverse = new Matrix4f(sceneToGui).invert();
        // GUI depth 1000 is treated as the near end and -1000 as the far end, so distances
        // measured from start rank hits front to back.
        Vector3f near = inverse.transformPosition(new Vector3f((float) mouseX, (float) mouseY, 1000));
        Vector3f far = inverse.transformPosition(new Vector3f((float) mouseX, (float) mouseY, -1000));
        Vec3 start = new Vec3(near.x, near.y, near.z);
        Vec3 end = new Vec3(far.x, far.y, far.z);
        BlockPos nearest = null;
        double distance = Double.POSITIVE_INFINITY;
        for (BlockPos pos : visiblePositions) {
            BlockState state = scene.m_8055_(pos);
            // States for which m_60795_ holds cannot be hit and are skipped.
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60651_(scene, pos, CollisionContext.m_82749_());
            // When m_83281_ holds for the shape but the fluid state fails m_76178_, the shape from
            // Shapes.m_83144_ is tested instead, so such cells can still be selected.
            if (shape.m_83281_() && !state.m_60819_().m_76178_()) shape = Shapes.m_83144_();
            BlockHitResult hit = shape.m_83220_(start, end, pos);
            // Strict comparison keeps the first hit in iteration order when two are equally far;
            // null is returned when nothing is hit.
            if (hit != null && hit.m_82450_().m_82557_(start) < distance) {
                distance = hit.m_82450_().m_82557_(start);
                nearest = pos.m_7949_();
            }
        }
        return nearest;
    }
}
