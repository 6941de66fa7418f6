package garsavel.modularmachinery.client.util;

import garsavel.modularmachinery.common.data.Config;

import java.util.Locale;

/**
 * The energy unit figures are shown in, from the "display.energy" config section. Blocks and the
 * probe call this on the server side too, so it touches no client class.
 */
public final class EnergyDisplayUtil {

    private EnergyDisplayUtil() {}

    /** Whether energy hatches list their FE/RF storage and transfer lines. */
    public static boolean displayFETooltip() {
        return Config.displayEnergyFETooltip();
    }

    /** The configured display unit; an unknown value gives FE. */
    public static EnergyType type() {
        return EnergyType.getType(Config.energyDisplayType());
    }

    public enum EnergyType {
        FE(1),
        RF(1),
        // One EU is taken as 4 FE, for both EU flavours.
        IC2_EU(4),
        GT_EU(4);

        private final long fePerUnit;

        EnergyType(long fePerUnit) {
            this.fePerUnit = fePerUnit;
        }

        /** An FE amount in this unit, rounded down: 10 FE is 2 EU. */
        public long formatEnergyForDisplay(long fe) {
            return fe / fePerUnit;
        }

        /** Translation key of the unit label, e.g. "energy.type.ic2_eu". */
        public String getUnlocalizedFormat() {
            return "energy.type." + name().toLowerCase(Locale.ROOT);
        }

        /** The unit named by value (any case, surrounding spaces ignored); FE when none matches. */
        public static EnergyType getType(String value) {
            if (value != null) {
                for (EnergyType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) return type;
                }
            }
            return FE;
        }
    }
}
