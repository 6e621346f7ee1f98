package com.garrivex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background task with its result delivered on the UI thread, run on an executor the caller
 * picks. cancel(true) interrupts the worker; a cancelled task gets onCancelled instead of
 * onPostExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	};

	/**
	 * Two workers, for decoding files already on disk.
	 */
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

	/**
	 * Four workers, for tasks that wait for a download by the core before decoding; the pool size
	 * bounds how many such downloads are asked for at once.
	 */
	public static final Executor CUSTOM_THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(4, sThreadFactory);

	private static Handler sHandler;

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private final AtomicBoolean mFinishPosted = new AtomicBoolean();
	private final FutureTask<Result> mFuture;
	private volatile Params[] mParams;

	public AsyncTask() {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			public Result call() throws Exception {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return postFinish(doInBackground(mParams));
			}
		}) {
			@Override
			protected void done() {
				// A task cancelled before or while it ran still gets its onCancelled.
				if (isCancelled()) {
					postFinish(null);
				}
			}
		};
	}

	private static synchronized Handler getHandler() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		return sHandler;
	}

	private Result postFinish(final Result result) {
		if (mFinishPosted.compareAndSet(false, true)) {
			getHandler().post(new Runnable() {
				public void run() {
					if (isCancelled()) {
						onCancelled();
					} else {
						onPostExecute(result);
					}
				}
			});
		}
		return result;
	}

	protected abstract Result doInBackground(Params... params);

	/**
	 * Runs on the UI thread with the result of doInBackground, unless the task was cancelled.
	 */
	protected void onPostExecute(Result result) {
	}

	/**
	 * Runs on the UI thread instead of onPostExecute once the task is cancelled.
	 */
	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		mParams = params;
		exec.execute(mFuture);
		return this;
	}
}
