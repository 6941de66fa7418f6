// Stand-in for AE2's API (appeng.api.networking.security.IActionSource): who performs a storage action.
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource ofMachine(IActionHost machine) {
        return new IActionSource() {
            @Override public Optional<Player> player() { return Optional.empty(); }
            @Override public Optional<IActionHost> machine() { return Optional.of(machine); }
        };
    }
}
