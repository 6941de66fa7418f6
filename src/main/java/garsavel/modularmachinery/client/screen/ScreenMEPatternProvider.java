/*
 * Client screen for an ME pattern provider that draws the panel, a barrel fluid icon, a scrollable
 * 3-by-7 grid of cached item and fluid stacks, a return-items button and a work-mode button. The
 * cached stacks and barrel fluid are read from the block entity in the client world at the menu's
 * provider position and rebuilt on each call. The background pass records which tip, button or
 * cache cell is under the mouse, and the tooltip pass reads those fields, so it relies on the
 * background having been drawn first. Clicks send action packets carrying the provider position,
 * and the shown work mode comes from the menu's ordinal.
 */
package garsavel.modularmachinery.client.screen;

import garsavel.modularmachinery.common.menu.MenuMEPatternProvider;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.tiles.me.MEPatternProviderTooltips;
import garsavel.modularmachinery.common.tiles.me.TileMEPatternProvider;
import garsavel.modularmachinery.common.tiles.me.WorkModeSetting;
import garsavel.modularmachinery.common.util.InfItemFluidHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public class ScreenMEPatternProvider extends AbstractContainerScreen<MenuMEPatternProvider> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("modularmachinery",
            "textures/gui/mepatternprovider.png");

    private static final int TITLE_X = 7;    private static final int TITLE_Y = 11;
    private static final int CACHED_X = 180; private static final int CACHED_Y = 11;

    private static final int INVENTORY_X = 7;   private static final int INVENTORY_Y = 101;
    private static final int SINGLE_INV_X = 180; private static final int SINGLE_INV_Y = 158;

    private static final int TIP_X = 240;       private static final int TIP_Y = 157;
    private static final int TIP_WIDTH = 9;     private static final int TIP_HEIGHT = 11;
    private static final int TIP_U = 230;       private static final int TIP_V = 214;
    private static final int TIP_HOVERED_U = 241;

    private static final int RETURN_U = 176;
    private static final int RETURN_V = 214;
    private static final int RETURN_HOVERED_U = 194;
    private static final int RETURN_DOWN_U = 212;

    private static final int BUTTON_SIZE = 16;
    private static final int BUTTON_ROW_X = 215;
    private static final int BUTTON_ROW_Y = 7;
    private static final int BUTTON_MARGIN_RIGHT = 2;

    private static final int WORK_MODE_U_BASE = 140;
    private static final int WORK_MODE_V = 196;
    private static final int WORK_MODE_TEXTURE_U = 194;
    private static final int WORK_MODE_HOVERED_U = 212;
    private static final int WORK_MODE_DOWN_U = 230;

    /**
     * Set during the background pass and read when tooltips are drawn.
     */
    private boolean tipHovered;

    private boolean returnHovered;

    private boolean workModeHovered;

    /**
     * Index of the first visible cache entry; it moves 3 per wheel notch (one grid row) and is
     * clamped to 0..entries-21.
     */
    private int cacheScroll;

    /**
     * Index into the full cache list of the cell under the mouse, or -1 when none; it is reset at
     * the start of each cache draw.
     */
    private int hoveredCache = -1;

    /**
     * Lets item and fluid caches share one ordered list; because it is sealed, the draw and
     * tooltip code only need to check these two record kinds.
     */
    private sealed interface CacheEntry permits ItemCacheEntry, FluidCacheEntry {}

    private record ItemCacheEntry(ItemStack stack) implements CacheEntry {}

    private record FluidCacheEntry(FluidStack stack) implements CacheEntry {}

    public ScreenMEPatternProvider(MenuMEPatternProvider menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Panel 256 wide and 196 high, drawn from a 256x256 texture at full size.
        this.f_97726_ = 256;
        this.f_97727_ = 196;
    }

    /**
     * Takes doubles so raw mouse coordinates from click and scroll events need no cast; right and
     * bottom edges are excluded.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * The work-mode button sits right of the return button, at 215 + 16 + 2 = 233.
     */
    private static int workModeButtonX() {
        return BUTTON_ROW_X + BUTTON_SIZE + BUTTON_MARGIN_RIGHT;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0F, 0F, this.f_97726_, this.f_97727_, 256, 256);

        drawBarrel(graphics);
        drawCachedStacks(graphics, mouseX, mouseY);

        // Hover flags are refreshed every frame here, before the matching sprites are picked.
        this.tipHovered = inside(mouseX, mouseY, this.f_97735_ + TIP_X, this.f_97736_ + TIP_Y, TIP_WIDTH, TIP_HEIGHT);
        graphics.m_280218_(TEXTURE, this.f_97735_ + TIP_X, this.f_97736_ + TIP_Y,
                this.tipHovered ? TIP_HOVERED_U : TIP_U, TIP_V, TIP_WIDTH, TIP_HEIGHT);

        this.returnHovered = inside(mouseX, mouseY, this.f_97735_ + BUTTON_ROW_X, this.f_97736_ + BUTTON_ROW_Y, BUTTON_SIZE, BUTTON_SIZE);
        this.workModeHovered = inside(mouseX, mouseY, this.f_97735_ + workModeButtonX(), this.f_97736_ + BUTTON_ROW_Y, BUTTON_SIZE, BUTTON_SIZE);

        graphics.m_280218_(TEXTURE, this.f_97735_ + BUTTON_ROW_X, this.f_97736_ + BUTTON_ROW_Y,
                this.returnHovered ? RETURN_HOVERED_U : RETURN_U, RETURN_V, BUTTON_SIZE, BUTTON_SIZE);

        // The work-mode button has two layers: a frame that changes on hover, then a mode icon
        // chosen with an 18-pixel stride, e.g. ordinal 2 uses u = 140 + 36 = 176.
        int modeOrdinal = currentModeOrdinal();
        graphics.m_280218_(TEXTURE, this.f_97735_ + workModeButtonX(), this.f_97736_ + BUTTON_ROW_Y,
                this.workModeHovered ? WORK_MODE_HOVERED_U : WORK_MODE_TEXTURE_U, WORK_MODE_V, BUTTON_SIZE, BUTTON_SIZE);
        graphics.m_280218_(TEXTURE, this.f_97735_ + workModeButtonX(), this.f_97736_ + BUTTON_ROW_Y,
                WORK_MODE_U_BASE + 18 * modeOrdinal, WORK_MODE_V, BUTTON_SIZE, BUTTON_SIZE);
    }

    /**
     * The mode shown comes from the menu's ordinal, not from the tile.
     */
    private WorkModeSetting currentMode() {
        return WorkModeSetting.fromOrdinal(this.f_97732_.workModeOrdinal());
    }

    private int currentModeOrdinal() {
        return currentMode().ordinal();
    }

    private void drawBarrel(GuiGraphics graphics) {
        // Nothing is drawn when the tile is missing, its sub fluid handler is empty, or the fluid
        // has no still texture.
        TileMEPatternProvider tile = clientTile();
        if (tile == null) return;

        FluidStack fluid = tile.getSubFluidHandler().getFluid();
        if (fluid.isEmpty()) return;

        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation still = extensions.getStillTexture();
        if (still == null) return;

        // Resolves the still texture to an atlas sprite and splits the packed RGB tint into 0..1
        // channels with alpha fixed at 1, e.g. a red byte of 0x3F becomes 63/255.
        TextureAtlasSprite sprite = this.f_96541_.m_91258_(InventoryMenu.f_39692_).apply(still);
        int tint = extensions.getTintColor();

        final int size = 14;
        // Drawn 14 pixels square at panel offset 233,173.
        graphics.m_280565_(
                this.f_97735_ + 232 + 1,
                this.f_97736_ + 172 + 1,
                0,
                size,
                size,
                sprite,
                ((tint >> 16) & 0xFF) / 255F,
                ((tint >> 8) & 0xFF) / 255F,
                (tint & 0xFF) / 255F,
                1F);
    }

    private void drawCachedStacks(GuiGraphics graphics, int mouseX, int mouseY) {
        // Cleared first so a cell that is no longer drawn cannot stay hovered.
        this.hoveredCache = -1;
        List<CacheEntry> entries = cacheEntries();
        // 21 cells fit (3 columns by 7 rows); scroll is reclamped here because the list can shrink
        // between frames, e.g. 25 entries allow a scroll of at most 4.
        int maxScroll = Math.max(0, entries.size() - 21);
        this.cacheScroll = Math.max(0, Math.min(this.cacheScroll, maxScroll));

        int left = this.f_97735_ + CACHED_X;
        int top = this.f_97736_ + CACHED_Y + 16;

        for (int visible = 0; visible < 21; visible++) {
            int index = this.cacheScroll + visible;
            if (index >= entries.size()) break;

            // Column is visible%3 and row is visible/3 at an 18-pixel pitch, e.g. visible cell 7
            // is column 1, row 2.
            int x = left + (visible % 3) * 18;
            int y = top + (visible / 3) * 18;
            CacheEntry entry = entries.get(index);

            if (entry instanceof ItemCacheEntry item) {
                ItemStack stack = item.stack();
                // Draws the item icon, then its count and other decorations.
                graphics.m_280480_(stack, x, y);
                graphics.m_280370_(this.f_96547_, stack, x, y);
            } else if (entry instanceof FluidCacheEntry fluid) {
                drawFluidIcon(graphics, fluid.stack(), x, y);
            }
            if (inside(mouseX, mouseY, x, y, 16, 16)) {
                // Stores the list index, not the cell number, so the tooltip finds the right entry
                // after scrolling.
                this.hoveredCache = index;
            }
        }
    }

    /**
     * Flattens every cache handler into one list, with items before fluids within each handler and
     * null or empty stacks skipped; it is a new list on each call, ordered by the handlers' own
     * order.
     */
    private List<CacheEntry> cacheEntries() {
        TileMEPatternProvider tile = clientTile();
        if (tile == null) return List.of();

        List<CacheEntry> entries = new ArrayList<>();
        for (InfItemFluidHandler handler : tile.getGuiCacheHandlers()) {
            for (ItemStack stack : handler.getItemStackList()) {
                if (stack != null && !stack.m_41619_()) {
                    entries.add(new ItemCacheEntry(stack));
                }
            }
            for (FluidStack stack : handler.getFluidStackList()) {
                if (stack != null && !stack.isEmpty()) {
                    entries.add(new FluidCacheEntry(stack));
                }
            }
        }
        return entries;
    }

    private void drawFluidIcon(GuiGraphics graphics, FluidStack fluid, int x, int y) {
        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation still = extensions.getStillTexture();
        if (still == null) return;

        TextureAtlasSprite sprite = this.f_96541_.m_91258_(InventoryMenu.f_39692_).apply(still);
        int tint = extensions.getTintColor();
        graphics.m_280565_(x, y, 0, 16, 16, sprite,
                ((tint >> 16) & 0xFF) / 255F,
                ((tint >> 8) & 0xFF) / 255F,
                (tint & 0xFF) / 255F,
                1F);

        // The raw amount is printed with a shadow and right-aligned so its right edge sits at
        // x+17.
        String amount = Integer.toString(fluid.getAmount());
        graphics.m_280056_(this.f_96547_, amount, x + 17 - this.f_96547_.m_92895_(amount), y + 8, 0xFFFFFFFF, true);
    }

    @Nullable
    private TileMEPatternProvider clientTile() {
        // Returns null when there is no client world or the block entity at the provider position
        // is not a pattern provider.
        if (this.f_96541_ == null || this.f_96541_.f_91073_ == null) return null;
        return this.f_96541_.f_91073_.m_7702_(this.f_97732_.getProviderPos()) instanceof TileMEPatternProvider provider
                ? provider : null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Checked in order: return button, then work mode, then the parent; any mouse button
        // triggers them.
        if (inside(mouseX, mouseY, this.f_97735_ + BUTTON_ROW_X, this.f_97736_ + BUTTON_ROW_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            ModularmachineryNetwork.PktMEPatternProviderAction.sendReturnItems(this.f_97732_.getProviderPos());
            return true;
        }
        if (inside(mouseX, mouseY, this.f_97735_ + workModeButtonX(), this.f_97736_ + BUTTON_ROW_Y, BUTTON_SIZE, BUTTON_SIZE)) {
            // Requests the next ordinal; the icon changes only once the menu's ordinal changes.
            ModularmachineryNetwork.PktMEPatternProviderAction.sendWorkMode(
                    this.f_97732_.getProviderPos(),
                    WorkModeSetting.nextOrdinal(this.f_97732_.workModeOrdinal()));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The 69x126 area starts below the cached label; a positive delta moves up one row of 3
        // entries, and the result is clamped to 0..size-21.
        if (inside(mouseX, mouseY, this.f_97735_ + CACHED_X, this.f_97736_ + CACHED_Y + 16, 69, 126)) {
            int max = Math.max(0, cacheEntries().size() - 21);
            this.cacheScroll = Math.max(0, Math.min(max, this.cacheScroll - (delta > 0 ? 1 : -1) * 3));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates here are relative to the panel, so no left or top offsets are added,
        // unlike in the background pass.
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.mepatternprovider.title"), TITLE_X, TITLE_Y, 0x404040, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.mepatternprovider.cached"), CACHED_X, CACHED_Y, 0x404040, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.mepatternprovider.inventory"), INVENTORY_X, INVENTORY_Y, 0x404040, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.mepatternprovider.single_inv"), SINGLE_INV_X, SINGLE_INV_Y, 0x404040, false);
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Priority: tip, return button, work mode, cached entry, then the parent's tooltip.
        if (this.tipHovered) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.mepatternprovider.single_inv.desc"), mouseX, mouseY);
        } else if (this.returnHovered) {
            graphics.m_280677_(this.f_96547_, MEPatternProviderTooltips.returnItemsLines(), Optional.empty(), mouseX, mouseY);
        } else if (this.workModeHovered) {
            graphics.m_280677_(this.f_96547_, MEPatternProviderTooltips.workModeLines(currentMode()), Optional.empty(), mouseX, mouseY);
        } else if (this.hoveredCache >= 0) {
            // The list is rebuilt, so the stored index is checked again in case the list has
            // shrunk since drawing.
            List<CacheEntry> entries = cacheEntries();
            if (this.hoveredCache < entries.size()) {
                CacheEntry entry = entries.get(this.hoveredCache);
                if (entry instanceof ItemCacheEntry item) {
                    // Items get their full item tooltip, while fluids show only their display
                    // name.
                    graphics.m_280153_(this.f_96547_, item.stack(), mouseX, mouseY);
                } else if (entry instanceof FluidCacheEntry fluid) {
                    graphics.m_280557_(this.f_96547_, fluid.stack().getDisplayName(), mouseX, mouseY);
                }
            } else {
                super.m_280072_(graphics, mouseX, mouseY);
            }
        } else {
            super.m_280072_(graphics, mouseX, mouseY);
        }
    }
}
