// Stand-in for Forge 1.20.1 (net.minecraftforge.client.event.InputEvent): input events (Forge bus).
package net.minecraftforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class InputEvent extends Event {
    /** An attack (0), use (1) or pick-block (2) key press, before the game acts on it; cancelling stops that. */
    @Cancelable
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final int button;

        public InteractionKeyMappingTriggered(int button, InteractionHand hand) {
            this.button = button;
        }

        public boolean isUseItem() { return button == 1; }

        /** The stand-in client shows no hand swing, so there is nothing to turn off. */
        public void setSwingHand(boolean value) { }
    }
}
