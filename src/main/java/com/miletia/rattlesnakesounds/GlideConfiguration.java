package com.miletia.rattlesnakesounds;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(f_2 builder) {
		// PREFER_ARGB_8888 asks Glide for full 32-bit colour instead of the smaller RGB_565
		// format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
