/*
 * Receives server machine definitions on the client. Chunked packets are fed into one shared
 * assembler until the full payload is present. The payload is then parsed as UTF-8 JSON into
 * machine, recipe and geo-model snapshots, and these replace the client's view. A parse failure
 * resets the assembler and keeps the previous definitions. Logout resets the assembler and clears
 * the installed definitions, the geo snapshot and the hidden block models.
 */
package garsavel.modularmachinery.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.client.world.BlockModelHider;
import garsavel.modularmachinery.common.crafting.RecipeLoader;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.machine.MachineLoader;
import garsavel.modularmachinery.common.machine.MachineReloadListener;
import garsavel.modularmachinery.common.network.DefinitionSyncAssembler;
import garsavel.modularmachinery.common.network.DefinitionSyncPacket;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Receives server definitions on the client. */
@Mod.EventBusSubscriber(modid = Modularmachinery.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientDefinitionSync {

    /**
     * Static and shared by receive and onLogout; it holds the partial payload between packets of
     * one transfer.
     */
    private static final DefinitionSyncAssembler ASSEMBLER = new DefinitionSyncAssembler();

    private ClientDefinitionSync() {}

    public static void receive(DefinitionSyncPacket packet) {
        try {
            byte[] complete = ASSEMBLER.accept(packet);
            // Null means more chunks are still expected, so nothing is parsed or installed until
            // the last chunk arrives.
            if (complete == null) {
                return;
            }
            JsonObject root = JsonParser.parseString(
                    new String(complete, StandardCharsets.UTF_8)).getAsJsonObject();
            // Machines are parsed first because RecipeLoader.fromSnapshot takes the machine loader
            // to build recipes against.
            MachineLoader machines = MachineLoader.fromSnapshot(root.getAsJsonObject("definitions"));
            RecipeLoader recipes = RecipeLoader.fromSnapshot(
                    root.getAsJsonArray("recipes"), machines);
            GeoMachineModelRegistry.installSnapshot(
                    root.has("geoModels") ? root.getAsJsonArray("geoModels") : null);
            // Reached only after both loaders parsed without throwing, so a malformed machine or
            // recipe section leaves the installed definitions untouched.
            MachineReloadListener.installClientDefinitions(
                    new MachineReloadListener.Definitions(machines, recipes));
            // The f_91060_ call runs only while f_91073_ is non-null, so a sync that arrives
            // before a world exists skips it.
            if (Minecraft.m_91087_().f_91073_ != null) {
                Minecraft.m_91087_().f_91060_.m_109818_();
            }
            Modularmachinery.LOG.info("[MMCE] synchronized {} machines and {} recipes from server",
                    machines.getMachines().size(), recipes.getRecipeNames().size());
        } catch (RuntimeException exception) {
            // Drops any partial chunks so the next transfer starts from an empty assembler instead
            // of mixing with broken data.
            ASSEMBLER.reset();
            Modularmachinery.LOG.error("[MMCE] invalid server definitions; keeping previous client view",
                    exception);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ASSEMBLER.reset();
        MachineReloadListener.clearClientDefinitions();
        GeoMachineModelRegistry.clearClientSnapshot();
        BlockModelHider.clear();
    }
}
