package garsavel.modularmachinery.mixin.minecraft;

import garsavel.modularmachinery.Modularmachinery;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs each {@code Minecraft#setScreen} call at debug level to show the mixin pipeline is active.
 */
@Mixin(Minecraft.class)
public class MixinMinecraft {

	/**
	 * Not cancellable, so the screen change always proceeds. This hook only observes it.
	 */
	@Inject(method = "setScreen", at = @At("HEAD"))
	private void modularmachinery$onSetScreen(Screen screen, CallbackInfo ci) {
		// The screen can be null when a screen is closed, and then null is logged.
		Modularmachinery.LOG.debug("[MMCE] mixin pipeline active (Minecraft#setScreen -> {})", screen);
	}
}
