/*
 * Swaps render types for ghost variants when drawing projections. Each original type maps, by
 * identity, to one cached GhostType built from the source's settings. Its setup runs the source
 * setup, binds a target and then turns off depth test and depth writes and enables blending with
 * factors ONE_MINUS_DST_COLOR and DST_COLOR. wrap makes any buffer source hand out these ghost
 * types instead. restoreWorldState puts depth and blend back to their defaults after drawing.
 */
package garsavel.modularmachinery.client.preview;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

final class WorldProjectionRenderTypes {

    /**
     * Keyed by identity, so each distinct RenderType instance gets its own ghost; the cache only
     * shrinks through clear.
     */
    private final Map<RenderType, RenderType> types = new IdentityHashMap<>();
    /**
     * Called in both setup and teardown of every ghost type.
     */
    private final Runnable bindTarget;

    WorldProjectionRenderTypes() {
        // The default binding is taken from the running client.
        this(() -> Minecraft.m_91087_().m_91385_().m_83947_(false));
    }

    WorldProjectionRenderTypes(Runnable bindTarget) {
        this.bindTarget = bindTarget;
    }

    MultiBufferSource wrap(MultiBufferSource buffers) {
        // Every request through the returned source is redirected to the ghost of the requested
        // type, which is created on first use.
        return type -> buffers.m_6299_(type(type));
    }

    RenderType type(RenderType original) {
        return types.computeIfAbsent(original, source -> new GhostType(source, bindTarget));
    }

    void clear() {
        types.clear();
    }

    /**
     * Also used at the end of every ghost teardown, so later world drawing starts from depth on
     * and blend off.
     */
    static void restoreWorldState() {
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static final class GhostType extends RenderType {

        GhostType(RenderType source, Runnable bindTarget) {
            // The name is prefixed with the source's string form, so ghosts of different sources
            // get different names.
            super(
                    "modularmachinery_projection_" + source,
                    source.m_110508_(),
                    source.m_173186_(),
                    source.m_110507_(),
                    source.m_110405_(),
                    false,
                    () -> {
                        // The source setup runs first, so the depth and blend overrides after it
                        // replace whatever the source set.
                        source.m_110185_();
                        bindTarget.run();
                        RenderSystem.disableDepthTest();
                        RenderSystem.depthMask(false);
                        RenderSystem.enableBlend();
                        RenderSystem.blendFunc(
                                GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                                GlStateManager.DestFactor.DST_COLOR);
                    },
                    () -> {
                        // Nested finally blocks run source teardown, the rebind and
                        // restoreWorldState in order even if an earlier step throws.
                        try {
                            source.m_110188_();
                        } finally {
                            try {
                                bindTarget.run();
                            } finally {
                                restoreWorldState();
                            }
                        }
                    });
        }

        @Override
        public void m_276775_(BufferBuilder builder, VertexSorting sorting) {
            // Draws the buffered vertices between this type's own setup and teardown; it returns
            // at once when the builder check fails.
            if (!builder.m_85732_()) {
                return;
            }
            // Only QUADS mode is sorted with the supplied sorting before the buffer is ended.
            if (m_173186_() == VertexFormat.Mode.QUADS) {
                builder.m_277127_(sorting);
            }
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            // If setup throws before the upload, the rendered buffer gets its release call here;
            // teardown runs in every case.
            boolean submitted = false;
            try {
                m_110185_();
                submitted = true;
                BufferUploader.m_231202_(rendered);
            } finally {
                try {
                    if (!submitted) {
                        rendered.m_231200_();
                    }
                } finally {
                    m_110188_();
                }
            }
        }
    }
}
