// Stand-in for AE2's API (appeng.api.storage.cells.ISaveProvider): told when a cell's contents changed.
package appeng.api.storage.cells;

public interface ISaveProvider {
    void saveChanges();
}
