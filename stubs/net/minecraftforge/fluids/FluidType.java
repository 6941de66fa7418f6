// Stand-in for Forge (net.minecraftforge.fluids.FluidType): the shared properties of a fluid (its name key).
package net.minecraftforge.fluids;

public class FluidType {
    private final String descriptionId;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public static final class Properties {
        /**
         * Forge builds an unset key from the type's registry name, not this fixed value.
         */
        private String descriptionId = "block.minecraft.air";

        private Properties() {}

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }
    }
}
