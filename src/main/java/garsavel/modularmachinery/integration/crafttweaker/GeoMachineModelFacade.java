package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.geo.GeoMachineModelRegistry;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.GeoMachineModel")
public final class GeoMachineModelFacade {

    private GeoMachineModelFacade() {}

    @ZenCodeType.Method
    public static boolean registerGeoMachineModel(String machineName, String modelPath, String texturePath, String animationPath) {
        // Only the machine name is checked. The three paths go to the registry as given, the model
        // is named after the machine and bound to it, and the method returns true once that returns.
        if (machineName == null || machineName.isBlank()) {
            throw new IllegalArgumentException("modelName cannot be empty");
        }
        GeoMachineModelRegistry.registerModel(machineName, modelPath, texturePath, animationPath);
        GeoMachineModelRegistry.bindMachine(machineName, machineName);
        return true;
    }
}
