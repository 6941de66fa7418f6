// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.gameevent.GameEvent): a vibration-causing event (only passed through by the mod).
package net.minecraft.world.level.gameevent;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public class GameEvent {
    private final String name;

    public GameEvent(String name) { this.name = name; }

    @Override public String toString() { return "GameEvent{" + name + "}"; }

    public record Context(Entity sourceEntity, BlockState affectedState) {}
}
