// Stand-in for Astral Sorcery's linking tool marker (garsavel.astralsorcery.common.auxiliary.link.IItemLinkingTool).
package garsavel.astralsorcery.common.auxiliary.link;

public interface IItemLinkingTool {
}
