// Stand-in for Minecraft 1.20.1 (net.minecraft.commands.CommandSourceStack): who runs a command: its entity,
// level, position, server, permission level, and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    /**
     * @param output where feedback goes when the source is no player (e.g. the server log)
     */
    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel,
                              String textName, MinecraftServer server, Entity entity) {
        this(output, position, level, permissionLevel, textName, server, entity, false);
    }

    private CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel,
                               String textName, MinecraftServer server, Entity entity, boolean silent) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack m_81327_(ServerLevel level) {
        return new CommandSourceStack(output, position, level, permissionLevel, textName, server, entity, silent);
    }
    public CommandSourceStack m_81348_(Vec3 position) {
        return new CommandSourceStack(output, position, level, permissionLevel, textName, server, entity, silent);
    }
    public CommandSourceStack m_81325_(int permissionLevel) {
        return new CommandSourceStack(output, position, level, permissionLevel, textName, server, entity, silent);
    }
    /** The same source with its feedback dropped. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(output, position, level, permissionLevel, textName, server, entity, true);
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }
    public Entity m_81373_() { return entity; }
    public ServerLevel m_81372_() { return level; }

    /** Sends feedback; the supplier is only asked when someone receives it. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // This stub ignores allowLogging, while Minecraft's sendSuccess also relays the message to
        // operators when it is true.
        if (!silent) send(message.get());
    }
    public void m_81352_(Component message) {
        if (!silent) send(Component.m_237119_().m_7220_(message).m_130940_(net.minecraft.ChatFormatting.RED));
    }

    private void send(Component message) {
        // This stub sends feedback to the entity when it is a player and to output otherwise,
        // while Minecraft's sends it to the command source it was built with, whatever the entity
        // is.
        if (entity instanceof Player player) player.m_213846_(message);
        else output.accept(message);
    }
}
