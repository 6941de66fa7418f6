package garsavel.modularmachinery.jobs;

import static garsavel.modularmachinery.jobs.SneakFormedRig.at;
import static garsavel.modularmachinery.jobs.SneakFormedRig.network;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import vazkii.botania.api.BotaniaAPI;
import vazkii.botania.api.BotaniaForgeCapabilities;

/** Mana, life essence, demon will and aura providers, each between a machine that makes it and one that uses it. */
class IntegrationProvidersTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /** A spreader's burst fills the input provider; a recipe turns input mana into mana in the output provider (a pool); right-clicks tell the amounts. */
    @Test
    void manaProvidersFeedAndFillMachines() {
        String[] parts = {"-1 0 0 modularmagic:blockmanaproviderinput", "1 0 0 modularmagic:blockmanaprovideroutput", "0 1 0 minecraft:quartz_block"};
        SneakFormedRig.machine("mana", parts);
        Game.recipe("tkl_mana", "tkl_mana", 5, "", Game.requirement("mana", "input", "\"amount\":300"), Game.requirement("mana", "output", "\"amount\":500"));
        Game.run("/reload");
        SneakFormedRig.form("mana", 6200, 64, 10, parts);
        // Botania's spreader hands its burst to the receiver capability
        Game.blockEntity(6199, 64, 10).getCapability(BotaniaForgeCapabilities.MANA_RECEIVER, null).orElseThrow(IllegalStateException::new).receiveMana(1000);
        Game.run("tick 12");
        assertTrue(at(6199, 64, 10, "use 6199 64 10").contains("[server] Mana: 400 / 100000"), "two runs took 600");
        assertTrue(at(6201, 64, 10, "use 6201 64 10").contains("[server] Mana: 1000 / 100000"), "two runs made 1000");
        assertTrue(BotaniaAPI.instance().getManaNetworkInstance().getAllPoolsInWorld(Game.level()).contains(Game.blockEntity(6201, 64, 10)),
                "the output is a pool of Botania's network");
    }

    /** Orbs bound by use and put in the providers' slots; output LP goes into the owner's soul network, the input provider draws it for the consumer. */
    @Test
    void lifeEssenceGoesThroughTheSoulNetwork() {
        network("lp", 6200, 64, 30, "modularmagic:blocklifeessenceprovideroutput", "modularmagic:blocklifeessenceproviderinput",
                Game.requirement("lifeessence", "output", "\"amount\":500"), Game.requirement("lifeessence", "input", "\"amount\":300"));
        String out = at(6201, 64, 30, "use 6201 64 30", "screen", "close");
        assertTrue(out.contains("Not bound") && out.contains("Capacity: 0 LP"), out);
        for (int x = 6201; x <= 6202; x++) {
            // panel at 392,187: the bound orb shift-clicked from the hotbar into the orb slot
            at(x, 64, 30, "give bloodmagic:masterbloodorb 1", "useitem", "use " + x + " 64 30", "key 340 down", "click 408 337", "key 340 up", "close");
        }
        out = Game.run("tick 20", "use 6202 64 30", "screen", "close", "inspect 6204 64 30");
        assertTrue(out.contains("draws 400,207: Bound") && out.contains("Capacity: 100000 LP"), out);
        assertTrue(Game.number(out, "draws 444,221: (\\d+) LP") > 0, "the input provider drew LP: " + out);
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the consumer used LP: " + out);
    }

    /** The will output provider adds corrosive will to the chunk, the input provider takes it back; right-click reads the chunk. */
    @Test
    void demonWillGoesThroughTheChunk() {
        network("will", 6200, 64, 50, "modularmagic:blockwillprovideroutput", "modularmagic:blockwillproviderinput",
                Game.requirement("will", "output", "\"will-type\":\"corrosive\",\"amount\":10"), Game.requirement("will", "input", "\"will-type\":\"corrosive\",\"amount\":5"));
        String out = at(6201, 64, 50, "tick 20", "use 6201 64 50", "inspect 6204 64 50");
        assertTrue(Game.number(out, "\\[server\\] Corrosive will in this chunk: (\\d+)") > 0 && out.contains("[server] Raw will in this chunk: 0.0"), out);
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the consumer used will: " + out);
    }

    /** Aura made by one machine and drained by another changes the chunk's aura, which right-click reads. */
    @Test
    void auraGoesThroughTheChunk() {
        network("aura", 6200, 64, 70, "modularmagic:blockauraprovideroutput", "modularmagic:blockauraproviderinput",
                Game.requirement("aura", "output", "\"aura-type\":\"naturesaura:overworld\",\"amount\":1000"),
                Game.requirement("aura", "input", "\"aura-type\":\"naturesaura:overworld\",\"amount\":3000"));
        long before = Game.number(at(6201, 64, 70, "use 6201 64 70"), "\\[server\\] Aura \\(naturesaura:overworld\\): (\\d+)");
        String out = Game.run("tick 20", "use 6201 64 70", "inspect 6204 64 70");
        assertTrue(Game.number(out, "\\[server\\] Aura \\(naturesaura:overworld\\): (\\d+)") < before, out);
        assertTrue(out.contains("id:\"minecraft:diamond\""), "the consumer used aura: " + out);
    }

    /** Provider rules: recipes stop at the providers' limits: will output at max, aura input at min-aura, the full mana pool, LP without a bound orb. */
    @Test
    void providersHoldRecipesAtTheirLimits() {
        String[][] machines = {
                {"willmax", "modularmagic:blockwillprovideroutput", Game.requirement("will", "output", "\"will-type\":\"vengeful\",\"amount\":10,\"max\":35")},
                {"auramin", "modularmagic:blockauraproviderinput",
                        Game.requirement("aura", "input", "\"aura-type\":\"naturesaura:overworld\",\"amount\":100000,\"min-aura\":750000")},
                {"manafull", "modularmagic:blockmanaprovideroutput", Game.requirement("mana", "output", "\"amount\":40000")},
                {"lpin", "modularmagic:blocklifeessenceproviderinput", Game.requirement("lifeessence", "input", "\"amount\":10")}};
        for (int i = 0; i < machines.length; i++) {
            IntegrationAstralRainbowTest.machine(machines[i][0], 6200 + 20 * i, 64, 200, machines[i][1], machines[i][2]);
        }
        Game.run("tick 100");
        String out = at(6201, 64, 200, "use 6201 64 200");
        assertTrue(out.contains("[server] Vengeful will in this chunk: 30.0"), "a fourth 10 would pass 35: " + out);
        out = at(6221, 64, 200, "use 6221 64 200");
        assertTrue(out.contains("[server] Aura (naturesaura:overworld): 800000"), "a third draw would go below 750000: " + out);
        out = at(6241, 64, 200, "use 6241 64 200");
        assertTrue(out.contains("[server] Mana: 80000 / 100000"), "a third 40000 would not fit: " + out);
        out = Game.run("inspect 6259 64 200");
        assertTrue(IntegrationAstralRainbowTest.diamonds(out) == 0, "no orb, no LP: " + out);
    }

    /** L rules: requirement files of the integrations with bad values are refused with their reason, beside a good one that loads. */
    @Test
    void badIntegrationRequirementsAreRefusedWithTheirReason() {
        SneakFormedRig.machine("bad", "1 0 0 modularmachinery:blockinputbus");
        String[][] bad = {
                {Game.requirement("mana", "input", "\"amount\":\"lots\""), "mana requires an integer amount"},
                {Game.requirement("lifeessence", "input", "\"amount\":-3"), "lifeessence amount must be non-negative"},
                {Game.requirement("will", "input", "\"will-type\":\"default\",\"amount\":5"), "Invalid demon will type: default"},
                {Game.requirement("will", "input", "\"will-type\":\"raw\",\"amount\":5,\"perTick\":true"), "perTick is unsupported"},
                {Game.requirement("aura", "input", "\"aura-type\":\"naturesaura:nowhere\",\"amount\":5"), "Unknown aura-type"},
                {Game.requirement("starlight", "input", "\"amount\":-1"), "Invalid starlight amount"},
                {Game.requirement("constellation", "input", "\"constellation\":\"astralsorcery:nope\""), "Unknown constellation: astralsorcery:nope"},
                {Game.requirement("rainbow", "output", "\"x\":0"), "rainbow is an input condition"},
                {Game.requirement("gas", "input", "\"gas\":\"mekanism:unobtainium\",\"amount\":5"), "Unknown Mekanism gas: mekanism:unobtainium"},
                {Game.requirement("gas_pertick", "input", "\"gas\":\"mekanism:hydrogen\",\"amount\":5,\"chance\":0.5"), "does not support chance"}};
        for (int i = 0; i < bad.length; i++) {
            Game.recipe("tkl_bad", "tkl_bad_" + i, 5, "", bad[i][0]);
        }
        Game.recipe("tkl_bad", "tkl_bad_good", 5, "", Game.requirement("will", "input", "\"will-type\":\"steadfast\",\"amount\":5"));
        String log = Game.runLogged("/reload");
        for (int i = 0; i < bad.length; i++) {
            assertTrue(Pattern.compile("tkl_bad_" + i + "\\.json: [^\\n]*" + Pattern.quote(bad[i][1])).matcher(log).find(), bad[i][1] + " in " + log);
            Game.remove("recipes", "tkl_bad_" + i);
        }
        assertTrue(log.contains("tkl_bad — 1 recipe(s)"), log);
    }
}
