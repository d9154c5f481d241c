package app.imageload;

import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DecodeFormat;

import cache.BitmapCache;

import pool.ArrayCache;

public final class BitmapDecoderConfig {

	private final ArrayCache arrayPool;
	private final BitmapCache bitmapPool;
	private final DecodeFormat decodeFormat;
	private final Handler mainHandler;

	/**
	 * The handler is always bound to the main looper, whichever thread builds this config.
	 */
	public BitmapDecoderConfig(BitmapCache bitmapPool, ArrayCache arrayPool, DecodeFormat decodeFormat) {
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.bitmapPool = bitmapPool;
		this.arrayPool = arrayPool;
		this.decodeFormat = decodeFormat;
	}

}
