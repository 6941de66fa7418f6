/*
 * Holds an upgrade defined by chained script calls and turns it into recipe modifiers and a
 * duration factor each time they are asked for, scaled by the stack size kept in the base class.
 * Modifiers are stored once as added; the scaled versions are rebuilt on every request, so a
 * change of stack size shows up at the next request without touching the stored definitions.
 */
package garsavel.modularmachinery.common.upgrade;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.machine.IOType;
import garsavel.modularmachinery.common.modifier.RecipeModifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.openzen.zencode.java.ZenCodeType;

/**
 * A declarative upgrade: recipe modifiers, a duration factor and description lines. Stackable
 * modifiers grow with the stack size (added values times the size, multipliers to the power of
 * the size); the others apply once.
 */
@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.SimpleMachineUpgrade")
public class SimpleMachineUpgrade extends MachineUpgrade {
    /**
     * Pairs a modifier with whether it grows with stack size; the stored modifier is never
     * changed, stacked builds a new one when scaling applies.
     */
    private record Scaling(RecipeModifier modifier, boolean stackable) {}

    private final List<Scaling> unkeyed = new ArrayList<>();
    /**
     * A key holds one modifier: a later scale call with the same key replaces it and keeps the
     * key's original place in the order.
     */
    private final Map<String, Scaling> keyed = new LinkedHashMap<>();
    private final List<String> descriptions = new ArrayList<>();
    private final List<String> busDescriptions = new ArrayList<>();
    private float durationMultiplier = 1F;
    private Function<SimpleMachineUpgrade, String[]> busGUIDescriptionHandler;

    public SimpleMachineUpgrade(UpgradeType type) {
        super(type);
    }

    public static SimpleMachineUpgrade of(UpgradeType type) {
        return new SimpleMachineUpgrade(type);
    }

    public SimpleMachineUpgrade scale(String target, IOType io, int operation, float value, boolean isChance, boolean stackable) {
        unkeyed.add(new Scaling(new RecipeModifier(target, io, value, operation, isChance), stackable));
        return this;
    }

    public SimpleMachineUpgrade scale(String key, String target, IOType io, int operation, float value, boolean isChance, boolean stackable) {
        keyed.put(key, new Scaling(new RecipeModifier(target, io, value, operation, isChance), stackable));
        return this;
    }

    public SimpleMachineUpgrade duration(float multiplier) {
        this.durationMultiplier = multiplier;
        return this;
    }

    public SimpleMachineUpgrade describe(String line) {
        descriptions.add(line);
        return this;
    }

    public SimpleMachineUpgrade describeBus(String line) {
        busDescriptions.add(line);
        return this;
    }

    public void setBusGUIDescriptionHandler(Function<SimpleMachineUpgrade, String[]> handler) {
        this.busGUIDescriptionHandler = handler;
    }

    private RecipeModifier stacked(Scaling scaling) {
        RecipeModifier base = scaling.modifier();
        // Non-stackable scalings and a stack of one return the stored modifier itself.
        if (!scaling.stackable() || stackSize == 1) return base;
        // A multiplier of 0.9 at stack size 3 gives 0.9^3 = 0.729; any other operation multiplies
        // the value, so an added 5 at stack size 3 gives 15.
        float value = base.getOperation() == RecipeModifier.OPERATION_MULTIPLY
                ? (float) Math.pow(base.getModifier(), stackSize) : base.getModifier() * stackSize;
        return new RecipeModifier(base.getTarget(), base.getIOTarget(), value, base.getOperation(), base.isChance());
    }

    public Map<String, RecipeModifier> keyedRequirementsModifiers() {
        Map<String, RecipeModifier> out = new LinkedHashMap<>();
        keyed.forEach((key, scaling) -> out.put(key, stacked(scaling)));
        return out;
    }

    public List<RecipeModifier> unkeyedRequirementsModifiers() {
        List<RecipeModifier> out = new ArrayList<>();
        unkeyed.forEach(scaling -> out.add(stacked(scaling)));
        return out;
    }

    @Override
    public List<RecipeModifier> requirementsModifiers() {
        // Unkeyed modifiers come first in the order they were added, then keyed ones in the order
        // their keys were first added.
        List<RecipeModifier> out = unkeyedRequirementsModifiers();
        out.addAll(keyedRequirementsModifiers().values());
        return out;
    }

    @Override
    public float durationMultiplier() {
        // Applied as a power of the stack size whatever the stackable flags say: 0.8 at stack size
        // 2 gives 0.64, and the default 1 stays 1.
        return (float) Math.pow(durationMultiplier, stackSize);
    }

    @Override
    public List<String> getDescriptions() {
        return List.copyOf(descriptions);
    }

    @Override
    public List<String> getBusGUIDescriptions() {
        // Fixed lines come first, then the handler's lines, which it computes from this upgrade
        // when the screen asks.
        List<String> out = new ArrayList<>(busDescriptions);
        if (busGUIDescriptionHandler != null) {
            String[] lines = busGUIDescriptionHandler.apply(this);
            if (lines != null) out.addAll(List.of(lines));
        }
        return out;
    }

    @Override
    public SimpleMachineUpgrade copy() {
        SimpleMachineUpgrade copy = new SimpleMachineUpgrade(type);
        // The copy gets its own lists but shares the Scaling records and the handler;
        // copyStateInto adds stack size, custom data and event handlers.
        copy.unkeyed.addAll(unkeyed);
        copy.keyed.putAll(keyed);
        copy.descriptions.addAll(descriptions);
        copy.busDescriptions.addAll(busDescriptions);
        copy.durationMultiplier = durationMultiplier;
        copy.busGUIDescriptionHandler = busGUIDescriptionHandler;
        return copyStateInto(copy);
    }
}
