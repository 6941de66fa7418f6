/*
 * Exposes a script-side builder for a smart interface type. create checks the name and constructs
 * the underlying SmartInterfaceType. Each setter forwards one value to it and returns the same
 * builder for chaining, and value() hands the configured instance to code in this package.
 */
package garsavel.modularmachinery.integration.crafttweaker;

import com.blamejared.crafttweaker.api.annotation.ZenRegister;

import garsavel.modularmachinery.common.util.SmartInterfaceType;

import org.openzen.zencode.java.ZenCodeType;

@ZenRegister
@ZenCodeType.Name("mods.modularmachinery.SmartInterfaceType")
public final class SmartInterfaceTypeBuilder {
    /**
     * Created once in the constructor and changed in place by every setter. value() returns this
     * same instance, so later setter calls change what any holder of it sees.
     */
    private final SmartInterfaceType value;

    private SmartInterfaceTypeBuilder(String type, float defaultValue) {
        this.value = new SmartInterfaceType(type, defaultValue);
    }

    /**
     * The only entry point for scripts, since the constructor is private. A null or blank type
     * throws IllegalArgumentException before anything is created, while defaultValue is passed on
     * unchecked.
     */
    @ZenCodeType.Method
    public static SmartInterfaceTypeBuilder create(String type, float defaultValue) {
        if (type == null || type.isBlank()) {
            throw new IllegalArgumentException("smart interface type cannot be blank");
        }
        return new SmartInterfaceTypeBuilder(type, defaultValue);
    }

    @ZenCodeType.Method
    public SmartInterfaceTypeBuilder setHeaderInfo(String translationKey) {
        this.value.setHeaderInfo(translationKey);
        return this;
    }

    @ZenCodeType.Method
    public SmartInterfaceTypeBuilder setValueInfo(String translationKey) {
        this.value.setValueInfo(translationKey);
        return this;
    }

    @ZenCodeType.Method
    public SmartInterfaceTypeBuilder setFooterInfo(String translationKey) {
        this.value.setFooterInfo(translationKey);
        return this;
    }

    @ZenCodeType.Method
    public SmartInterfaceTypeBuilder setNotEqualMessage(String translationKey) {
        this.value.setNotEqualMessage(translationKey);
        return this;
    }

    /**
     * A negative argument count throws IllegalArgumentException and leaves the type unchanged;
     * zero is accepted.
     */
    @ZenCodeType.Method
    public SmartInterfaceTypeBuilder setJeiTooltip(String translationKey, int argsCount) {
        if (argsCount < 0) {
            throw new IllegalArgumentException("JEI tooltip argument count cannot be negative");
        }
        this.value.setJeiTooltip(translationKey, argsCount);
        return this;
    }

    @ZenCodeType.Method
    public SmartInterfaceTypeBuilder setPriority(int priority) {
        this.value.setPriority(priority);
        return this;
    }

    /**
     * Package-private, so scripts cannot call it. It returns the live instance directly, not a
     * copy.
     */
    SmartInterfaceType value() {
        return this.value;
    }
}
