/*
 * Loads bitmaps on one background HandlerThread and keeps them in a byte-sized LRU cache keyed by
 * K. requestLoad either binds a cached bitmap at once or tags the ImageView with an
 * AsyncBitmapUtil, queues it and posts a load message. The worker drains the queue, caches each
 * result through addToCache, and posts each request to the main looper, where bindBitmap reads the
 * cache again. The thread and both handlers are created lazily on the first queued load.
 * requestQuit ends the thread and empties the cache and the queue. mLoadingRequested and
 * mRequestQuit are flags shared between the calling thread and the worker.
 */
package com.quarera.lalala.imgloader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.quarera.lalala.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BitmapCacheLoader<K, T> extends HandlerThread implements
		Handler.Callback {
	private static final String TAG = "BitmapCacheLoader";
	private static final int MESSAGE_LOAD_PHOTOS = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	private static final int MESSAGE_LOAD_END = 3;
	private static final int MESSAGE_REQUEST_QUIT = 4;

	/**
	 * A resource id used only as a View tag key, because View.setTag(int, Object) requires an
	 * application resource id as its key.
	 */
	private final static int KEY_TAG_IMAGEVIEW = R.string.app_name;

	private boolean mLoadingRequested = false;
	private boolean mRequestQuit = false;

	private Handler nuiHandler;
	private Handler uiHandler;

	/**
	 * Created on the first non-null addToCache, so every reader checks it for null. It is volatile
	 * so that an instance created on the worker is visible to the UI thread.
	 */
	private volatile LruCache<K, Bitmap> mBitmapCache;

	/**
	 * Work queue shared by the UI thread, which adds and removes, and the worker, which polls. It
	 * is a concurrent queue so both can use it without a lock.
	 */
	private final ConcurrentLinkedQueue<AsyncBitmapUtil> mPendingRequests = new ConcurrentLinkedQueue<BitmapCacheLoader<K, T>.AsyncBitmapUtil>();

	/**
	 * Cache budget in bytes, matching the byte count returned by sizeOf below.
	 */
	private int mCacheSize;

	public BitmapCacheLoader(int cacheSize) {
		super("BitmapCacheLoader", Process.THREAD_PRIORITY_BACKGROUND);
		this.mCacheSize = cacheSize;
	}

	/**
	 * Synchronized so that two threads cannot each create a cache. A null bitmap is ignored.
	 */
	public synchronized void addToCache(K key, Bitmap bitmap) {
		if (bitmap != null) {
			if (mBitmapCache == null) {
				mBitmapCache = new LruCache<K, Bitmap>(mCacheSize) {
					@Override
					protected int sizeOf(K key, Bitmap value) {
						// Counts bytes, so the cache's maxSize is a byte budget. For example, a
						// 100x100 ARGB_8888 bitmap has 400 row bytes and weighs 40,000.
						return value.getRowBytes() * value.getHeight();
					}
				};
			}
			mBitmapCache.put(key, bitmap);
		}
	}

	/**
	 * Drops one entry so that the next requestLoad for that key loads it again. Does nothing
	 * before any bitmap has been cached.
	 */
	public void markDirty(K key) {
		if (mBitmapCache != null) {
			mBitmapCache.remove(key);
		}
	}

	/**
	 * Requests already queued are kept when no cache has been created yet.
	 */
	public void clearCache() {
		if (mBitmapCache != null) {
			mBitmapCache.evictAll();
			mPendingRequests.clear();
		}
	}

	/**
	 * Called on the UI thread, since it touches the ImageView and binds cache hits directly. Any
	 * earlier request tagged on the same view is canceled and dequeued first, so a recycled view
	 * does not get that request's bitmap bound. A null view or key does nothing. On a cache miss
	 * with no operation, the view is left as it is.
	 */
	public void requestLoad(K key, ImageView imageView, T paramsForLoadBitmap,
			BitmapLoadOperation<T> bitmapLoadOperation) {
		if (imageView != null && key != null) {
			Object tag = imageView.getTag(KEY_TAG_IMAGEVIEW);
			if (tag != null) {
				if (tag instanceof BitmapCacheLoader.AsyncBitmapUtil) {
					AsyncBitmapUtil bitmapUtil = (AsyncBitmapUtil) tag;
					bitmapUtil.cancel();
					mPendingRequests.remove(bitmapUtil);
				}
			}
			Bitmap bitmap = mBitmapCache == null ? null : mBitmapCache.get(key);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// Clearing the tag records that no request is pending for this view.
				imageView.setTag(KEY_TAG_IMAGEVIEW, null);
			} else if (bitmapLoadOperation != null) {
				// The placeholder stays until the worker's result is bound.
				bitmapLoadOperation.bindDefault(imageView);
				AsyncBitmapUtil bitmapUtil = new AsyncBitmapUtil(key,
						imageView, paramsForLoadBitmap, bitmapLoadOperation);
				imageView.setTag(KEY_TAG_IMAGEVIEW, bitmapUtil);
				mPendingRequests.add(bitmapUtil);
				requestLoading();
			}
		}
	}

	private void requestLoading() {
		// Only one MESSAGE_LOAD_PHOTOS is in flight at a time. Requests queued meanwhile are
		// picked up by the MESSAGE_LOAD_END check. After a quit the thread cannot start again, so
		// nothing more is loaded.
		if (!mLoadingRequested && !mRequestQuit) {
			mLoadingRequested = true;
			ensureNUIHandler();
			nuiHandler.sendEmptyMessage(MESSAGE_LOAD_PHOTOS);
		}
	}

	/**
	 * The first call starts the thread. getLooper blocks until the looper exists, so nuiHandler
	 * can be built right after start. uiHandler uses the same callback, so handleMessage serves
	 * both threads.
	 */
	private void ensureNUIHandler() {
		if (nuiHandler == null) {
			start();
			mRequestQuit = false;
			nuiHandler = new Handler(getLooper(), this);
			uiHandler = (new Handler(Looper.getMainLooper(), this));
		}
	}

	/**
	 * The quit goes through the worker's queue, so it runs after messages already posted. Before
	 * any load has started it does nothing.
	 */
	public void requestQuit() {
		if (nuiHandler != null) {
			mRequestQuit = true;
			nuiHandler.sendEmptyMessage(MESSAGE_REQUEST_QUIT);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		switch (msg.what) {
		// Runs on the worker. The flag is cleared before LOAD_END is posted, so that check can
		// start another round for requests that arrived during the drain.
		case MESSAGE_LOAD_PHOTOS: {
			loadPhotosInBackground();
			mLoadingRequested = false;
			nuiHandler.sendEmptyMessage(MESSAGE_LOAD_END);
			break;
		}
		// Runs on the main thread, delivered through uiHandler.
		case MESSAGE_PHOTOS_LOADED: {
			if (!mRequestQuit) {
				Object obj = msg.obj;
				if (obj instanceof BitmapCacheLoader.AsyncBitmapUtil) {
					AsyncBitmapUtil bitmapUtil = (AsyncBitmapUtil) obj;
					bitmapUtil.bindBitmap();
				}
			}
			break;
		}
		case MESSAGE_LOAD_END: {
			if (!mPendingRequests.isEmpty() && !mRequestQuit) {
				requestLoading();
			}
			break;
		}
		// Runs on the worker. The cache and queue are emptied, and any pending LOAD_END is removed
		// so that no further round is scheduled.
		case MESSAGE_REQUEST_QUIT: {
			quit();
			if (mBitmapCache != null) {
				mBitmapCache.evictAll();
			}
			mPendingRequests.clear();
			nuiHandler.removeMessages(MESSAGE_LOAD_END);
			nuiHandler = null;
			uiHandler = null;
			break;
		}
		default:
			ret = false;
			break;
		}
		return ret;
	}

	/**
	 * Drains the whole queue within one message, one load at a time, and stops early once a quit
	 * is requested. Every polled request is posted to the main thread even if it was canceled;
	 * bindBitmap skips canceled requests there.
	 */
	private void loadPhotosInBackground() {
		AsyncBitmapUtil bitmapUtil = mPendingRequests.poll();
		while (bitmapUtil != null && !mRequestQuit) {
			bitmapUtil.excuteInBackground();
			uiHandler.sendMessage(uiHandler.obtainMessage(MESSAGE_PHOTOS_LOADED,
					bitmapUtil));
			bitmapUtil = mPendingRequests.poll();
		}
	}

	/**
	 * One pending load. It holds the view only weakly, so a queued request does not keep a
	 * discarded view alive. Results pass through the cache rather than being stored in the
	 * request.
	 */
	class AsyncBitmapUtil {
		private K mKey;
		private T mParamsForLoadBitmap;
		private BitmapLoadOperation<T> bitmapLoadOperation;
		private final WeakReference<ImageView> imageViewReference;
		private boolean isCanceled = false;

		public AsyncBitmapUtil(K key, ImageView imageView,
				T paramsForLoadBitmap, BitmapLoadOperation<T> loadOperation) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			bitmapLoadOperation = loadOperation;
			mKey = key;
			mParamsForLoadBitmap = paramsForLoadBitmap;
		}

		public void cancel() {
			isCanceled = true;
		}

		/**
		 * Runs on the worker. A canceled request skips loading, and a null result leaves the cache
		 * unchanged.
		 */
		public void excuteInBackground() {
			if (bitmapLoadOperation != null && !isCanceled) {
				Bitmap bitmap = bitmapLoadOperation
						.loadBitmap(mParamsForLoadBitmap);
				if (bitmap != null) {
					addToCache(mKey, bitmap);
				}
			}
		}

		/**
		 * Runs on the main thread and reads the cache by key. The bitmap may be null if it was
		 * never loaded, was evicted or was marked dirty, and the operation's bindBitmap then
		 * receives null.
		 */
		public void bindBitmap() {
			if (!isCanceled) {
				ImageView imageView = imageViewReference == null ? null
						: imageViewReference.get();
				if (imageView != null) {
					Bitmap bitmap = mBitmapCache == null ? null : mBitmapCache
							.get(mKey);
					if (!isCanceled && bitmapLoadOperation != null) {
						bitmapLoadOperation.bindBitmap(bitmap, imageView);
					}
				}
			}
		}

	}

	public static interface BitmapLoadOperation<T> {
		/**
		 * bind the placeholder before loading, called in UI thread.
		 *
		 * @param view
		 */
		public void bindDefault(ImageView view);

		/**
		 * load the task, called in work thread.
		 *
		 * @param task
		 * @return return the bitmap loaded, or null if unable to load
		 */
		public Bitmap loadBitmap(T task);

		/**
		 * complete task, called in UI thread.
		 *
		 * @param bmp
		 * @param view
		 */
		public void bindBitmap(Bitmap bmp, ImageView view);

	}

}
