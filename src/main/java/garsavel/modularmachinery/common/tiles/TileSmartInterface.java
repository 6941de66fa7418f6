package garsavel.modularmachinery.common.tiles;

import garsavel.modularmachinery.common.event.machine.SmartInterfaceUpdateEvent;
import garsavel.modularmachinery.common.registry.RegistryBlockEntities;
import garsavel.modularmachinery.common.tiles.base.TileMachineComponent;
import garsavel.modularmachinery.common.util.SmartInterfaceType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Smart interface block entity: holds one number per smart-interface type its machine assigned
 * to it on formation. Players set the numbers through the interface's screen, and recipes with
 * an interface number requirement read them. Saved as the "boundData" list.
 */
public class TileSmartInterface extends TileMachineComponent {

    private final SmartInterfaceProvider provider = new SmartInterfaceProvider();

    public TileSmartInterface(BlockPos pos, BlockState state) {
        super(RegistryBlockEntities.SMART_INTERFACE, pos, state);
    }

    public SmartInterfaceProvider provideComponent() {
        return provider;
    }

    /**
     * Tells the bound controller that a value changed: posts the update event, and a factory
     * controller searches its recipes again at once instead of waiting out its back-off.
     */
    public static void onDataUpdate(TileSmartInterface tile, Data data) {
        Level level = tile.m_58904_();
        BlockPos controllerPos = tile.getControllerPos();
        if (level == null || controllerPos == null || !(level.m_7702_(controllerPos) instanceof TileController controller)) {
            return;
        }
        new SmartInterfaceUpdateEvent(controller, data).postEvent();
        if (controller instanceof TileFactoryController factory) {
            factory.requestImmediateRecipeSearch();
        }
    }

    @Override
    public void m_142466_(CompoundTag compound) {
        super.m_142466_(compound);
        provider.boundData.clear();
        ListTag list = compound.m_128437_("boundData", 10);
        for (int i = 0; i < list.size(); i++) {
            provider.boundData.add(Data.read(list.m_128728_(i)));
        }
    }

    @Override
    protected void m_183515_(CompoundTag compound) {
        super.m_183515_(compound);
        ListTag list = new ListTag();
        for (Data data : provider.boundData) {
            list.add(data.write());
        }
        compound.m_128365_("boundData", list);
    }

    /** The numbers of this interface, one per type, in the order they were assigned. */
    public final class SmartInterfaceProvider {
        private final List<Data> boundData = new ArrayList<>();

        @Nullable
        public Data getMachineData(int index) {
            return index >= 0 && index < boundData.size() ? boundData.get(index) : null;
        }

        @Nullable
        public Data getMachineData(String type) {
            for (Data data : boundData) {
                if (data.getKey().equals(type)) {
                    return data;
                }
            }
            return null;
        }

        public void removeMachineData(String type) {
            if (boundData.removeIf(data -> data.getKey().equals(type))) {
                markForUpdate();
            }
        }

        /**
         * Assigns a type of the given machine, starting at the type's default value and replacing
         * an earlier number of the same type. With sync the change goes to the clients at once.
         */
        public void addMachineData(String machineName, String localizedName, SmartInterfaceType type, boolean sync) {
            boundData.removeIf(data -> data.getKey().equals(type.getType()));
            boundData.add(new Data(machineName, localizedName, type.getType(), type.getDefaultValue()));
            if (sync) {
                markForUpdate();
            } else {
                m_6596_();
            }
        }
    }

    /** One typed number; the machine names are empty for data loaded without them. */
    public static final class Data {
        private final String parent;
        private final String parentName;
        private final String key;
        private double number;

        public Data(String parent, String parentName, String key, double number) {
            this.parent = parent == null ? "" : parent;
            this.parentName = parentName == null ? "" : parentName;
            this.key = key;
            this.number = number;
        }

        /** Registry name of the machine that assigned the type. */
        public String getParent() {
            return parent;
        }

        /** Display name of that machine. */
        public String getParentName() {
            return parentName;
        }

        public String getKey() {
            return key;
        }

        public double getNumber() {
            return number;
        }

        public void setNumber(double number) {
            this.number = number;
        }

        private CompoundTag write() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("key", key);
            tag.m_128347_("number", number);
            if (!parent.isEmpty()) tag.m_128359_("parent", parent);
            if (!parentName.isEmpty()) tag.m_128359_("parentName", parentName);
            return tag;
        }

        private static Data read(CompoundTag tag) {
            return new Data(tag.m_128461_("parent"), tag.m_128461_("parentName"), tag.m_128461_("key"), tag.m_128459_("number"));
        }
    }
}
