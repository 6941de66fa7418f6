// Stand-in for Astral Sorcery's weak (major) constellation (garsavel.astralsorcery.common.constellation.IWeakConstellation):
// one that starlight sources can be attuned to.
package garsavel.astralsorcery.common.constellation;

public interface IWeakConstellation extends IConstellation {
}
