/*
 * Places a provider block at `origin` and a mirror block one step along x in a live server world.
 * It then checks several things: the mirror forwards the provider's item view and isolation
 * handlers rather than holding its own; a machine context sees the pair as one input and 36
 * isolation groups, not duplicates; the mirror's provider position survives a save and load; and
 * removing the provider hides it from the mirror. Both positions are snapshotted first and
 * restored at the end. A failed check throws IllegalStateException naming what broke, and success
 * prints one PASS line.
 */
package garsavel.modularmachinery.common.tiles.me;

import garsavel.modularmachinery.common.machine.BlockDataSnapshot;
import garsavel.modularmachinery.common.machine.MachineContext;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.registry.RegistryMEBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.registries.RegistryObject;

/// Block-level regression checks for ME pattern-provider mirrors.
///
/// This check places the real provider/mirror block states in a live server
/// world and exercises the behavior the mirror exposes to a controller.
public final class MEPatternMirrorRegressionChecks {
    private MEPatternMirrorRegressionChecks() {}

    public static void run(ServerLevel level, BlockPos origin) {
        BlockPos providerPos = origin;
        BlockPos mirrorPos = origin.m_7918_(1, 0, 0);
        // The registry lookups and snapshots run before the try, so a failure here leaves the
        // world untouched.
        BlockState providerState = ((Block) ((RegistryObject) RegistryMEBlocks.all().get("blockmepatternprovider"))
                .get()).m_49966_();
        BlockState mirrorState = ((Block) ((RegistryObject) RegistryMEBlocks.all().get("blockmepatternmirrorimage"))
                .get()).m_49966_();

        BlockState previousProviderState = level.m_8055_(providerPos);
        BlockState previousMirrorState = level.m_8055_(mirrorPos);
        // saveTile yields null where no block entity exists, and that null is what the restore in
        // finally receives.
        CompoundTag previousProviderTag = saveTile(level, providerPos);
        CompoundTag previousMirrorTag = saveTile(level, mirrorPos);

        // Saved contents are emptied so that removing a container drops nothing. The finally block
        // repeats the two removals and then puts back what stood there before, so both positions
        // end the same way whether a check passes or throws.
        try {
            Clearable.m_18908_(level.m_7702_(providerPos));
            Clearable.m_18908_(level.m_7702_(mirrorPos));
            level.m_7471_(providerPos, false);
            level.m_7471_(mirrorPos, false);
            level.m_7731_(providerPos, providerState, 3);
            level.m_7731_(mirrorPos, mirrorState, 3);

            require(level.m_7702_(providerPos) instanceof TileMEPatternProvider, "provider block did not create its AE2 tile");
            require(level.m_7702_(mirrorPos) instanceof TileMEPatternMirrorImage, "mirror block did not create its tile");
            TileMEPatternProvider provider = (TileMEPatternProvider) level.m_7702_(providerPos);
            TileMEPatternMirrorImage mirror = (TileMEPatternMirrorImage) level.m_7702_(mirrorPos);
            // The link is set by hand because nothing else in this check connects the mirror to
            // the provider.
            mirror.setProviderPos(providerPos);

            // A mirror is not a second inventory. The controller therefore sees the
            // provider's live item-handler view exposed by both component tiles.
            IItemHandlerModifiable direct = provider.machineItemHandler();
            // Three items go into slot 0 so the mirror check below has a non-zero count to see.
            direct.insertItem(0, new ItemStack(Items.f_42416_, 3), false);
            IItemHandler mirrored = mirror.machineItemHandler();
            // Identity, not equality: the mirror must hand out the very same handler object.
            require(mirrored == direct, "mirror did not expose the provider's live item view");
            require(mirrored.getStackInSlot(0).m_41613_() == 3, "mirror view lost provider contents");

            // The context is built for the named machine and its pattern, then its component
            // positions are replaced so only the provider and mirror are scanned.
            MachineContext context = new MachineContext(
                    level,
                    origin,
                    Direction.NORTH,
                    MachineReloadListener.getLoader()
                            .findByName("alloy_furnace"),
                    MachineReloadListener.getLoader().getVariables(),
                    MachineReloadListener.getLoader()
                            .findByName("alloy_furnace").getPattern()
            );
            context.overrideComponentPositions(List.of(providerPos, mirrorPos));
            // Both positions are components, yet exactly one input handler, the provider's, must
            // come back; a second entry would mean the forwarded view was counted twice.
            List<IItemHandler> handlers = context.capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.INPUT);
            require(handlers.size() == 1 && handlers.get(0) == direct,
                    "provider and mirror counted the same cache more than once");

            // Isolation mode must be on before isolated handlers are asked for; the first element
            // is compared by identity to show forwarding rather than copying.
            provider.setWorkMode(WorkModeSetting.ISOLATION_INPUT);
            require(provider.getIsolatedItemHandlers().size() == 36,
                    "provider did not expose 36 isolation handlers");
            require(mirror.getIsolatedItemHandlers().size() == 36,
                    "mirror did not forward isolation handlers");
            require(mirror.getIsolatedItemHandlers().get(0) == provider.getIsolatedItemHandlers().get(0),
                    "mirror copied rather than forwarded an isolation handler");
            require(context.isolationGroups().size() == 36,
                    "provider plus mirror created duplicate isolation groups");
            // Selecting the first group narrows inputs to that group, so more than one handler
            // means another slot leaked in.
            context.selectIsolationGroup(context.isolationGroups().get(0).key());
            List<IItemHandler> isolated =
                    context.capabilities(ForgeCapabilities.ITEM_HANDLER, MachineContext.ComponentKind.INPUT);
            require(isolated.size() == 1,
                    "selected isolation group borrowed another slot");

            // A saved mirror must identify the provider it reflects.
            CompoundTag saved = mirror.m_187482_();
            // The position is stored as a packed long, so the tag value is compared against
            // providerPos in packed form.
            require(saved.m_128454_("providerPos") == providerPos.m_121878_(),
                    "mirror providerPos was not persisted");
            // Clearing the field first makes the load below the only way the position can come
            // back.
            mirror.setProviderPos(null);
            mirror.m_142466_(saved);
            require(providerPos.equals(mirror.getProviderPos()),
                    "mirror providerPos did not round-trip");

            // A removed provider must no longer be exposed through the mirror.
            level.m_7471_(providerPos, false);
            require(mirror.machineItemHandler() == null,
                    "mirror still exposed a removed provider");
            provider.setWorkMode(WorkModeSetting.DEFAULT);
            System.out.println("[MMCE][regression] ME pattern mirror PASS");
        } finally {
            // Removing both blocks again covers a check that threw midway, before the snapshots
            // are put back.
            level.m_7471_(providerPos, false);
            level.m_7471_(mirrorPos, false);
            BlockDataSnapshot.restore(level, providerPos, previousProviderState, previousProviderTag);
            BlockDataSnapshot.restore(level, mirrorPos, previousMirrorState, previousMirrorTag);
        }
    }

    /**
     * Returns the block entity's full saved tag, or null when the position has none.
     */
    private static CompoundTag saveTile(ServerLevel level, BlockPos pos) {
        BlockEntity tile = level.m_7702_(pos);
        return tile == null ? null : tile.m_187482_();
    }

    /**
     * Every check in run goes through here; a false value becomes an IllegalStateException
     * carrying the message.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
