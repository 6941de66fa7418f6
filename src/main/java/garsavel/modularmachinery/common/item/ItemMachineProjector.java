package garsavel.modularmachinery.common.item;

import garsavel.modularmachinery.client.preview.StructurePreviewHelper;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.tiles.MachineTicker;
import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Used on a controller, projects the controller's machine (its bound machine, else the one of its
 * blueprint) into the world around it as a ghost build guide on the client.
 */
public class ItemMachineProjector extends Item {

    public ItemMachineProjector() {
        super(new Item.Properties().m_41487_(1));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!(level.m_7702_(pos) instanceof TileController controller)) {
            return InteractionResult.PASS;
        }
        DynamicMachine machine = MachineReloadListener.getLoader().findByName(controller.getMachineName());
        if (machine == null) {
            machine = ItemBlueprint.getAssociatedMachine(controller.getBlueprintInventory().getStackInSlot(0));
        }
        if (machine == null) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            // Patterns face north; the preview turns with the controller, as formation does.
            Direction facing = MachineTicker.facingOf(controller);
            DynamicMachine projected = machine;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StructurePreviewHelper.renderMachinePreview(projected, pos, facing));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
