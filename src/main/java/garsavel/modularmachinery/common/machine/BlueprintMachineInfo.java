/*
 * Builds the tooltip for a machine preview from the machine's settings and the scene bounds. It
 * returns an unmodifiable list of chat components in a fixed order: name, heading, size header,
 * size, controller Y line, max threads, and the optional lines in between and after. Each optional
 * line appears only when its setting is set or differs from its plain value.
 */
package garsavel.modularmachinery.common.machine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Tooltip lines for the preview's machine info button; the size is taken from the scene bounds.
 */
public final class BlueprintMachineInfo {
    private BlueprintMachineInfo() {
    }

    public static List<Component> tooltip(DynamicMachine machine, BlueprintSceneDefinition definition) {
        BlueprintSceneDefinition.Bounds bounds = definition.bounds();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_264568_(machine.getTranslationKey(), machine.getLocalizedName()));
        lines.add(Component.m_237115_("gui.preview.button.machine_info"));
        lines.add(Component.m_237115_("gui.preview.button.machine_info.xyz.0"));
        // Each size is max minus min plus one, computed in long so that extreme bounds cannot
        // overflow int. Bounds from -2 to 2 give 5.
        lines.add(Component.m_237110_("gui.preview.button.machine_info.xyz.1",
                (long) bounds.maxX() - bounds.minX() + 1L, (long) bounds.maxY() - bounds.minY() + 1L,
                (long) bounds.maxZ() - bounds.minZ() + 1L));
        // Shows the absolute value of the pattern's minimum Y, so a minY of -3 shows 3. With no
        // pattern it shows 0.
        lines.add(Component.m_237110_("gui.preview.button.machine_info.controller_y_pos",
                machine.getPattern() == null ? 0L : Math.abs((long) machine.getPattern().getMinY())));
        if (machine.getInternalParallelism() > 0) {
            lines.add(Component.m_237110_("gui.preview.button.machine_info.internal_parallelism",
                    machine.getInternalParallelism()));
        }
        // The max parallelism line is left out when the value equals 2048.
        if (machine.getMaxParallelism() != 2048) {
            lines.add(Component.m_237110_("gui.preview.button.machine_info.max_parallelism", machine.getMaxParallelism()));
        }
        lines.add(Component.m_237110_("gui.preview.button.machine_info.max_threads", machine.getMaxThreads()));
        if (!machine.getCoreThreadPresets().isEmpty()) {
            lines.add(Component.m_237110_("gui.preview.button.machine_info.core_threads",
                    machine.getCoreThreadPresets().size()));
        }
        if (!machine.getDynamicPatterns().isEmpty()) {
            lines.add(Component.m_237115_("gui.preview.button.machine_info.dynamic_pattern"));
        }
        if (machine.isRequiresBlueprint()) {
            lines.add(Component.m_237115_("gui.preview.button.machine_info.requires_blueprint"));
        }
        return List.copyOf(lines);
    }
}
