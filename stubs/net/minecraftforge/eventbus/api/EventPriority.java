// Stand-in for Forge's event bus (net.minecraftforge.eventbus.api.EventPriority): listeners of a higher priority are
// called first; within one priority, in the order they were added.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
