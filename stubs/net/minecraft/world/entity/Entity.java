// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.Entity): something in a level with a position, look direction and UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Unlike the game's entity, this one only stores state: nothing here moves, ticks or syncs.
 */
public abstract class Entity {
    private static int nextId;

    private final int id = ++nextId;
    protected UUID f_19820_ = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    protected float width = 0.6F;
    protected float height = 1.8F;

    protected Entity(Level level) { this.level = level; }

    public Level m_9236_() { return level; }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return f_19820_; }
    public Component m_7755_() { return Component.m_237113_(getClass().getSimpleName()); }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    /** The block the entity stands on. */
    public BlockPos m_20097_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y - 0.2), (int) Math.floor(z)); }
    public void m_6027_(double x, double y, double z) { m_6034_(x, y, z); }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    /**
     * Every entity here has its eyes at 85% of its height, so a player's eyes are 1.53 up rather
     * than the game's 1.62.
     */
    public float m_20192_() { return height * 0.85F; }
    public Vec3 m_146892_() { return new Vec3(x, y + m_20192_(), z); }

    /** The horizontal direction the entity faces (from its yaw). */
    public Direction m_6350_() {
        return switch (Math.floorMod((int) Math.floor(yRot / 90.0F + 0.5F), 4)) {
            case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST;
        };
    }

    /** The unit vector the entity looks along. */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public AABB m_20191_() { return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    public double m_20275_(double tx, double ty, double tz) {
        double dx = x - tx, dy = y - ty, dz = z - tz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }

    public boolean m_20310_(int level) { return false; }

    /** The first block whose shape the look ray crosses within distance, or a miss at the ray's end. */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        Vec3 start = m_146892_();
        Vec3 look = m_20154_();
        Vec3 end = start.m_82549_(look.m_82490_(distance));
        BlockPos last = null;
        int steps = (int) Math.ceil(distance * 20);
        for (int i = 0; i <= steps; i++) {
            Vec3 p = start.m_82549_(look.m_82490_(distance * i / steps));
            BlockPos pos = new BlockPos((int) Math.floor(p.f_82479_), (int) Math.floor(p.f_82480_), (int) Math.floor(p.f_82481_));
            if (pos.equals(last)) continue;
            last = pos;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || !fluids && state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock) continue;
            BlockHitResult hit = state.m_60651_(level, pos, CollisionContext.m_82749_()).m_83220_(start, end, pos);
            if (hit != null) return hit;
        }
        Direction facing = Direction.nearest(look.f_82479_, look.f_82480_, look.f_82481_);
        return BlockHitResult.m_82426_(end, facing.m_122424_(), new BlockPos((int) Math.floor(end.f_82479_), (int) Math.floor(end.f_82480_), (int) Math.floor(end.f_82481_)));
    }

    /** Removes the entity from its level. */
    public void m_146870_() { this.removed = true; }
    public boolean m_213877_() { return removed; }
    public boolean m_6084_() { return !removed; }
}
