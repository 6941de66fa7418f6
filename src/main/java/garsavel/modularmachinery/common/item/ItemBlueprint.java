package garsavel.modularmachinery.common.item;

import garsavel.modularmachinery.client.ClientSetup;
import garsavel.modularmachinery.common.machine.DynamicMachine;
import garsavel.modularmachinery.common.machine.MachineReloadListener;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * A blueprint names one machine by its loader key. It goes into a controller's blueprint slot,
 * and using it opens the blueprint preview of its machine on the client.
 */
public class ItemBlueprint extends Item {

    private static final String MACHINE_KEY = "dynamicmachine";

    public ItemBlueprint() {
        super(new Item.Properties().m_41487_(1));
    }

    public static void setAssociatedMachine(ItemStack stack, ResourceLocation machine) {
        stack.m_41784_().m_128359_(MACHINE_KEY, machine.toString());
    }

    /** Names the machine by its registry name, which getAssociatedMachine also resolves. */
    public static void setAssociatedMachine(ItemStack stack, DynamicMachine machine) {
        setAssociatedMachine(stack, new ResourceLocation("modularmachinery", machine.getRegistryName()));
    }

    /**
     * The loaded machine the stack names, or null for an empty stack, a stack without a name or
     * a machine that is not loaded (any more).
     */
    @Nullable
    public static DynamicMachine getAssociatedMachine(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (stack.m_41619_() || tag == null || !tag.m_128441_(MACHINE_KEY)) {
            return null;
        }
        ResourceLocation key = ResourceLocation.m_135820_(tag.m_128461_(MACHINE_KEY));
        if (key == null) return null;
        // The loader keys machines by file name, which may differ from the registry name.
        DynamicMachine machine = MachineReloadListener.getLoader().getMachines().get(key);
        return machine != null ? machine : MachineReloadListener.getLoader().findByName(key.m_135815_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        DynamicMachine machine = getAssociatedMachine(stack);
        if (machine != null) {
            tooltip.add(Component.m_264568_(machine.getTranslationKey(), machine.getLocalizedName())
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        DynamicMachine machine = getAssociatedMachine(stack);
        if (machine == null) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (level.f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientSetup.openBlueprintPreview(machine));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
