/*
 * Lists the gas stores a tile exposes, each as GasTankAccess.
 */
package garsavel.modularmachinery.common.tiles.base;

import java.util.List;

public interface GasTankProvider {

    List<? extends GasTankAccess> gasTanks();
}
