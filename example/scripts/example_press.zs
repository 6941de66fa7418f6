#loader crafttweaker
// The example press's script: a second recipe, and what the controller shows and logs.
import mods.modularmachinery.RecipeBuilder;
import mods.modularmachinery.MMEvents;
import mods.modularmachinery.ControllerGUIRenderEvent;

// 4 iron ingots into 1 emerald in 40 ticks.
RecipeBuilder.newBuilder("example_press_emerald", "example_press", 40)
    .addItemInput(<item:minecraft:iron_ingot> * 4)
    .addItemOutput(<item:minecraft:emerald>)
    .build();

// One more line on the controller's screen while the press is formed.
MMEvents.onControllerGUIRender("example_press", (event as ControllerGUIRenderEvent) => {
    if (event.controller.isFormed()) {
        event.addExtraInfo("Feed 8 coal or 4 iron ingots");
    }
});

MMEvents.onStructureFormed("example_press", (event) => println("The example press formed"));
