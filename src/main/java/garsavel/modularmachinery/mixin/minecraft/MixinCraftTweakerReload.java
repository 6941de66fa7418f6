/*
 * Runs MachineReloadListener.prepareScriptReload at the very start of each prepareRun call on
 * CraftTweaker's ScriptReloadListener. @Pseudo lets the mixin name its target only by string, so
 * it is skipped when that class is absent.
 */
package garsavel.modularmachinery.mixin.minecraft;

import garsavel.modularmachinery.common.machine.MachineReloadListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fires {@link MachineReloadListener#prepareScriptReload()} at the start of CraftTweaker's
 * script reload listener's {@code prepareRun}.
 */
@Pseudo
@Mixin(targets = "com.blamejared.crafttweaker.impl.script.ScriptReloadListener", remap = false)
public abstract class MixinCraftTweakerReload {

    /**
     * HEAD places the call before any of prepareRun's own code; the callback is never cancelled,
     * so prepareRun always continues as usual.
     */
    @Inject(method = "prepareRun", at = @At("HEAD"), remap = false)
    private void mmce$prepareServerScripts(CallbackInfoReturnable<Object> ci) {
        MachineReloadListener.prepareScriptReload();
    }
}
