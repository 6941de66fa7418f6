/*
 * Builds item stacks and tooltip lines for a blueprint preview. materialStack picks the item for
 * one block state: first it asks the block for a clone item through the client player, and
 * otherwise it uses BlueprintSceneDefinition.materialStack. The other methods apply this to cells
 * and upgrades. materialStacks and materialTooltip cover every state a cell can take at a
 * position, while representative and upgradeTooltip describe an upgrade from its cells,
 * description keys and recipe modifiers. All methods are static and hold no state.
 */
package garsavel.modularmachinery.client.preview;

import garsavel.modularmachinery.common.machine.BlueprintSceneDefinition;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class BlueprintPreviewDetails {
    private BlueprintPreviewDetails() {}

    /**
     * States passing m_60795_ return ItemStack.f_41583_, and LiquidBlock states go straight to the
     * definition's stack. Other blocks try getCloneItemStack with an upward hit built on pos. A
     * missing player, a pick result that is m_41619_, or a RuntimeException or LinkageError thrown
     * by the block all fall through to BlueprintSceneDefinition.materialStack.
     */
    public static ItemStack materialStack(BlueprintPreviewScene scene, BlockPos pos, BlockState state) {
        if (state.m_60795_()) return ItemStack.f_41583_;
        if (state.m_60734_() instanceof LiquidBlock) return BlueprintSceneDefinition.materialStack(state);
        try {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
                ItemStack picked = state.m_60734_().getCloneItemStack(state, hit, scene, pos, player);
                if (!picked.m_41619_()) return picked.m_255036_(1);
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return BlueprintSceneDefinition.materialStack(state);
    }

    /**
     * A position with no cell gives an empty list. Otherwise it keeps one stack per candidate
     * state in cell order, dropping stacks that are m_41619_ and any that ItemStack.m_150942_
     * matches with one already collected.
     */
    public static List<ItemStack> materialStacks(BlueprintPreviewScene scene, BlockPos pos) {
        BlueprintSceneDefinition.Cell cell = scene.definition().cells().get(pos);
        if (cell == null) return List.of();
        List<ItemStack> result = new ArrayList<>();
        for (BlockState state : cell.states()) {
            ItemStack stack = materialStack(scene, pos, state);
            if (!stack.m_41619_() && result.stream().noneMatch(value -> ItemStack.m_150942_(value, stack)))
                result.add(stack);
        }
        return result;
    }

    public static List<Component> materialTooltip(BlueprintPreviewScene scene, BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("gui.modularmachinery.blueprint.selected", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        for (ItemStack stack : materialStacks(scene, pos)) lines.add(stack.m_41786_());
        // A size of 1 means only the coordinate header was added, because materialStacks returned
        // nothing.
        if (lines.size() == 1) lines.add(Component.m_237115_("gui.modularmachinery.blueprint.no_material"));
        return lines;
    }

    /**
     * Returns the first stack, in cell and state iteration order, that is not m_41619_. It returns
     * ItemStack.f_41583_ when there are no cells or no state yields one.
     */
    public static ItemStack representative(BlueprintSceneDefinition.Upgrade upgrade) {
        for (List<BlockState> states : upgrade.cells().values()) for (BlockState state : states) {
            ItemStack stack = BlueprintSceneDefinition.materialStack(state);
            if (!stack.m_41619_()) return stack;
        }
        return ItemStack.f_41583_;
    }

    /**
     * index goes straight to List.get, so it must lie within definition.upgrades(). The title uses
     * the non-blank upgrade name as a translation key, then the representative item's name, then
     * the generic upgrades key.
     */
    public static List<Component> upgradeTooltip(BlueprintSceneDefinition definition, int index, boolean enabled) {
        BlueprintSceneDefinition.Upgrade upgrade = definition.upgrades().get(index);
        List<Component> lines = new ArrayList<>();
        ItemStack icon = representative(upgrade);
        lines.add(upgrade.name() != null && !upgrade.name().isBlank()
                ? Component.m_237115_(upgrade.name())
                : icon.m_41619_() ? Component.m_237115_("gui.modularmachinery.blueprint.upgrades") : icon.m_41786_());
        for (String descriptionKey : upgrade.descriptions()) {
            for (String line : Component.m_237115_(descriptionKey).getString().split("\n")) lines.add(Component.m_237113_(line));
        }
        // Only the first four cells in map order are listed, each with the material of its first
        // state. With six cells, four lines appear, and the block below adds "more" with 6 - 4 =
        // 2.
        upgrade.cells().entrySet().stream().limit(4).forEach(entry -> {
            BlockPos pos = entry.getKey();
            List<BlockState> states = entry.getValue();
            lines.add(Component.m_237113_("(" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + ") ")
                    .m_7220_(states.isEmpty() ? Component.m_237115_("gui.modularmachinery.blueprint.no_material")
                            : BlueprintSceneDefinition.materialStack(states.get(0)).m_41786_()).m_130940_(ChatFormatting.GRAY));
        });
        if (upgrade.cells().size() > 4) {
            lines.add(Component.m_237110_("gui.modularmachinery.blueprint.more", upgrade.cells().size() - 4).m_130940_(ChatFormatting.GRAY));
        }
        for (RecipeModifier modifier : upgrade.modifiers()) {
            // Multiply gets ×, and any other operation with a non-negative value gets +. Negatives
            // get no prefix because the formatted number already carries its minus. With %.4g,
            // multiplying by 2 shows ×2.000, and adding -0.25 shows -0.2500.
            String operation = modifier.getOperation() == RecipeModifier.OPERATION_MULTIPLY ? "×" : modifier.getModifier() >= 0 ? "+" : "";
            String target = modifier.getTarget() == null ? "?" : modifier.getTarget();
            // Drops a namespace prefix, so target a:b looks up ...modifier.b. When I18n.m_118936_
            // rejects that key, the bare target text is shown.
            if (target.contains(":")) target = target.substring(target.indexOf(':') + 1);
            String key = "gui.modularmachinery.blueprint.modifier." + target;
            Component targetText = I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(target);
            // A null IO target uses the "both" key. Otherwise the enum name is lower-cased with
            // Locale.ROOT, so the key does not vary with the user's locale.
            Component io = Component.m_237115_(modifier.getIOTarget() == null
                    ? "gui.modularmachinery.blueprint.modifier.both"
                    : "gui.modularmachinery.blueprint.modifier." + modifier.getIOTarget().name().toLowerCase(Locale.ROOT));
            lines.add(Component.m_237113_(operation + String.format(Locale.ROOT, "%.4g", modifier.getModifier()) + " ").m_7220_(targetText)
                    .m_130946_(" · ").m_7220_(io)
                    .m_7220_(modifier.isChance() ? Component.m_237115_("gui.modularmachinery.blueprint.modifier.chance") : Component.m_237119_()));
        }
        lines.add(Component.m_237115_(enabled
                ? "gui.preview.button.toggle_upgrade_display.item.disable_overlay.tip"
                : "gui.preview.button.toggle_upgrade_display.item.enable_overlay.tip")
                .m_130940_(ChatFormatting.YELLOW));
        return lines;
    }
}
