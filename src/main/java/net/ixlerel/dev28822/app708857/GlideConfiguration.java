/*
 * Sets Glide to prefer decoding images as 32-bit ARGB_8888 bitmaps.
 */
package net.ixlerel.dev28822.app708857;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default component registrations.
     */
    @Override public final void registerComponents(Context context, Glide glide) { }
}
