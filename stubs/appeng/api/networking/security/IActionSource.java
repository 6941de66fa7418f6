// Stand-in for AE2's API (appeng.api.networking.security.IActionSource): who performs a storage action.
package appeng.api.networking.security;

/** The stand-in's storages treat every source alike, so a source carries nothing. */
public interface IActionSource {
    static IActionSource ofMachine(IActionHost machine) {
        return new IActionSource() {
        };
    }
}
