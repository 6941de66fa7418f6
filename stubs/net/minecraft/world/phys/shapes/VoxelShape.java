// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys.shapes.VoxelShape): a block's shape as boxes in
// block-local coordinates (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }

    /** The first hit of the segment on this shape placed at the position, or null. */
    public BlockHitResult m_83220_(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.m_82546_(from);
        if (delta.m_82557_(Vec3.f_82478_) < 1.0E-7) return null;
        double best = Double.POSITIVE_INFINITY;
        BlockHitResult result = null;
        for (AABB local : boxes) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // Tests and returns the start point itself, where Minecraft first moves it 0.001 of
            // the segment forward.
            if (box.m_82390_(from)) return new BlockHitResult(from, Direction.nearest(delta.f_82479_, delta.f_82480_, delta.f_82481_).m_122424_(), pos, true);
            Object[] hit = box.clip(from, to);
            if (hit != null && (double) hit[0] < best) {
                best = (double) hit[0];
                result = new BlockHitResult((Vec3) hit[1], (Direction) hit[2], pos, false);
            }
        }
        return result;
    }
}
