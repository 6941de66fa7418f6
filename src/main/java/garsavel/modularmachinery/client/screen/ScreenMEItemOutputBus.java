/*
 * Client screen for setting the stack size of an ME item output bus, either with eight fixed step
 * buttons or by typing an arithmetic expression into a text field. Button clicks send a step delta
 * and committed field values send an absolute size, each as a packet keyed by the bus position
 * from the menu. The field is committed on Enter, on a click outside it, and when the screen
 * closes. While the field is unfocused, each tick overwrites it with the size the menu reports, so
 * the field follows whatever the menu ends up holding.
 */
package garsavel.modularmachinery.client.screen;

import appeng.client.gui.MathExpressionParser;

import garsavel.modularmachinery.common.menu.MenuMEItemOutputBus;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public class ScreenMEItemOutputBus extends AbstractContainerScreen<MenuMEItemOutputBus> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("modularmachinery",
            "textures/gui/meiteminputbus.png");
    private static final int TITLE_Y = 6;
    private static final int BUTTON_SIZE = 20;
    private static final int BUTTON_X = 8;
    private static final int BUTTON_ROW_ONE_Y = 38;
    private static final int BUTTON_ROW_TWO_Y = 62;
    private static final int BUTTON_PITCH = 22;
    /**
     * Indices 0-3 are the top row of increments and 4-7 the bottom row of decrements, which is the
     * split that buttonX and buttonY use.
     */
    private static final int[] BUTTON_STEPS = {1, 10, 100, 1000, -1, -10, -100, -1000};
    private static final int STACK_SIZE_LABEL_X = 8;
    private static final int STACK_SIZE_LABEL_Y = 22;
    private static final int VALUE_GAP = 6;
    private static final int FIELD_X = 8;
    private static final int FIELD_Y = 88;
    private static final int FIELD_WIDTH = 160;
    private static final int FIELD_HEIGHT = 18;

    /**
     * Null until setup runs; the key, tick and click handlers check it before use.
     */
    private EditBox stackSizeField;

    public ScreenMEItemOutputBus(MenuMEItemOutputBus menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Panel width and height in pixels; all button, field and label positions are offsets
        // inside this area.
        this.f_97726_ = 176;
        this.f_97727_ = 204;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The field is placed with the panel's left and top offsets, so it is built after the
        // parent setup has run.
        this.stackSizeField = new EditBox(this.f_96547_, this.f_97735_ + FIELD_X, this.f_97736_ + FIELD_Y, FIELD_WIDTH,
                FIELD_HEIGHT, Component.m_237115_("gui.meitembus.stack_size.name"));
        // 32 characters leaves room for expressions such as 2*64+1, not just digits.
        this.stackSizeField.m_94199_(32);
        // Seeded with the menu's current size so the field starts out matching the label.
        this.stackSizeField.m_94144_(Integer.toString(this.f_97732_.getConfiguredStackSize()));
        this.m_142416_(this.stackSizeField);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter in the focused field commits the typed value and is not passed on.
        if (this.stackSizeField != null && this.stackSizeField.m_93696_()
                && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            this.sendTypedValue();
            return true;
        }
        // Other keys go to the focused field first, so typing is not also handled by the parent
        // screen; Escape is excluded so it reaches the parent.
        if (this.stackSizeField != null && this.stackSizeField.m_93696_() && keyCode != GLFW.GLFW_KEY_ESCAPE
                && (this.stackSizeField.m_7933_(keyCode, scanCode, modifiers) || this.stackSizeField.m_94204_())) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Only an unfocused field is resynced, so text being typed is not replaced every tick;
        // comparing first leaves the field alone when it already matches.
        if (this.stackSizeField != null && !this.stackSizeField.m_93696_()) {
            String authoritative = Integer.toString(this.f_97732_.getConfiguredStackSize());
            if (!authoritative.equals(this.stackSizeField.m_94155_())) {
                this.stackSizeField.m_94144_(authoritative);
            }
        }
    }

    // Parses the typed expression, normalizes the field text and sends the result to the server.
    private void sendTypedValue() {
        Integer value = parseStackSize(this.stackSizeField.m_94155_());
        // Empty or unparseable input leaves the typed text in place and sends nothing.
        if (value == null) {
            return;
        }
        // Writes back the clamped integer, e.g. typing 1.5e3 turns the field text into 1500.
        this.stackSizeField.m_94144_(Integer.toString(value));
        ModularmachineryNetwork.PktMEItemOutputBusStackSizeSet.send(this.f_97732_.getBusPos(), value);
    }

    /**
     * Evaluates the text with AE2's expression parser and returns a size clamped to
     * 1..Integer.MAX_VALUE, or null for empty or unevaluable text. Results round half up, so 2.5
     * gives 3, while 0.4 rounds to 0 and is then raised to 1.
     */
    private static Integer parseStackSize(String text) {
        String expression = text == null ? "" : text.trim();
        if (expression.isEmpty()) {
            return null;
        }
        // Any runtime failure from the rewrite or the parser is treated as bad input and returns
        // null.
        try {
            // Rewrite scientific notation (e.g. 1.5e3) into a form the expression parser understands.
            expression = expression.replaceAll("(?i)(\\d+(?:\\.\\d+)?)[e]([+-]?\\d+)", "($1*10^$2)");

            // With BigDecimal parsing on, numbers are read as exact BigDecimal values rather than
            // doubles; the pattern allows up to 28 fraction digits.
            DecimalFormat format = new DecimalFormat("0.############################");
            format.setParseBigDecimal(true);
            Optional<BigDecimal> parsed = MathExpressionParser.parse(expression, format);
            if (parsed.isEmpty()) {
                return null;
            }
            BigDecimal value = parsed.get().setScale(0, RoundingMode.HALF_UP);
            // Zero, negatives and anything that rounds below one all become 1.
            if (value.compareTo(BigDecimal.ONE) < 0) {
                return 1;
            }
            BigDecimal max = BigDecimal.valueOf(Integer.MAX_VALUE);
            // Values above the int range saturate instead of wrapping, e.g. 1e12 returns
            // 2147483647.
            return value.compareTo(max) > 0 ? Integer.MAX_VALUE : value.intValue();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws the panel texture, then paints the step buttons on top as filled rectangles.
        graphics.m_280163_(TEXTURE, f_97735_, f_97736_, 0F, 0F, f_97726_, f_97727_, 256, 256);

        for (int index = 0; index < BUTTON_STEPS.length; index++) {
            int x = f_97735_ + buttonX(index);
            int y = f_97736_ + buttonY(index);
            boolean hovered = inside(mouseX, mouseY, x, y, BUTTON_SIZE, BUTTON_SIZE);
            // Bevel look: the body darkens slightly on hover, the top and left edges are dark and
            // the right and bottom edges are white.
            graphics.m_280509_(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE, hovered ? 0xFF7B7B7B : 0xFF8B8B8B);
            graphics.m_280509_(x, y, x + BUTTON_SIZE, y + 1, 0xFF373737);
            graphics.m_280509_(x, y, x + 1, y + BUTTON_SIZE, 0xFF373737);
            graphics.m_280509_(x + BUTTON_SIZE - 1, y, x + BUTTON_SIZE, y + BUTTON_SIZE, 0xFFFFFFFF);
            graphics.m_280509_(x, y + BUTTON_SIZE - 1, x + BUTTON_SIZE, y + BUTTON_SIZE, 0xFFFFFFFF);
            String label = buttonLabel(index);
            // Centred by halving the gap between the button width and the label's pixel width; the
            // text turns white on hover.
            graphics.m_280056_(
                    this.f_96547_,
                    label,
                    x + (BUTTON_SIZE - this.f_96547_.m_92895_(label)) / 2,
                    y + 6,
                    hovered ? 0xFFFFFF : 0x080808,
                    false
            );
        }
    }

    /**
     * Columns repeat every four indices at a 22-pixel pitch, e.g. index 6 is column 2, at x = 8 +
     * 44 = 52.
     */
    private static int buttonX(int index) {
        return BUTTON_X + BUTTON_PITCH * (index % 4);
    }

    private static int buttonY(int index) {
        return index < 4 ? BUTTON_ROW_ONE_Y : BUTTON_ROW_TWO_Y;
    }

    /**
     * Builds labels such as +100 or -1000 from the sign and magnitude; Integer.MIN_VALUE is
     * special-cased because Math.abs leaves it negative.
     */
    private static String buttonLabel(int index) {
        int step = BUTTON_STEPS[index];
        return (step > 0 ? "+" : "-") + (step == Integer.MIN_VALUE ? "" : Math.abs(step));
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, Component.m_237115_("gui.meitemoutputbus.title"), 8, TITLE_Y, 0x404040, false);
        Component label = Component.m_237115_("gui.meitembus.stack_size.name");
        graphics.m_280614_(this.f_96547_, label, STACK_SIZE_LABEL_X, STACK_SIZE_LABEL_Y, 0x404040, false);
        // Prints the configured size with grouping separators, e.g. 1,000, placed after the
        // label's measured width plus a 6-pixel gap.
        graphics.m_280056_(
                this.f_96547_,
                String.format("%,d", this.f_97732_.getConfiguredStackSize()),
                STACK_SIZE_LABEL_X + this.f_96547_.m_92852_(label) + VALUE_GAP,
                STACK_SIZE_LABEL_Y,
                0x404040,
                false
        );
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the full render so they appear above the panel and buttons.
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The first step button under the mouse shows the config tooltip and returns, so only one
        // tooltip is drawn.
        for (int index = 0; index < BUTTON_STEPS.length; index++) {
            int x = f_97735_ + buttonX(index);
            int y = f_97736_ + buttonY(index);
            if (inside(mouseX, mouseY, x, y, BUTTON_SIZE, BUTTON_SIZE)) {
                graphics.m_280557_(this.f_96547_, Component.m_237115_("gui.meitembus.stack_size.config"), mouseX, mouseY);
                return;
            }
        }

        // Over a non-empty 16x16 slot, shows the stack's count with separators in place of the
        // normal item tooltip; empty slots and other areas fall through to the parent.
        for (Slot slot : this.f_97732_.f_38839_) {
            if (mouseX >= f_97735_ + slot.f_40220_ && mouseX < f_97735_ + slot.f_40220_ + 16
                    && mouseY >= f_97736_ + slot.f_40221_ && mouseY < f_97736_ + slot.f_40221_ + 16) {
                ItemStack stack = slot.m_7993_();
                if (!stack.m_41619_()) {
                    graphics.m_280557_(
                            this.f_96547_,
                            Component.m_237110_(
                                    "gui.meitembus.item_cached",
                                    String.format("%,d", stack.m_41613_())
                            ),
                            mouseX,
                            mouseY
                    );
                    return;
                }
            }
        }
        super.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click outside a focused field commits its value and removes focus before the click is
        // treated as a button press or passed on.
        if (this.stackSizeField != null && this.stackSizeField.m_93696_()
                && !inside((int) mouseX, (int) mouseY, this.f_97735_ + FIELD_X, this.f_97736_ + FIELD_Y, FIELD_WIDTH, FIELD_HEIGHT)) {
            this.sendTypedValue();
            this.stackSizeField.m_93692_(false);
        }
        // Only the left button (0) triggers the step buttons.
        if (button == 0) {
            for (int index = 0; index < BUTTON_STEPS.length; index++) {
                int x = this.f_97735_ + buttonX(index);
                int y = this.f_97736_ + buttonY(index);
                if (inside((int) mouseX, (int) mouseY, x, y, BUTTON_SIZE, BUTTON_SIZE)) {
                    // Sends the step delta rather than an absolute size.
                    ModularmachineryNetwork.PktMEItemOutputBusStackSize.send(this.f_97732_.getBusPos(), BUTTON_STEPS[index]);
                    if (this.stackSizeField != null) {
                        // Predicts the result so the field updates at once; long arithmetic avoids
                        // int overflow. For example, MAX_VALUE + 1000 clamps back to 2147483647,
                        // and 1 - 1000 clamps to 1.
                        long wanted = (long) this.f_97732_.getConfiguredStackSize() + BUTTON_STEPS[index];
                        wanted = Math.max(1L, Math.min(Integer.MAX_VALUE, wanted));
                        this.stackSizeField.m_94144_(Long.toString(wanted));
                    }
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        // Commits the field text on close even when the field is not focused; invalid text sends
        // nothing.
        this.sendTypedValue();
        super.m_7379_();
    }

    /**
     * Half-open bounds exclude the right and bottom edges, so a 20-pixel button covers x through
     * x+19.
     */
    private static boolean inside(int pointX, int pointY, int x, int y, int width, int height) {
        return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
    }
}
