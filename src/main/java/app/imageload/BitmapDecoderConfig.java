/*
 * Bundles a Glide bitmap pool, memory cache and decode format with a main-looper Handler, all
 * fixed at construction in final fields.
 */
package app.imageload;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.cache.MemoryCache;

public final class BitmapDecoderConfig {

	private final MemoryCache arrayPool;
	private final BitmapPool bitmapPool;
	private final DecodeFormat decodeFormat;
	private final Handler mainHandler;

	public BitmapDecoderConfig(BitmapPool bitmapPool, MemoryCache arrayPool, DecodeFormat decodeFormat) {
		// Bound to the main looper whatever thread constructs this object.
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.bitmapPool = bitmapPool;
		this.arrayPool = arrayPool;
		this.decodeFormat = decodeFormat;
	}

}
