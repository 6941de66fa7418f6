package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.SneakFormedRig.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import mekanism.api.Action;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.gas.IGasHandler;
import mekanism.common.capabilities.Capabilities;
import mekanism.common.registries.MekanismGases;

import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;

/** Fluid hatches as Mekanism gas tanks, and energy hatches on a Flux Networks network. */
class IntegrationGasFluxTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /** A Mekanism pipe fills the input hatch with hydrogen; recipes take gas at once and per tick and put oxygen into the output hatch; JEI shows the gas slots. */
    @Test
    void fluidHatchesHoldGasForRecipes() {
        String[] parts = {"-1 0 0 modularmachinery:blockfluidinputhatch", "1 0 0 modularmachinery:blockfluidoutputhatch", "0 1 0 minecraft:bricks"};
        SneakFormedRig.machine("gas", parts);
        Game.recipe("tkl_gas", "tkl_gas", 10, "", Game.requirement("gas", "input", "\"gas\":\"mekanism:hydrogen\",\"amount\":500"),
                Game.requirement("gas_pertick", "input", "\"gas\":\"mekanism:hydrogen\",\"amount\":10"), Game.requirement("gas", "output", "\"gas\":\"mekanism:oxygen\",\"amount\":250"));
        Game.run("/reload");
        SneakFormedRig.form("gas", 6300, 64, 10, parts);
        IGasHandler pipe = Game.blockEntity(6299, 64, 10).getCapability(Capabilities.GAS_HANDLER, null).orElseThrow(IllegalStateException::new);
        assertTrue(pipe.insertChemical(0, new GasStack(MekanismGases.HYDROGEN, 1000), Action.EXECUTE).isEmpty());
        // one run: 500 at the start and 10 a tick for 10 ticks; the 400 left are too few for another
        String out = Game.run("tick 25", "use 6299 64 10", "screen", "close", "use 6301 64 10", "screen", "close");
        assertTrue(out.contains("draws 446,231: 400 / 1000 mB gas") && out.contains("draws 446,231: 250 / 1000 mB gas"), out);
        GasStack drawn = Game.blockEntity(6301, 64, 10).getCapability(Capabilities.GAS_HANDLER, null).orElseThrow(IllegalStateException::new)
                .extractChemical(0, 1000, Action.EXECUTE);
        assertTrue(drawn.getType() == MekanismGases.OXYGEN && drawn.getAmount() == 250, "a pipe draws the oxygen: " + drawn);
        assertTrue(Game.run("jei").contains("INPUT[500 mekanism:hydrogen] INPUT[10 mekanism:hydrogen] OUTPUT[250 mekanism:oxygen]"));
    }

    /** A plug beside the making machine's energy output hatch and a point beside the using machine's input hatch, on one network, carry its energy. */
    @Test
    void energyHatchesJoinAFluxNetwork() {
        String[] source = {"1 0 0 modularmachinery:blockenergyoutputhatch", "0 1 0 minecraft:bricks"};
        String[] user = {"-1 0 0 modularmachinery:blockenergyinputhatch", "1 0 0 modularmachinery:blockoutputbus", "0 1 0 minecraft:quartz_block"};
        SneakFormedRig.machine("flux_src", source);
        SneakFormedRig.machine("flux_use", user);
        Game.recipe("tkl_flux_src", "tkl_flux_src", 2, "", Game.requirement("energy", "output", "\"energyPerTick\":200"));
        Game.recipe("tkl_flux_use", "tkl_flux_use", 5, "", Game.requirement("energy", "input", "\"energyPerTick\":50"), Game.item("output", "minecraft:diamond", 1));
        Game.run("/reload", "setblock 6302 64 30 fluxnetworks:flux_plug", "setblock 6308 64 30 fluxnetworks:flux_point");
        SneakFormedRig.form("flux_src", 6300, 64, 30, source);
        SneakFormedRig.form("flux_use", 6310, 64, 30, user);
        assertTrue(Game.number(Game.run("tick 20", "inspect 6301 64 30"), "energy:(\\d+)") > 0, "the source fills its own hatch first");
        // what Flux Networks asks of a neighbour: the input hatch only takes, the output hatch only gives
        IFNEnergyStorage in = Game.blockEntity(6309, 64, 30).getCapability(FluxCapabilities.FN_ENERGY_STORAGE, null).orElseThrow(IllegalStateException::new);
        IFNEnergyStorage made = Game.blockEntity(6301, 64, 30).getCapability(FluxCapabilities.FN_ENERGY_STORAGE, null).orElseThrow(IllegalStateException::new);
        assertTrue(in.canReceive() && !in.canExtract() && made.canExtract() && !made.canReceive());
        // a right click connects the plug, then the point, to the player's network (made for them at the first)
        at(6302, 64, 30, "use 6302 64 30");
        at(6308, 64, 30, "use 6308 64 30");
        String out = Game.run("tick 20", "inspect 6311 64 30", "use 6309 64 30", "screen", "close");
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the user ran on network energy: " + out);
        assertTrue(Game.number(out, "draws 4\\d\\d,231: (\\d+) / 100000 FE") > 0, out);
    }

    /** Gas hatch rules: a hatch holds one gas or a fluid, never both, and no more than its capacity. */
    @Test
    void aHatchHoldsOneGasOrAFluid() {
        Game.run("setblock 6299 64 130 modularmachinery:blockfluidinputhatch", "tick");
        IGasHandler gas = Game.blockEntity(6299, 64, 130).getCapability(Capabilities.GAS_HANDLER, null).orElseThrow(IllegalStateException::new);
        IFluidHandler fluid = Game.blockEntity(6299, 64, 130).getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow(IllegalStateException::new);
        FluidStack water = new FluidStack(Fluids.f_76193_, 500);
        assertTrue(gas.insertChemical(0, new GasStack(MekanismGases.HYDROGEN, 600), Action.EXECUTE).isEmpty());
        assertEquals(0, fluid.fill(water, IFluidHandler.FluidAction.EXECUTE), "no fluid while gas is held");
        assertEquals(100, gas.insertChemical(0, new GasStack(MekanismGases.OXYGEN, 100), Action.EXECUTE).getAmount(), "no second gas");
        assertEquals(200, gas.insertChemical(0, new GasStack(MekanismGases.HYDROGEN, 600), Action.EXECUTE).getAmount(), "1000 at most");
        String out = at(6299, 64, 130, "use 6299 64 130", "screen", "close");
        assertTrue(out.contains("1000 / 1000 mB gas"), out);
        // a hatch holding water takes no gas
        Game.run("setblock 6300 64 130 modularmachinery:blockfluidinputhatch", "tick");
        assertEquals(500, Game.blockEntity(6300, 64, 130).getCapability(ForgeCapabilities.FLUID_HANDLER, null).orElseThrow(IllegalStateException::new)
                .fill(water, IFluidHandler.FluidAction.EXECUTE));
        assertEquals(100, Game.blockEntity(6300, 64, 130).getCapability(Capabilities.GAS_HANDLER, null).orElseThrow(IllegalStateException::new)
                .insertChemical(0, new GasStack(MekanismGases.HYDROGEN, 100), Action.EXECUTE).getAmount());
    }
}
