/*
 * Supplies translation keys and ready-built tooltip lines for the provider GUI's work-mode and
 * return-items buttons. workModeLines derives one key per WorkModeSetting constant through
 * descriptionKey, so the lang file needs an entry for each constant.
 */
package garsavel.modularmachinery.common.tiles.me;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/// Tooltip translation keys and lines for the pattern provider GUI.
public final class MEPatternProviderTooltips {
    public static final String CURRENT_KEY = "gui.mepatternprovider.current";
    public static final String WORK_MODE_KEY = "gui.mepatternprovider.work_mode.desc";
    public static final String RETURN_ITEMS_KEY = "gui.mepatternprovider.return_items";
    public static final String RETURN_ITEMS_DESC_KEY = "gui.mepatternprovider.return_items.desc";

    private static final String DESCRIPTION_PREFIX = "gui.mepatternprovider.";
    private static final String DESCRIPTION_SUFFIX = ".desc";

    private MEPatternProviderTooltips() {}

    /// The lang key describing `mode`.
    public static String descriptionKey(WorkModeSetting mode) {
        // Example: a constant named ISOLATION_INPUT yields
        // "gui.mepatternprovider.isolation_input.desc"; Locale.ROOT keeps lowercasing independent
        // of the system locale.
        return DESCRIPTION_PREFIX + mode.name().toLowerCase(Locale.ROOT) + DESCRIPTION_SUFFIX;
    }

    /// The work-mode button's tooltip: the work-mode line first, then one line
    /// per mode, with the current mode marked.
    public static List<Component> workModeLines(WorkModeSetting current) {
        WorkModeSetting[] modes = WorkModeSetting.values();
        List<Component> lines = new ArrayList<>(modes.length + 1);
        lines.add(Component.m_237115_(WORK_MODE_KEY));
        for (WorkModeSetting mode : modes) {
            Component line = Component.m_237115_(descriptionKey(mode));
            // The current mode's line is the CURRENT_KEY text followed by its description; the
            // list always holds one line per mode plus the header.
            lines.add(mode == current
                    ? Component.m_237115_(CURRENT_KEY).m_7220_(line)
                    : line);
        }
        return lines;
    }

    public static List<Component> returnItemsLines() {
        // Fixed pair: the title line, then its description.
        return List.of(
                Component.m_237115_(RETURN_ITEMS_KEY),
                Component.m_237115_(RETURN_ITEMS_DESC_KEY)
        );
    }
}
