// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.RenderType): a named render type with its format,
// mode and setup/clear actions; ending a batch uploads it, which draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final VertexFormat FORMAT = new VertexFormat();
    private static final RenderType LINES = new RenderType("lines", FORMAT, VertexFormat.Mode.LINES, 256, false, false, () -> {}, () -> {});
    private static final RenderType DEBUG_FILLED_BOX = new RenderType("debug_filled_box", FORMAT, VertexFormat.Mode.TRIANGLES, 131072, false, true, () -> {}, () -> {});
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new ConcurrentHashMap<>();

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final Runnable setup, clear;

    /**
     * This stub drops sortOnUpload, so no type sorts its batch, while Minecraft's RenderType keeps
     * the flag.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setup, Runnable clear) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.setup = setup;
        this.clear = clear;
    }

    /** lines */
    public static RenderType m_110504_() { return LINES; }

    /** debugFilledBox */
    public static RenderType m_269313_() { return DEBUG_FILLED_BOX; }

    /** entityTranslucent(texture) */
    public static RenderType m_110458_(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> new RenderType("entity_translucent[" + t + "]", FORMAT,
                VertexFormat.Mode.QUADS, 256, true, true, () -> {}, () -> {}));
    }

    /** format */
    public VertexFormat m_110508_() { return format; }

    /** mode */
    public VertexFormat.Mode m_173186_() { return mode; }

    /** bufferSize */
    public int m_110507_() { return bufferSize; }

    /** affectsCrumbling */
    public boolean m_110405_() { return affectsCrumbling; }

    /** setupRenderState */
    public void m_110185_() { setup.run(); }

    /** clearRenderState */
    public void m_110188_() { clear.run(); }

    /** end: uploads the batch between setup and clear */
    public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
        if (!builder.m_85732_()) return;
        // This stub ignores the sorting argument, while Minecraft's end applies it to the batch
        // when the type sorts on upload.
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        m_110185_();
        BufferUploader.m_231202_(rendered);
        m_110188_();
    }

    @Override
    public String toString() { return name; }
}
