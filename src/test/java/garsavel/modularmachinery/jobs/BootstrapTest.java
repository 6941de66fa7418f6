package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garsavel.modularmachinery.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * What loading the mod registers (content, optional-mod content, the creative tab) and the dedicated
 * controllers of the machines present at start (the bundled defaults alloy_furnace and iron_centrifuge).
 */
class BootstrapTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /** Blocks of both namespaces and the optional mods' block entities exist; the tab lists every kind of item. */
    @Test
    void modContentIsRegisteredAndListedInTheCreativeTab() {
        String out = Game.run("setblock 1000 61 20 modularmagic:blockmanaproviderinput", "inspect 1000 61 20",
                "setblock 1002 61 20 modularmachinery:blockmeitemoutputbus", "inspect 1002 61 20");
        assertTrue(out.contains("mana:0,id:\"modularmagic:blockmanaproviderinput\""), out);
        assertTrue(out.contains("id:\"modularmachinery:blockmeitemoutputbus\""), out);

        CreativeModeTab tab = BuiltInRegistries.f_279662_.m_7745_(new ResourceLocation("modularmachinery", "main"));
        tab.m_269226_(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.m_246902_(), true));
        List<String> items = tab.m_261235_().stream()
                .map(s -> BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()) + (s.m_41783_() == null ? "" : s.m_41783_().toString())).toList();
        assertEquals("Modular Machinery", tab.m_40786_().getString());
        for (String expected : List.of("modularmachinery:itemmodularium", "modularmachinery:upgrade_speed", "modularmachinery:alloy_furnace_controller",
                "modularmagic:blockmanaproviderinput", "modularmachinery:blockmeitemoutputbus",
                "modularmachinery:itemblueprint{dynamicmachine:\"modularmachinery:alloy_furnace\"}",
                "modularmachinery:itemblueprint{dynamicmachine:\"modularmachinery:iron_centrifuge\"}",
                "modularmachinery:blockinputbus{BlockStateTag:{size:\"tiny\"}}", "modularmachinery:blockinputbus{BlockStateTag:{size:\"ludicrous\"}}")) {
            assertTrue(items.contains(expected), expected + " not in " + items);
        }
    }

    /** A dedicated controller is named and tinted after its machine, forms it, and the manifest and packs are written. */
    @Test
    void dedicatedControllerFormsItsMachineAndHasItsNamePackAndManifest() throws Exception {
        String out = Game.run("setblock 1011 61 2 modularmachinery:alloy_furnace_controller",
                "setblock 1010 61 2 modularmachinery:blockinputbus", "setblock 1012 61 2 modularmachinery:blockoutputbus",
                "setblock 1011 60 2 modularmachinery:blockcasing", "tick 40", "inspect 1011 61 2", "probe 1011 61 2");
        assertTrue(out.contains("formed:1b") && out.contains("machineName:\"alloy_furnace\""), out);
        assertTrue(out.contains("Structure formed"), out);

        Block block = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("modularmachinery", "alloy_furnace_controller"));
        assertEquals("Alloy Furnace Controller", block.m_49954_().getString());
        assertEquals(0xD4722B, Minecraft.m_91087_().m_91298_().m_92577_(block.m_49966_(), null, new BlockPos(1011, 61, 2), 1));

        String manifest = Files.readString(Game.CONFIG.resolve("controller-registry.json"));
        assertTrue(manifest.contains("\"registryname\": \"alloy_furnace\",\n    \"localizedname\": \"Alloy Furnace\",\n    \"color\": \"D4722B\""), manifest);
        String loot = Files.readString(Game.CONFIG.resolve("generated_controller_data/data/modularmachinery/loot_tables/blocks/alloy_furnace_controller.json"));
        assertTrue(loot.contains("modularmachinery:alloy_furnace_controller") && !loot.contains("modularmachinery:blockcontroller"), loot);
        assertTrue(block.m_49966_().m_204336_(BlockTags.f_144282_), "the server loaded the generated pickaxe tag");
        assertTrue(Files.exists(Game.CONFIG.resolve("generated_controller_assets/assets/modularmachinery/blockstates/iron_centrifuge_controller.json")));
    }

    /**
     * At a start of its own (the launcher in another JVM and folder): controllers come from the machine files and the
     * manifest, a factory one where a file asks for it, a bad name is skipped, and the manifest keeps every identity;
     * the common setup binds the upgrade items.
     */
    @Test
    void startRegistersControllersFromFilesAndManifest() throws Exception {
        Path work = Files.createTempDirectory("mm-tab-start");
        Path machinery = Files.createDirectories(work.resolve("config/modularmachinery/machinery"));
        Files.writeString(machinery.resolve("tab_fac.json"), "{\"localizedname\":\"Tab Fac\",\"color\":\"00ff00\",\"has-factory\":true,\"parts\":[]}");
        Files.writeString(machinery.resolve("tab_bad.json"), "{\"registryname\":\"Tab Bad!\",\"parts\":[]}");
        Files.writeString(machinery.resolve("../controller-registry.json"),
                "[{\"registryname\":\"tab_gone\",\"localizedname\":\"Tab Gone\",\"color\":\"ABCDEF\",\"has-factory\":false}]");
        String out = Game.launch(work, 5, List.of(), "setblock 0 61 0 modularmachinery:tab_fac_factory_controller",
                "setblock 1 61 0 modularmachinery:tab_gone_controller", "stop");
        assertTrue(out.contains("to Block{modularmachinery:tab_fac_factory_controller}") && out.contains("to Block{modularmachinery:tab_gone_controller}"), out);
        assertTrue(out.contains("Invalid machine registryname: Tab Bad!"), out);
        assertFalse(out.contains("upgrade items did not bind"), out);
        String manifest = Files.readString(machinery.resolve("../controller-registry.json"));
        assertTrue(manifest.contains("\"registryname\": \"tab_fac\",\n    \"localizedname\": \"Tab Fac\",\n    \"color\": \"00FF00\",\n    \"has-factory\": true"), manifest);
        assertTrue(manifest.contains("\"registryname\": \"tab_gone\""), manifest);
    }

    /**
     * A dedicated controller keeps its machine: another machine's structure and blueprint are refused, the blueprint
     * staying in the player's hand (the bind command's refusal is in CommandsTest).
     */
    @Test
    void dedicatedControllerRefusesOtherMachines() {
        Game.moveTo(1001.5, 61, 5.5);
        String out = Game.run("setblock 1001 61 2 modularmachinery:alloy_furnace_controller",
                "setblock 1001 62 2 modularmachinery:blockinputbus", "setblock 1001 60 2 modularmachinery:blockoutputbus",
                "setblock 1000 61 2 modularmachinery:blockcasing", "setblock 1002 61 2 modularmachinery:blockcasing",
                Game.blueprint("iron_centrifuge"), "use 1001 61 2", "inv", "tick 120", "inspect 1001 61 2");
        assertTrue(out.contains("\nslot 0: 1 itemblueprint"), out);
        assertTrue(out.contains("blueprint:{Items:[],Size:1},formed:0b,machineName:\"alloy_furnace\""), out);
        assertFalse(out.contains("formed=true"), out);
    }
}
