package net.ixlerel.dev28822.app708857;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override public final void a(GlideBuilder builder) {
        // Decoded images keep full 32-bit colour with alpha instead of a smaller format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
