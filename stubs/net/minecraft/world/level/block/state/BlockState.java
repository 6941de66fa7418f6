// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.BlockState): one combination of a block's property values; asks its block for behaviour.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/**
 * Air, replacing and model offset are cut down: only plain air counts as air, only air and liquid
 * blocks can be replaced (the game also lets tall grass and similar go), and the offset is always
 * zero.
 */
public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() { return owner; }
    public boolean m_60713_(Block block) { return owner == block; }
    public boolean m_204336_(TagKey<Block> tag) { return owner.m_204297_().m_203656_(tag); }
    /**
     * Cave air and void air are not air here, unlike the game.
     */
    public boolean m_60795_() { return owner == net.minecraft.world.level.block.Blocks.f_50016_; }

    public Collection<Property<?>> m_61147_() { return values.keySet(); }
    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.m_61709_().cast(value);
    }

    /** The state of the same block with one property changed. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        if (current.equals(value)) return this;
        Map<Property<?>, Comparable<?>> changed = new java.util.LinkedHashMap<>(values);
        changed.put(property, value);
        BlockState state = owner.m_49965_().stateFor(changed);
        if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner + ", it is not an allowed value");
        return state;
    }

    /** The state with the property at the value of that serialized name (empty when the property has none such). */
    public <T extends Comparable<T>> java.util.Optional<BlockState> withValue(Property<T> property, String name) {
        return property.m_6215_(name).map(value -> m_61124_(property, value));
    }

    public BlockState m_60717_(Rotation rotation) { return owner.m_6843_(this, rotation); }
    public RenderShape m_60799_() { return owner.m_7514_(this); }
    public FluidState m_60819_() { return owner.m_5888_(this); }
    /** Whether only the right tool makes this block drop. */
    public boolean m_60834_() { return owner.f_60439_.requiresCorrectToolForDrops; }
    public boolean m_155947_() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
    /** Whether placing another block here replaces this one (air and fluids). */
    public boolean m_247087_() { return m_60795_() || owner instanceof net.minecraft.world.level.block.LiquidBlock; }
    public net.minecraft.world.phys.shapes.VoxelShape m_60651_(BlockGetter level, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) { return owner.m_5940_(this, level, pos, context); }
    /** The model offset of this state (none for the stand-in's blocks). */
    public Vec3 m_60824_(BlockGetter level, BlockPos pos) { return Vec3.f_82478_; }

    @Override public String toString() {
        String s = owner.toString();
        if (values.isEmpty()) return s;
        return s + values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) { return property.m_6940_(value); }
}
