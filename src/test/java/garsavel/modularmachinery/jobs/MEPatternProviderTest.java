package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.TklRig.at;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.network.ModularmachineryNetwork;
import garsavel.modularmachinery.common.tiles.me.TileMEPatternProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Section K5/K6: the ME pattern provider as a machine's crafting target, its screen, and the pattern mirror. */
class MEPatternProviderTest {

    @AfterEach
    void home() {
        Game.home();
    }

    static GenericStack item(String id, long amount) {
        return new GenericStack(AEItemKey.of(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id)))), amount);
    }

    /** The give line of a processing pattern, as AE2's pattern terminal encodes it. */
    static String pattern(GenericStack in, GenericStack out) {
        return "give ae2:processing_pattern 1 " + PatternDetailsHelper.encodeProcessingPattern(new GenericStack[]{in}, new GenericStack[]{out}).m_41783_();
    }

    /** AE2's crafting service pushes one step of the provider's pattern number {@code index}; whether it was taken. */
    static boolean craft(int x, int y, int z, int index) {
        TileMEPatternProvider provider = (TileMEPatternProvider) Game.blockEntity(x, y, z);
        IPatternDetails details = provider.getLogic().getAvailablePatterns().get(index);
        KeyCounter inputs = new KeyCounter();
        for (GenericStack input : details.getInputs()) inputs.add(input.what(), input.amount());
        return provider.getLogic().pushPattern(details, new KeyCounter[]{inputs});
    }

    /** The machine tkl_pp (2 coal to 1 diamond) of the controller at x, a pattern provider at x+1 and an item output bus at x-1 is built and forms. */
    static void formProviderMachine(int x, int y, int z) {
        String[] parts = {"1 0 0 modularmachinery:blockmepatternprovider", "-1 0 0 modularmachinery:blockoutputbus", "0 1 0 minecraft:iron_block"};
        TklRig.machine("pp", parts);
        Game.recipe("tkl_pp", "tkl_pp", 5, "", Game.item("input", "minecraft:coal", 2), Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload");
        TklRig.form("pp", x, y, z, parts);
    }

    /** K5: patterns put in through the provider's screen; a crafting step's inputs land in the cache and the machine uses them; the screen shows the cache, returns it to the network and switches the work mode. */
    @Test
    void providerTakesCraftingStepsForTheMachine() {
        Game.run("setblock 6002 64 90 modularmachinery:blockmeiteminputbus");
        formProviderMachine(6000, 64, 90);
        // two patterns shift-clicked from the hotbar (panel at 352,172) into the pattern slots
        at(6001, 64, 90, pattern(item("minecraft:coal", 2), item("minecraft:diamond", 1)), "use 6001 64 90", "key 340 down", "click 368 352",
                pattern(item("minecraft:iron_ingot", 3), item("minecraft:gold_ingot", 1)), "click 368 352",
                pattern(new GenericStack(AEFluidKey.of(new FluidStack(Fluids.f_76193_, 1000)), 1000), item("minecraft:ice", 1)), "click 368 352",
                "key 340 up", "close");
        String out = Game.run("give minecraft:air 1", "use 6001 64 90 sneak", "screen", "close");
        assertTrue(out.contains("PatternProviderScreen") && out.contains("[1 processing_pattern]"), "sneaking opens AE2's own menu: " + out);

        assertTrue(craft(6001, 64, 90, 0) && craft(6001, 64, 90, 1) && craft(6001, 64, 90, 2));
        out = Game.run("use 6001 64 90", "tick", "screen", "inspect 6001 64 90");
        assertTrue(out.contains("draws 532,199: [3 iron_ingot]"), "the cache: " + out);
        assertTrue(out.contains("fluids:[{id:\"minecraft:water\",\"#t\":\"ae2:f\",\"#\":1000L}]}"), "the fluid cache: " + out);
        out = Game.run("tick 8", "inspect 5999 64 90");
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the machine used the delivered coal: " + out);
        out = Game.run("click 575 187", "tick 2", "screen", "inspect 6001 64 90");
        assertTrue(!out.contains("iron_ingot]") && out.contains("cache:{items:[],fluids:[]}"), "returned to the network: " + out);
        out = Game.run("click 593 187", "tick 2", "screen", "close", "inspect 6001 64 90");
        assertTrue(out.contains("Current: Isolated input") && out.contains("workMode:1b"), out);
        // the ME input bus beside the provider draws the returned ingots from the network
        at(6002, 64, 90, "give minecraft:iron_ingot 1", "use 6002 64 90", "click 408 357", "click 408 211", "click 408 357", "close", "tick 20");
        assertTrue(Game.run("inspect 6002 64 90").contains("inventory:{Items:[{Slot:0,id:\"minecraft:iron_ingot\""));
    }

    /** K6: a mirror linked by memory card lends the provider's cache to a second machine; in isolation mode each pattern's deliveries are a group of their own and a run uses one group. */
    @Test
    void mirrorLendsIsolatedGroupsToAnotherMachine() {
        String[] parts = {"1 0 0 modularmachinery:blockmepatternmirrorimage", "-1 0 0 modularmachinery:blockoutputbus", "0 1 0 minecraft:bricks"};
        TklRig.machine("mirror", parts);
        Game.recipe("tkl_mirror", "tkl_mirror", 5, "", Game.item("input", "minecraft:coal", 3), Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload", "setblock 6004 64 110 modularmachinery:blockmepatternprovider");
        TklRig.form("mirror", 6000, 64, 110, parts);
        assertTrue(at(6001, 64, 110, "use 6001 64 110").contains("[server] This mirror is not bound to a pattern provider"));
        // link: sneak-use the card on the provider, then use it on the mirror
        String out = at(6004, 64, 110, "give ae2:memory_card 1", "use 6004 64 110 sneak");
        assertTrue(out.contains("[server] Pattern provider position saved to the memory card"), out);
        out = at(6001, 64, 110, "use 6001 64 110", "give minecraft:air 1", "use 6001 64 110");
        assertTrue(out.contains("[server] Mirror bound to the pattern provider from the memory card")
                && out.contains("[server] Bound to the pattern provider at 6004, 64, 110"), out);

        at(6004, 64, 110, pattern(item("minecraft:coal", 2), item("minecraft:diamond", 1)), "use 6004 64 110", "key 340 down", "click 368 352",
                pattern(item("minecraft:coal", 2), item("minecraft:emerald", 1)), "click 368 352", "key 340 up", "click 593 187", "close", "tick");
        // isolation: 2 + 2 coal in two groups do not make the 3 a run needs
        assertTrue(craft(6004, 64, 110, 0) && craft(6004, 64, 110, 1));
        assertFalse(Game.run("tick 20", "inspect 5999 64 110").contains("minecraft:diamond"));
        assertTrue(craft(6004, 64, 110, 0));
        out = Game.run("tick 20", "inspect 5999 64 110", "inspect 6004 64 110");
        assertTrue(out.contains("id:\"minecraft:diamond\""), "4 coal in the first group: " + out);
    }

    /** K5 rules: in blocking mode no step is taken until the cache is used up; a pattern the provider does not hold, and a mode change from a closed screen, are refused. */
    @Test
    void blockingModeAndStrangersAreRefused() {
        formProviderMachine(6000, 64, 170);
        // work mode: default, isolated, blocking
        at(6001, 64, 170, pattern(item("minecraft:iron_ingot", 3), item("minecraft:gold_ingot", 1)), "use 6001 64 170", "key 340 down", "click 368 352",
                pattern(item("minecraft:coal", 2), item("minecraft:diamond", 1)), "click 368 352", "key 340 up", "click 593 187", "tick", "click 593 187", "tick");
        assertTrue(craft(6001, 64, 170, 0), "the ingots wait in the cache");
        assertFalse(craft(6001, 64, 170, 1), "blocked until the cache is empty");
        assertTrue(Game.run("click 575 187", "tick").contains("click 575,187 used") && craft(6001, 64, 170, 1));
        assertTrue(Game.run("tick 8", "inspect 5999 64 170").contains("id:\"minecraft:diamond\""));

        IPatternDetails stranger = PatternDetailsHelper.decodePattern(PatternDetailsHelper.encodeProcessingPattern(
                new GenericStack[]{item("minecraft:coal", 1)}, new GenericStack[]{item("minecraft:emerald", 1)}), null);
        KeyCounter coal = new KeyCounter();
        coal.add(item("minecraft:coal", 1).what(), 1);
        assertFalse(((TileMEPatternProvider) Game.blockEntity(6001, 64, 170)).getLogic().pushPattern(stranger, new KeyCounter[]{coal}));
        Game.run("close");
        TklRig.client(() -> ModularmachineryNetwork.PktMEPatternProviderAction.sendWorkMode(new BlockPos(6001, 64, 170), 0));
        assertTrue(Game.run("tick", "inspect 6001 64 170").contains("workMode:2b"), "a closed screen changes no mode");
    }
}
