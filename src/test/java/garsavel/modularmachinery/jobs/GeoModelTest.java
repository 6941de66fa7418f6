/*
 * Each test defines a machine through BusMachineSteps, writes a script that registers GeckoLib
 * models and animation handlers for it, reloads, and builds the controller. It then renders one
 * client frame through frame(). That frame records each render type the controller's renderer asks
 * for and the current animation of its controller named mmce_machine. model() builds each
 * registration line from a name alone. The second test also reads the reload log and unforms the
 * machine to compare frames before and after.
 */
package garsavel.modularmachinery.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import garsavel.modularmachinery.Game;
import garsavel.modularmachinery.common.tiles.TileController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** GeckoLib models a script binds to a machine, as the client renders a formed controller (x 5400..5499). */
class GeoModelTest {

    @AfterEach
    void home() {
        Game.home();
    }

    /**
     * One frame of the client's controller at X Y Z through the block-entity renderer the mod registered: the render
     * types it asked buffers for, then the animation its controller plays. (Rendering has no console surface.)
     */
    private static String frame(int x, int y, int z) {
        StringBuilder drawn = new StringBuilder();
        // Running as the logical client makes the level and renderer lookups use the client's copy
        // of the world.
        EffectiveSide.runAs(LogicalSide.CLIENT, () -> {
            TileController controller = (TileController) Minecraft.m_91087_().f_91073_.m_7702_(new BlockPos(x, y, z));
            BlockEntityRenderer<TileController> renderer = Minecraft.m_91087_().m_167982_().m_112265_(controller);
            // The buffer source records each requested render type and returns null in place of a
            // vertex consumer, so the frame yields the list of types rather than drawn geometry.
            renderer.m_6922_(controller, 0F, new PoseStack(), type -> {
                drawn.append(type).append('\n');
                return null;
            }, 0, 0);
            // The animation is read after rendering, from the cache's manager for this controller
            // and its controller named mmce_machine; null means none is playing.
            drawn.append("animation ").append(controller.getAnimatableInstanceCache().getManagerForId(controller.m_58899_().m_121878_())
                    .getAnimationControllers().get("mmce_machine").getCurrentRawAnimation());
        });
        return drawn.toString();
    }

    /** A script's line that registers model NAME. */
    private static String model(String name) {
        // For example, model("x") registers x with geo/x.geo.json, textures/x.png and
        // animations/x.animation.json.
        return "GeoMachineModel.registerGeoMachineModel(\"" + name + "\", \"geo/" + name + ".geo.json\", \"textures/" + name + ".png\", \"animations/"
                + name + ".animation.json\");\n";
    }

    @Test
    void aFormedControllerRendersItsScriptModelAndAnimation() {
        BusMachineSteps.machine("tij_geo");
        Game.script("tij_geo", "import mods.modularmachinery.GeoMachineModel;\nimport mods.modularmachinery.MMEvents;\n" + model("tij_geo")
                + "MMEvents.onControllerModelAnimation(\"tij_geo\", (e) => { e.setAnimation(\"tij.spin\", true); });\n");
        Game.run("/reload");

        BusMachineSteps.build(5400, 65, 0, "blockcontroller", "tij_geo");
        String frame = frame(5400, 65, 0);

        // One translucent entity render type uses the texture path that model() derived, and the
        // stage shows the script's looping tij.spin.
        assertEquals("entity_translucent[modularmachinery:textures/tij_geo.png]\nanimation [Stage[animationName=tij.spin, loop=true]]", frame);
    }

    @Test
    void scriptsSwapModelsAFailingAnimationStopsAndAnUnformedControllerDrawsNothing() {
        BusMachineSteps.machine("tij_geo2");
        Game.script("tij_geo2", "import mods.modularmachinery.GeoMachineModel;\nimport mods.modularmachinery.MMEvents;\n" + model("tij_geo2") + model("tij_geo_alt") + """
                MMEvents.onControllerModelGet("tij_geo2", (e) => { e.setModelName("tij_geo_alt"); });
                MMEvents.onControllerModelAnimation("tij_geo2", (e) => { e.setAnimation("tij.idle", true); });
                MMEvents.onControllerModelAnimation("tij_geo2", (e) => { e.noSuchMethod(); });
                MMEvents.onControllerModelAnimation("tij_no_model", (e) => {});
                """);
        // The reload log is captured so the error from the handler for an unregistered model can
        // be checked.
        String log = Game.runLogged("/reload");

        BusMachineSteps.build(5410, 65, 0, "blockcontroller", "tij_geo2");
        String formed = frame(5410, 65, 0);
        // Breaking the block one above the controller and sneak-using makes the next formation try
        // fail, which leaves the controller unformed.
        Game.run("break 5410 66 0", "use 5410 65 0 sneak");
        String unformed = frame(5410, 65, 0);

        assertTrue(log.contains("tij_geo2.zs:8: no GeckoLib model registered for machine: tij_no_model"), log);
        // The model-get handler swaps in the tij_geo_alt texture, and the animation is null even
        // though an earlier handler set tij.idle, because a later handler fails.
        assertEquals("entity_translucent[modularmachinery:textures/tij_geo_alt.png]\nanimation null", formed);
        // An unformed controller asks for no render types, so only the animation line remains.
        assertEquals("animation null", unformed);
    }
}
