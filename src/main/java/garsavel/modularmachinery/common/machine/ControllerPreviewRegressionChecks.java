/*
 * Runs regression checks on controller formation and on which preview layer is selected, against a
 * live ServerLevel. For the duration of the checks, the loader's machine map holds only two test
 * machines, which share one three-cell vertical pattern; one of them needs a blueprint. For both
 * controller kinds and every horizontal facing, the checks record the affected cells, build the
 * structure with fillMissing, and tick the controller. They then assert discovery, breakage,
 * repair, blueprint precedence and fallback, and the order of incomplete layers, and finally
 * restore the cells. A separate check runs first and verifies that projection snapshots freeze the
 * displayed alternative of a multi-element part. Every failed check throws AssertionError.
 */
package garsavel.modularmachinery.common.machine;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.block.BlockCasing;
import garsavel.modularmachinery.common.block.BlockController;
import garsavel.modularmachinery.common.item.ItemBlueprint;
import garsavel.modularmachinery.common.registry.RegistryBlocks;
import garsavel.modularmachinery.common.registry.RegistryItems;
import garsavel.modularmachinery.common.tiles.FactoryTicker;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;
import garsavel.modularmachinery.common.tiles.TileFactoryController;
import garsavel.modularmachinery.common.tiles.base.TileItemBus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class ControllerPreviewRegressionChecks {

    private ControllerPreviewRegressionChecks() {}

    public static void run(ServerLevel world, BlockPos origin) {
        MachineLoader loader = MachineReloadListener.getLoader();
        // The copy is taken before the live map is changed, so the outer finally can restore the
        // loader exactly, even after a failed assertion.
        LinkedHashMap<ResourceLocation, DynamicMachine> machines = new LinkedHashMap<>(loader.getMachines());
        MachinePattern pattern = new MachinePattern();
        // The three parts sit at x 1, z 0 and y -1, 0, 1, giving one cell per layer; the layer
        // checks below depend on this. The middle cell is an input bus, so the checks can confirm
        // that input is not consumed.
        pattern.addPart(new MachinePattern.Part(1, -1, 0, "minecraft:diamond_block"));
        pattern.addPart(new MachinePattern.Part(1, 0, 0, "modularmachinery:blockinputbus"));
        pattern.addPart(new MachinePattern.Part(1, 1, 0, "minecraft:gold_block"));
        DynamicMachine ordinary = new DynamicMachine("preview_auto_normal", "Normal", pattern);
        DynamicMachine regulated = new DynamicMachine("preview_auto_required", "Required", pattern);
        // With this flag set, the second machine may only form while a blueprint for it sits in
        // the controller.
        regulated.setRequiresBlueprint(true);
        // Runs before the machine map is replaced; it builds its own machine and uses only the
        // loader's variables and resolver.
        checkProjectionCandidates(world, origin, loader);
        try {
            // Only the two test machines are registered, so any formation seen below must come
            // from one of them.
            loader.getMachines().clear();
            loader.getMachines().put(new ResourceLocation("modularmachinery", regulated.getRegistryName()), regulated);
            loader.getMachines().put(new ResourceLocation("modularmachinery", ordinary.getRegistryName()), ordinary);

            // false selects the standard controller and true the factory controller; tick()
            // dispatches to the matching ticker by tile type.
            for (boolean factory : List.of(false, true)) {
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    // Records the controller cell and every pattern cell, rotated for this facing,
                    // so the finally can put them back.
                    Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
                    previous.put(origin, world.m_8055_(origin));
                    for (MachinePattern.Part part : pattern.getParts()) {
                        BlockPos checked = StructureMatcher.toWorldOffset(origin, facing, part.x(), part.y(), part.z());
                        previous.put(checked, world.m_8055_(checked));
                    }
                    // Holds block entity data only for positions where BlockDataSnapshot.take
                    // returned a non-null tag; restore receives null for the rest.
                    Map<BlockPos, CompoundTag> tags = new LinkedHashMap<>();
                    try {
                        previous.keySet().forEach(pos -> {
                            CompoundTag tag = BlockDataSnapshot.take(world, pos);
                            if (tag != null) {
                                tags.put(pos, tag);
                            }
                        });
                        // Overwrites every recorded cell first, so blocks left over from an
                        // earlier facing or from the world cannot satisfy the pattern by accident.
                        previous.keySet().forEach(pos -> world.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
                        BlockController block = factory ? (BlockController) RegistryBlocks.blockFactoryController.get()
                                : (BlockController) RegistryBlocks.blockController.get();
                        // The controller is given the same facing that toWorldOffset used, so the
                        // pattern offsets and the controller's orientation agree.
                        world.m_7731_(origin, block.m_49966_().m_61124_(BlockController.FACING, facing), 3);
                        // The cast relies on the placed block creating a TileController; for the
                        // factory block this is a TileFactoryController, which tick() checks for.
                        TileController controller = (TileController) world.m_7702_(origin);
                        // Builds the ordinary machine's cells. Because the pattern object is
                        // shared, the same blocks also satisfy the regulated machine's structure.
                        loader.fillMissing(world, origin, facing, ordinary);
                        // Offset (1, 0, 0) is the middle part, the input bus; slot 0 is seeded
                        // with a stack of 7.
                        BlockPos bus = StructureMatcher.toWorldOffset(origin, facing, 1, 0, 0);
                        IItemHandlerModifiable input = (IItemHandlerModifiable) ((TileItemBus) world.m_7702_(bus)).getInventory();
                        input.setStackInSlot(0, new ItemStack(Items.f_42416_, 7));

                        // No blueprint is present, and the regulated machine requires one, so the
                        // only machine that can match on this single tick is the ordinary one.
                        tick(world, origin, controller);
                        require(controller.isFormed()
                                && ordinary.getRegistryName().equals(controller.getMachineName()),
                                "first server tick did not detect blueprint-free structure: " + factory + "/" + facing);
                        // The count must still be 7 after detection; any other count means the
                        // tick took input.
                        require(input.getStackInSlot(0).m_41613_() == 7, "discovery consumed input");

                        BlockPos lower = StructureMatcher.toWorldOffset(origin, facing, 1, -1, 0);
                        // Breaks the y -1 layer.
                        world.m_7471_(lower, false);
                        // No tick runs before isFormed is read, so the check expects
                        // structureStillHolds itself to clear the formed state when it returns
                        // false.
                        require(!MachineTicker.structureStillHolds(world, origin, facing, ordinary, loader, controller)
                                        && !controller.isFormed(),
                                "broken structure kept running");
                        // One tick after restoring the lower cell must re-form the machine, with
                        // no blueprint and no player action.
                        world.m_7731_(lower, Blocks.f_50090_.m_49966_(), 3);
                        tick(world, origin, controller);
                        require(controller.isFormed(), "repaired structure did not reform automatically");

                        // Forced unformed while the controller still remembers the ordinary
                        // machine's name. With that machine unregistered and no blueprint present,
                        // the remembered name must not let it re-form.
                        controller.setFormed(false);
                        loader.getMachines().remove(new ResourceLocation("modularmachinery", ordinary.getRegistryName()));
                        tick(world, origin, controller);
                        require(!controller.isFormed(), "required blueprint bypassed via stale recognised name");

                        // A blueprint for the regulated machine goes into slot 0 of the blueprint
                        // inventory; the next tick must form that machine.
                        ItemStack blueprint = new ItemStack(RegistryItems.BLUEPRINT.get());
                        ItemBlueprint.setAssociatedMachine(blueprint, regulated);
                        ((IItemHandlerModifiable) controller.getBlueprintInventory()).setStackInSlot(0, blueprint);
                        tick(world, origin, controller);
                        require(controller.isFormed()
                                        && regulated.getRegistryName().equals(controller.getMachineName()),
                                "blueprint-first discovery failed");
                        ((IItemHandlerModifiable) controller.getBlueprintInventory()).setStackInSlot(0, ItemStack.f_41583_);
                        // No tick runs in between, so taking a required blueprint out of the
                        // inventory must unform the machine immediately.
                        require(!controller.isFormed(), "required blueprint removal left machine formed");

                        // With the ordinary machine registered again and the slot empty, detection
                        // must fall back to the machine that needs no blueprint.
                        loader.getMachines().put(new ResourceLocation("modularmachinery", ordinary.getRegistryName()), ordinary);
                        tick(world, origin, controller);
                        require(controller.isFormed()
                                        && ordinary.getRegistryName().equals(controller.getMachineName()),
                                "fallback detection failed");

                        ((IItemHandlerModifiable) controller.getBlueprintInventory()).setStackInSlot(0, blueprint);
                        // Inserting the regulated blueprint into an already formed ordinary
                        // machine must leave the machine name unchanged.
                        require(ordinary.getRegistryName().equals(controller.getMachineName()),
                                "optional blueprint changed a formed machine");
                        ((IItemHandlerModifiable) controller.getBlueprintInventory()).setStackInSlot(0, ItemStack.f_41583_);
                        // The ordinary machine needs no blueprint, so emptying the slot must keep
                        // it formed.
                        require(controller.isFormed(), "optional blueprint removal reset a formed machine");

                        // null means every layer is complete.
                        require(PreviewLayerSelection.lowestIncomplete(world, origin, facing, pattern, ordinary, loader) == null,
                                "complete structure retains a projected layer");
                        BlockPos upper = StructureMatcher.toWorldOffset(origin, facing, 1, 1, 0);
                        // With both the y -1 and y 1 cells broken, the lowest incomplete layer,
                        // -1, must be chosen.
                        world.m_7471_(lower, false);
                        world.m_7471_(upper, false);
                        require(Objects.equals(-1, PreviewLayerSelection.lowestIncomplete(world, origin, facing, pattern, ordinary, loader)),
                                "lowest unfinished layer not selected");
                        // Once layer -1 is filled again, the selection moves to the next
                        // incomplete layer, 1; layer 0 is still intact.
                        world.m_7731_(lower, Blocks.f_50090_.m_49966_(), 3);
                        require(Objects.equals(1, PreviewLayerSelection.lowestIncomplete(world, origin, facing, pattern, ordinary, loader)),
                                "completed layer did not advance");
                        // Breaking layer -1 again must bring the selection back to -1, so the
                        // selection is recomputed from the world each time rather than only moving
                        // forward.
                        world.m_7471_(lower, false);
                        require(Objects.equals(-1, PreviewLayerSelection.lowestIncomplete(world, origin, facing, pattern, ordinary, loader)),
                                "broken lower layer not revisited");
                    } finally {
                        // Restores each recorded state and block entity data. The ordinary machine
                        // is re-added because a failed check may have left it removed.
                        previous.forEach((pos, state) -> BlockDataSnapshot.restore(world, pos, state, tags.get(pos)));
                        loader.getMachines().put(new ResourceLocation("modularmachinery", ordinary.getRegistryName()), ordinary);
                    }
                }
            }
            // Reached only when all eight controller/facing combinations have passed.
            Modularmachinery.LOG.info("[MMCE][regression] PASS: automatic ordinary/factory formation across four facings, "
                    + "blueprint priority/removal, repair, no input consumption, world layer advancement/rollback/completion");
        } finally {
            // Runs even after an AssertionError, replacing the test machines with the copied map.
            loader.getMachines().clear();
            loader.getMachines().putAll(machines);
        }
    }

    /**
     * Checks that the displayed alternative depends only on the sample tick a snapshot carries,
     * not on the source state's later clock, and that matching and layer completion still accept
     * every listed alternative.
     */
    private static void checkProjectionCandidates(ServerLevel world, BlockPos origin, MachineLoader loader) {
        MachinePattern projectionPattern = new MachinePattern();
        // A single cell in layer -1 with two comma-separated alternatives.
        MachinePattern.Part part = new MachinePattern.Part(1, -1, 0, "minecraft:stone,minecraft:glass");
        projectionPattern.addPart(part);
        DynamicMachine machine = new DynamicMachine(
                "projection_snapshot_regression", "Projection snapshot", projectionPattern);
        BlueprintPreviewState projectionControls =
                new BlueprintPreviewState(machine, loader.getVariables(), loader.getResolver());
        // The casing's default state is passed to every decide call as its start state.
        BlockState projectionStart = ((BlockCasing) RegistryBlocks.blockCasing.get()).m_49966_();
        // The two snapshots are taken at different clock and argument values; the checks below
        // only rely on them producing different displayed alternatives.
        projectionControls.updateClock(39L);
        BlueprintPreviewState.ProjectionSnapshot first = projectionControls.projectionSnapshot(40L);
        projectionControls.updateClock(40L);
        BlueprintPreviewState.ProjectionSnapshot second =
                projectionControls.projectionSnapshot(80L);

        for (Direction facing : Direction.Plane.HORIZONTAL) {
            BlockPos checked = StructureMatcher.toWorldOffset(origin, facing, part.x(), part.y(), part.z());
            BlockState previous = world.m_8055_(checked);
            try {
                // Empty cell, so both decisions are expected to be GHOST previews.
                world.m_7731_(checked, Blocks.f_50016_.m_49966_(), 3);
                PreviewCellDecision.Decision initial = PreviewCellDecision.decide(
                        world, checked, part, loader.getVariables(), loader.getResolver(),
                        machine, projectionStart, first.sampleTick());
                PreviewCellDecision.Decision sampled = PreviewCellDecision.decide(
                        world, checked, part, loader.getVariables(), loader.getResolver(),
                        machine, projectionStart, second.sampleTick());
                // The two sample ticks must show different blocks. If they showed the same one,
                // the projection would be ignoring the phase handed over from the GUI.
                require(initial.cell() == PreviewCellDecision.PreviewCell.GHOST
                                && initial.state().m_60713_(Blocks.f_50069_)
                                && sampled.cell() == PreviewCellDecision.PreviewCell.GHOST
                                && sampled.state().m_60713_(Blocks.f_50058_),
                        "world projection ignored the GUI candidate phase: " + facing);
                // Advancing the source state's clock to 120 must not change what the first
                // snapshot's sample tick yields.
                projectionControls.updateClock(120L);
                require(PreviewCellDecision.decide(
                        world, checked, part, loader.getVariables(), loader.getResolver(),
                        machine, projectionStart, first.sampleTick()).state().equals(initial.state()),
                        "pending/placed projection resumed cycling with its source panel");

                // Puts a block in the cell that the checks treat as wrong. The cell must be
                // highlighted, must keep showing the second snapshot's candidate, and must leave
                // layer -1 unfinished.
                world.m_7731_(checked, Blocks.f_50493_.m_49966_(), 3);
                PreviewCellDecision.Decision wrong = PreviewCellDecision.decide(
                        world, checked, part, loader.getVariables(), loader.getResolver(),
                        machine, projectionStart, second.sampleTick());
                require(wrong.highlight() && wrong.state().m_60713_(Blocks.f_50058_)
                                && Objects.equals(-1, PreviewLayerSelection.lowestIncomplete(
                                world, origin, facing, projectionPattern, machine, loader)),
                        "wrong cell lost the frozen candidate or its unfinished layer");
                // Each alternative, checked against both snapshots (four cases), must count as
                // matched, must not be highlighted, and must complete the layer, even when it
                // differs from the displayed candidate.
                for (BlockState candidate : List.of(Blocks.f_50069_.m_49966_(), Blocks.f_50058_.m_49966_())) {
                    world.m_7731_(checked, candidate, 3);
                    for (BlueprintPreviewState.ProjectionSnapshot snapshot : List.of(first, second)) {
                        PreviewCellDecision.Decision accepted = PreviewCellDecision.decide(
                                world, checked, part, loader.getVariables(), loader.getResolver(),
                                machine, projectionStart, snapshot.sampleTick());
                        require(accepted.cell() == PreviewCellDecision.PreviewCell.MATCHED
                                        && !accepted.highlight()
                                        && PreviewLayerSelection.lowestIncomplete(
                                        world, origin, facing, projectionPattern, machine, loader) == null,
                                "frozen sample narrowed matching/layer completion to the displayed alternative");
                    }
                }
                // Emptying the cell again must reopen layer -1 without changing the candidate
                // captured by the second snapshot.
                world.m_7471_(checked, false);
                require(Objects.equals(-1, PreviewLayerSelection.lowestIncomplete(
                                world, origin, facing, projectionPattern, machine, loader))
                                && PreviewCellDecision.decide(
                                        world, checked, part, loader.getVariables(), loader.getResolver(),
                                        machine, projectionStart, second.sampleTick())
                                .state().m_60713_(Blocks.f_50058_),
                        "layer rollback changed the captured candidate");
            } finally {
                // Only the block state is restored here; block entity data is not recorded for
                // this cell.
                world.m_7731_(checked, previous, 3);
            }
        }
        Modularmachinery.LOG.info("[MMCE][regression] PASS: frozen world projection candidates across four facings, "
                + "GUI handoff/source clock isolation, wrong/empty cells, all accepted alternatives, "
                + "layer completion/rollback");
    }

    /**
     * The instanceof test picks FactoryTicker for factory controllers and MachineTicker for all
     * others.
     */
    private static void tick(ServerLevel world, BlockPos pos, TileController tile) {
        if (tile instanceof TileFactoryController) {
            FactoryTicker.tick(world, pos, (TileFactoryController) tile);
        } else {
            MachineTicker.tick(world, pos, tile);
        }
    }

    /**
     * AssertionError is an Error, not an Exception, so a caller catching Exception will not absorb
     * a failed check.
     */
    private static void require(boolean value, String failure) {
        if (!value) {
            throw new AssertionError(failure);
        }
    }
}
