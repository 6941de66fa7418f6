/*
 * Machine input component that reports which constellations are currently active in its level,
 * using that level's sky context and moon phase. isActive gives false without a level, when
 * m_5776_ is true, or when the dimension type's f_223549_ flag is false, and also when the sky
 * context or the constellation id cannot be resolved.
 */
package garsavel.modularmachinery.integration.astral;

import garsavel.astralsorcery.common.base.MoonPhase;
import garsavel.astralsorcery.common.constellation.ConstellationRegistry;
import garsavel.astralsorcery.common.constellation.IConstellation;
import garsavel.astralsorcery.common.constellation.SkyHandler;
import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;

import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class TileConstellationProvider extends TileMachineComponent {
    public TileConstellationProvider(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(() -> type, pos, state);
    }

    @Override
    public IOType getIOType() {
        return IOType.INPUT;
    }

    public boolean isActive(ResourceLocation id) {
        if (f_58857_ == null || f_58857_.m_5776_() || !f_58857_.m_6042_().f_223549_()) return false;
        var context = SkyHandler.getContext(f_58857_);
        var constellation = ConstellationRegistry.getConstellation(id);
        return context != null && constellation != null
                && context.getConstellationHandler().isActiveCurrently(constellation, MoonPhase.fromWorld(f_58857_));
    }

    public String activeNames() {
        // Tests every registered constellation and joins the active names with ", "; an empty
        // string means none are active.
        return ConstellationRegistry.getAllConstellations().stream()
                .map(IConstellation::getRegistryName)
                .filter(this::isActive)
                .map(ResourceLocation::toString)
                .collect(Collectors.joining(", "));
    }
}
