package com.mivorio.dev625086.app610955;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
  @Override public final void a(f_2 builder) {
    // Requests ARGB_8888 decoding, which keeps alpha and full color precision.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
