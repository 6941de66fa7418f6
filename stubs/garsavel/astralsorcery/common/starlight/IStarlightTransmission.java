// Stand-in for Astral Sorcery's starlight relay (lens, prism) marker (garsavel.astralsorcery.common.starlight.IStarlightTransmission).
package garsavel.astralsorcery.common.starlight;

public interface IStarlightTransmission {
}
