package garsavel.modularmachinery.common.menu;

import garsavel.modularmachinery.common.registry.RegistryMenus;
import garsavel.modularmachinery.common.tiles.TileParallelController;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Parallel controller screen: no slots, only the controller's current and maximum parallelism,
 * kept in sync so the screen's buttons step from the value the server holds.
 */
public class MenuParallelController extends AbstractContainerMenu {

    public static final int DATA_PARALLELISM = 0;
    public static final int DATA_MAX_PARALLELISM = 1;
    public static final int DATA_SIZE = 2;

    private final BlockPos controllerPos;
    private final ContainerData data;

    /** Client-side entry: starts from the values written at open time, then follows the sync. */
    public MenuParallelController(int windowId, Inventory playerInv, BlockPos controllerPos, int parallelism, int maxParallelism) {
        this(windowId, controllerPos, new SimpleContainerData(DATA_SIZE));
        this.data.m_8050_(DATA_PARALLELISM, parallelism);
        this.data.m_8050_(DATA_MAX_PARALLELISM, maxParallelism);
    }

    private MenuParallelController(int windowId, BlockPos controllerPos, ContainerData data) {
        super(RegistryMenus.PARALLEL_CONTROLLER.get(), windowId);
        this.controllerPos = controllerPos;
        this.data = data;
        // Each int goes as two 16-bit slots, so configured maxima above 32767 survive.
        this.m_38884_(new IntContainerData(data));
    }

    /** Server-side entry: a live view over the controller. */
    public static MenuParallelController forController(int windowId, Inventory playerInv, TileParallelController controller) {
        return new MenuParallelController(windowId, controller.m_58899_(), new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case DATA_PARALLELISM -> controller.getParallelism();
                    case DATA_MAX_PARALLELISM -> controller.getMaxParallelism();
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_SIZE;
            }
        });
    }

    /** Position, current parallelism, maximum: the order RegistryMenus reads them back in. */
    public static void writeOpenData(FriendlyByteBuf buf, TileParallelController controller) {
        buf.m_130064_(controller.m_58899_());
        buf.m_130130_(controller.getParallelism());
        buf.m_130130_(controller.getMaxParallelism());
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }

    public int getParallelism() {
        return data.m_6413_(DATA_PARALLELISM);
    }

    public int getMaxParallelism() {
        return data.m_6413_(DATA_MAX_PARALLELISM);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return player.m_9236_().m_7702_(this.controllerPos) instanceof TileParallelController
                && player.m_20275_(this.controllerPos.m_123341_() + 0.5, this.controllerPos.m_123342_() + 0.5,
                this.controllerPos.m_123343_() + 0.5) <= 64.0;
    }
}
