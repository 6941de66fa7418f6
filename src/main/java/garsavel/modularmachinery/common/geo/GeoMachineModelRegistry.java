/*
 * Keeps GeckoLib model definitions and machine-to-model bindings set by scripts, plus a second set
 * rebuilt on the client from a JSON snapshot of the script set. A model must be registered before
 * a machine is bound to it, since binding checks the script models. Controller lookups pick the
 * snapshot set only when one is installed, and otherwise fall back to the script set. Every change
 * bumps a revision counter so callers can notice updates. Animation handlers are stored per
 * machine name, and dispatch to a machine stops after one of its handlers throws, until clear or a
 * new handler for it.
 */
package garsavel.modularmachinery.common.geo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import garsavel.modularmachinery.Modularmachinery;
import garsavel.modularmachinery.common.tiles.TileController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public final class GeoMachineModelRegistry {

    /**
     * Pairs models keyed by model name with bindings from machine name to model name.
     */
    private record Definitions(
            Map<String, MachineGeoModel> models,
            Map<String, String> bindings) {
    }

    private static final Definitions SCRIPT = new Definitions(
            new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    /**
     * Null until installSnapshot runs or after clearClientSnapshot. It is replaced whole by a
     * fully built set, so readers see either the old set or the complete new one.
     */
    private static volatile Definitions remote;
    private static final Map<String, List<Consumer<ControllerModelAnimationEvent>>> HANDLERS =
            new ConcurrentHashMap<>();
    /**
     * Machine names whose handlers threw; dispatchAnimation skips these.
     */
    private static final Set<String> FAILED_HANDLERS = ConcurrentHashMap.newKeySet();
    /**
     * Only ever incremented, so a caller can compare it with a value it saved earlier.
     */
    private static volatile long revision;

    private GeoMachineModelRegistry() {
    }

    /**
     * Registering a name again replaces its definition, and bindings pick up the new one because
     * they refer to models by name. Each resource string passes through location, which throws on
     * blank input.
     */
    public static MachineGeoModel registerModel(
            String modelName,
            String model,
            String texture,
            String animation) {
        if (modelName == null || modelName.isBlank()) {
            throw new IllegalArgumentException("modelName cannot be empty");
        }
        MachineGeoModel definition = new MachineGeoModel(
                modelName,
                location(model),
                location(texture),
                location(animation));
        SCRIPT.models.put(modelName, definition);
        bumpRevision();
        return definition;
    }

    /**
     * The model must already be registered, so script order matters. Rebinding a machine replaces
     * its earlier model name. A null modelName makes ConcurrentHashMap.containsKey throw
     * NullPointerException.
     */
    public static void bindMachine(String machineName, String modelName) {
        if (machineName == null || machineName.isBlank()) {
            throw new IllegalArgumentException("machineName cannot be empty");
        }
        if (!SCRIPT.models.containsKey(modelName)) {
            throw new IllegalArgumentException("unknown GeckoLib model: " + modelName);
        }
        SCRIPT.bindings.put(machineName, modelName);
        bumpRevision();
    }

    /**
     * Reads only the script set, whatever client snapshot exists.
     */
    public static MachineGeoModel get(String machineName) {
        return find(SCRIPT, machineName);
    }

    /**
     * Looks the model up by its own name rather than through the machine's binding.
     */
    public static MachineGeoModel getForController(
            TileController controller,
            String modelName) {
        if (controller == null || modelName == null || modelName.isBlank()) {
            return null;
        }
        // Server-side controllers and missing client snapshots use the script definitions.
        Definitions definitions = !controller.isBlueprintPreview() &&
                (controller.m_58904_() == null || !controller.m_58904_().f_46443_) || remote == null
                ? SCRIPT : remote;
        return definitions.models.get(modelName);
    }

    /**
     * Same choice of set as above, but resolved through the machine's binding; the controller must
     * be non-null here.
     */
    public static MachineGeoModel getForController(TileController controller) {
        Definitions definitions = !controller.isBlueprintPreview() &&
                (controller.m_58904_() == null || !controller.m_58904_().f_46443_) || remote == null
                ? SCRIPT : remote;
        return find(definitions, controller.getMachineName());
    }

    /**
     * Two steps: machine name to model name, then model name to definition, giving null if either
     * misses. The null check is needed because ConcurrentHashMap rejects null keys.
     */
    private static MachineGeoModel find(Definitions definitions, String machineName) {
        if (machineName == null) return null;
        String modelName = definitions.bindings.get(machineName);
        return modelName == null ? null : definitions.models.get(modelName);
    }

    public static long revision() {
        return revision;
    }

    /**
     * The lock matters because ++ on a volatile is a separate read and write, and two unlocked
     * bumps could count as one.
     */
    private static synchronized void bumpRevision() {
        revision++;
    }

    /**
     * Resets everything scripts built, including handlers and failure marks, but leaves any client
     * snapshot in place.
     */
    public static void clear() {
        SCRIPT.models.clear();
        SCRIPT.bindings.clear();
        HANDLERS.clear();
        FAILED_HANDLERS.clear();
        bumpRevision();
    }

    public static void clearClientSnapshot() {
        remote = null;
        bumpRevision();
    }

    public static void markClientResourcesReloaded() {
        bumpRevision();
    }

    /**
     * Handlers accumulate per machine in call order. Adding one clears that machine's failure mark
     * so dispatch resumes.
     */
    public static void addAnimationHandler(
            String machineName,
            Consumer<ControllerModelAnimationEvent> callback) {
        if (machineName == null || machineName.isBlank() || callback == null) {
            throw new IllegalArgumentException("machine and animation handler must be supplied");
        }
        // CopyOnWriteArrayList lets a dispatch keep iterating while another thread adds a handler.
        HANDLERS.computeIfAbsent(machineName, key -> new CopyOnWriteArrayList<>())
                .add(callback);
        FAILED_HANDLERS.remove(machineName);
    }

    public static void dispatchAnimation(
            String machineName,
            ControllerModelAnimationEvent event) {
        // A disabled machine gets no callbacks, and the event is left as the caller built it.
        if (machineName == null || FAILED_HANDLERS.contains(machineName)) return;
        // Handlers share one event in registration order, so later ones see earlier changes; a
        // throw also skips the remaining handlers.
        try {
            for (Consumer<ControllerModelAnimationEvent> callback :
                    HANDLERS.getOrDefault(machineName, List.of())) {
                callback.accept(event);
            }
        } catch (RuntimeException failure) {
            FAILED_HANDLERS.add(machineName);
            Modularmachinery.LOG.error(
                    "[MMCE] disabled animation handler for '{}' until script reload",
                    machineName, failure);
            // playState is forced to 1, overriding whatever earlier handlers set.
            event.setPlayState(1);
        }
    }

    /**
     * Serialises only the script set into one flat array: model entries sorted by name, then
     * binding entries sorted by machine name. Sorting keeps the output stable for the same
     * definitions. For example, models press and mixer with machine m bound to press give mixer,
     * press, then {binding: m, modelName: press}.
     */
    public static JsonArray snapshot() {
        JsonArray array = new JsonArray();
        SCRIPT.models.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(value -> {
                    MachineGeoModel model = value.getValue();
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", value.getKey());
                    entry.addProperty("model", model.getModel().toString());
                    entry.addProperty("texture", model.getTexture().toString());
                    entry.addProperty("animation", model.getAnimation().toString());
                    JsonArray animations = new JsonArray();
                    model.getAnimations().forEach(animation -> {
                        JsonObject a = new JsonObject();
                        a.addProperty("name", animation.name());
                        a.addProperty("loop", animation.loop());
                        animations.add(a);
                    });
                    entry.add("animations", animations);
                    array.add(entry);
                });
        SCRIPT.bindings.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(binding -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("binding", binding.getKey());
                    entry.addProperty("modelName", binding.getValue());
                    array.add(entry);
                });
        return array;
    }

    /**
     * Rebuilds a set from an array shaped like snapshot(). Binding entries are held back until
     * every model is read, so they may come before their models. A null array installs an empty
     * set, which still replaces remote. An unknown model or a malformed entry throws before remote
     * is assigned, which leaves the previous snapshot active.
     */
    public static void installSnapshot(JsonArray snapshot) {
        Definitions next = new Definitions(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
        List<JsonObject> bindings = new ArrayList<>();
        if (snapshot != null) {
            for (JsonElement element : snapshot) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.has("binding")) {
                    bindings.add(entry);
                    continue;
                }
                String name = entry.get("name").getAsString();
                MachineGeoModel model = new MachineGeoModel(
                        name,
                        location(entry.get("model").getAsString()),
                        location(entry.get("texture").getAsString()),
                        location(entry.get("animation").getAsString()));
                // The animations key is optional. Entries go through MachineGeoModel.addAnimation,
                // so a repeated name replaces the earlier one and blank names are dropped.
                if (entry.has("animations")) {
                    entry.getAsJsonArray("animations").forEach(value -> {
                        JsonObject animation = value.getAsJsonObject();
                        model.addAnimation(
                                animation.get("name").getAsString(),
                                animation.get("loop").getAsBoolean());
                    });
                }
                next.models.put(name, model);
            }
        }
        for (JsonObject entry : bindings) {
            String name = entry.get("modelName").getAsString();
            if (!next.models.containsKey(name)) {
                throw new IllegalArgumentException("missing model in snapshot: " + name);
            }
            next.bindings.put(entry.get("binding").getAsString(), name);
        }
        remote = next;
        bumpRevision();
    }

    /**
     * A bare path such as geo/press.geo.json parses into the minecraft namespace. The check below
     * then moves any location whose m_135827_ is minecraft to modularmachinery and keeps its
     * m_135815_ part.
     */
    private static ResourceLocation location(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("resource cannot be empty");
        }
        ResourceLocation location = new ResourceLocation(value);
        return "minecraft".equals(location.m_135827_()) ?
                new ResourceLocation("modularmachinery", location.m_135815_()) :
                location;
    }
}
