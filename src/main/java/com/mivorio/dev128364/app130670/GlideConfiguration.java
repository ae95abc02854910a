package com.mivorio.dev128364.app130670;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

// Lets Glide use improved image quality settings
public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decodes with four bytes per pixel, keeping full colour and alpha.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

}
