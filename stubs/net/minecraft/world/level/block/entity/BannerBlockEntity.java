// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity.BannerBlockEntity): a banner's base colour and its "Patterns" list.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private static final BannerPattern BASE = new BannerPattern("b");
    private final DyeColor baseColor;
    private ListTag itemPatterns;
    private List<Pair<Holder<BannerPattern>, DyeColor>> patterns;

    public BannerBlockEntity(BlockPos pos, BlockState state) { this(pos, state, DyeColor.WHITE); }

    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor color) {
        super(BlockEntityType.f_58935_, pos, state);
        this.baseColor = color;
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        itemPatterns = tag.m_128437_("Patterns", 10);
        patterns = null;
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (itemPatterns != null) tag.m_128365_("Patterns", itemPatterns.m_6426_());
    }

    /** The base colour first, then each pattern of the "Patterns" list with its colour. */
    public List<Pair<Holder<BannerPattern>, DyeColor>> m_58508_() {
        if (patterns == null) {
            patterns = new ArrayList<>();
            patterns.add(Pair.of(Holder.m_205709_(BASE), baseColor));
            if (itemPatterns != null) {
                for (int i = 0; i < itemPatterns.size(); i++) {
                    CompoundTag entry = itemPatterns.m_128728_(i);
                    // The game looks each hash up among the known patterns and skips any entry
                    // whose hash it doesn't know; here every entry becomes a new pattern with that
                    // hash, so none is dropped.
                    patterns.add(Pair.of(Holder.m_205709_(new BannerPattern(entry.m_128461_("Pattern"))), DyeColor.m_41053_(entry.m_128451_("Color"))));
                }
            }
        }
        return patterns;
    }
}
