// Stand-in for Forge's launcher's class loading with the Mixin library's launch plugin: a java agent (the pom puts it on
// the java line of the start and of the tests) that starts Mixin before any game class loads, then hands each class
// being loaded to the Mixin transformer.
package net.minecraftforge.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        MixinBootstrap.init();
        instrumentation.addTransformer(new MixinAgent(((MixinHostService) MixinService.getService()).startGame()));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null) return null;
        String className = name.replace('/', '.');
        try {
            byte[] transformed = transformer.transformClassBytes(className, className, bytes);
            return transformed == bytes ? null : transformed;
        } catch (RuntimeException | Error e) {
            // The JVM drops what a transformer throws and loads the class unchanged: the failure is shown at least.
            e.printStackTrace();
            throw e;
        }
    }
}
