/*
 * Tells Glide to prefer 32-bit ARGB_8888 bitmaps when it decodes images; registerComponents is
 * left empty, so no extra components are added.
 */
package com.mivorio.dev625086.app610955;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
  @Override public final void applyOptions(android.content.Context context, GlideBuilder builder) {
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }
  @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {}
}
