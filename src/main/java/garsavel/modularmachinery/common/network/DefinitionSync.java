/*
 * Builds one JSON document holding the server's machine definitions, recipes and geo models, and
 * sends its UTF-8 bytes to clients as DefinitionSyncPacket chunks that share one random transfer
 * id. onDatapackSync targets the joining player, or everyone when the event carries no player;
 * sendToAll targets everyone. Chunks go out in offset order, which DefinitionSyncAssembler needs
 * because it rejects any chunk whose offset differs from the bytes received so far.
 */
package garsavel.modularmachinery.common.network;

import com.google.gson.JsonObject;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;
import garsavel.modularmachinery.common.machine.MachineReloadListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends the server's definitions (machines with their variables, recipes and models) to clients
 * in chunks: to everyone after a data reload, and to a player who joins.
 */
@Mod.EventBusSubscriber(modid = Modularmachinery.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DefinitionSync {
    private DefinitionSync() {
    }

    /** The document ClientDefinitionSync.receive parses. */
    public static JsonObject snapshot(MachineReloadListener.Definitions definitions) {
        JsonObject root = new JsonObject();
        root.add("definitions", definitions.machines().snapshot());
        root.add("recipes", definitions.recipes().snapshot());
        // Model data comes from the static registry, not from the definitions argument.
        root.add("geoModels", GeoMachineModelRegistry.snapshot());
        return root;
    }

    public static void sendToAll(MinecraftServer server) {
        send(PacketDistributor.ALL.noArg());
    }

    /** The server's data reaches a player who joins (one player) or, after /reload, everyone. */
    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        ServerPlayer player = event.getPlayer();
        send(player == null ? PacketDistributor.ALL.noArg() : PacketDistributor.PLAYER.with(() -> player));
    }

    private static void send(PacketDistributor.PacketTarget target) {
        byte[] bytes = snapshot(MachineReloadListener.serverDefinitions()).toString().getBytes(StandardCharsets.UTF_8);
        // A fresh id for each send lets the client tell this payload's chunks from those of an
        // earlier, unfinished transfer.
        UUID transfer = UUID.randomUUID();
        // Example: a 600,000 byte payload goes out at offsets 0, 262144 and 524288, and the last
        // chunk holds 75,712 bytes; a payload above MAX_BYTES makes the packet constructor throw
        // on the first chunk.
        for (int offset = 0; offset < bytes.length; offset += DefinitionSyncPacket.CHUNK_BYTES) {
            int end = Math.min(bytes.length, offset + DefinitionSyncPacket.CHUNK_BYTES);
            ModularmachineryNetwork.CHANNEL.send(target,
                    new DefinitionSyncPacket(transfer, bytes.length, offset, Arrays.copyOfRange(bytes, offset, end)));
        }
    }
}
