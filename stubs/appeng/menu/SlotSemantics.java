// Stand-in for AE2 (appeng.menu.SlotSemantics): the slot roles the menus use.
package appeng.menu;

public final class SlotSemantics {
    public static final SlotSemantic ENCODED_PATTERN = new SlotSemantic("ENCODED_PATTERN", false);
    public static final SlotSemantic STORAGE = new SlotSemantic("STORAGE", false);
    public static final SlotSemantic PLAYER_INVENTORY = new SlotSemantic("PLAYER_INVENTORY", true);
    public static final SlotSemantic PLAYER_HOTBAR = new SlotSemantic("PLAYER_HOTBAR", true);

    private SlotSemantics() {
    }
}
