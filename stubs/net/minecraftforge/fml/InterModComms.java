// Stand-in for Forge (net.minecraftforge.fml.InterModComms): messages one mod queues for another.
package net.minecraftforge.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class InterModComms {
    public record IMCMessage(String modId, String method, Supplier<?> messageSupplier) {}

    private static final List<IMCMessage> MESSAGES = new CopyOnWriteArrayList<>();

    /** Queues a message for modId; sent during InterModEnqueueEvent, read by the receiver with getMessages. */
    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        if (!ModList.get().isLoaded(modId)) return false;
        MESSAGES.add(new IMCMessage(modId, method, thing));
        return true;
    }

    /** Takes the messages queued for modId whose method matches. */
    public static Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> mine = MESSAGES.stream().filter(m -> m.modId().equals(modId) && methodMatcher.test(m.method())).toList();
        MESSAGES.removeAll(mine);
        return mine.stream();
    }
}
