/*
 * Runs doInBackground on an executor and delivers its result on the main thread. executeOnExecutor
 * stores the parameters in worker and hands future to the executor. worker does the work and posts
 * the result to INTERNAL_HANDLER, which calls onPostExecute, or onCancelled if cancelled is set,
 * then marks the task FINISHED. Because status moves from PENDING to RUNNING to FINISHED, each
 * instance runs once.
 */
package com.belvoto.imageloader.core;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {

	private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
		private final AtomicInteger threadCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			// Threads are numbered from 1 in creation order, across every executor built with this
			// factory.
			return new Thread(r, "AsyncTask #" + threadCount.getAndIncrement());
		}
	};

	/**
	 * With room for 10 waiting tasks, the pool grows past its 5 core threads only once these slots
	 * are full.
	 */
	private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<Runnable>(10);

	public static final Executor FIXED_EXECUTOR = Executors.newFixedThreadPool(2, THREAD_FACTORY);

	/**
	 * Both choices run tasks one at a time; hasHoneycomb picks between them.
	 */
	public static final Executor SERIAL_EXECUTOR = ImageLoaderUtils.hasHoneycomb() ? new SerialExecutor()
			: Executors.newSingleThreadExecutor(THREAD_FACTORY);

	public static final Executor THREAD_POOL_EXECUTOR;

	public enum Status {
		PENDING, RUNNING, FINISHED,
	}

	/**
	 * Bound to the main looper, so results reach the main thread whichever thread loads this class.
	 */
	private static final InternalHandler INTERNAL_HANDLER = new InternalHandler();
	private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;
	private volatile Status status = Status.PENDING;

	// Runs queued tasks one after another on THREAD_POOL_EXECUTOR
	@TargetApi(11)
	private static class SerialExecutor implements Executor {
		/**
		 * Each wrapper runs its task and then schedules the next, so this executor hands out at
		 * most one task at a time.
		 */
		final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
		Runnable active;

		@Override
		public synchronized void execute(final Runnable r) {
			tasks.offer(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} finally {
						// This is in finally so that a task that throws still starts the next one.
						scheduleNext();
					}
				}
			});
			if (active == null) {
				scheduleNext();
			}
		}

		protected synchronized void scheduleNext() {
			if ((active = tasks.poll()) != null) {
				THREAD_POOL_EXECUTOR.execute(active);
			}
		}
	}

	private static class InternalHandler extends Handler {
		InternalHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			TaskResult result = (TaskResult) msg.obj;
			switch (msg.what) {
			case MESSAGE_POST_RESULT:
				if (result.task.cancelled.get()) {
					result.task.onCancelled(result.data[0]);
				} else {
					result.task.onPostExecute(result.data[0]);
				}
				// Set after the callback, so an onPostExecute that calls execute again still sees
				// RUNNING and throws.
				result.task.status = Status.FINISHED;
				break;
			case MESSAGE_FINISH:
				finish();
				break;
			}
		}
	}

	private static final int MESSAGE_POST_RESULT = 0x1;
	private static final int MESSAGE_FINISH = 0x2;
	final FutureTask<Result> future;
	final AtomicBoolean cancelled = new AtomicBoolean();
	private final AtomicBoolean taskInvoked = new AtomicBoolean();

	public final BackgroundTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(sDefaultExecutor, params);
	}

	protected static void finish() {

	}

	public abstract Result doInBackground(Params... args);

	protected void onCancelled(Result result) {

	}

	public void onPostExecute(Result result) {

	}

	private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
		@Override
		public Result call() {
			// Set first, so done knows this path has already posted the result.
			taskInvoked.set(true);
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			return postResult(doInBackground(mParams));
		}
	};

	// Hands the result to the main-thread handler
	private Result postResult(Result result) {
		Message message = INTERNAL_HANDLER.obtainMessage(MESSAGE_POST_RESULT, new TaskResult(this,
				result));
		message.sendToTarget();
		return result;
	}

	private static final class TaskResult<Data> {
		final BackgroundTask task;
		final Data[] data;

		TaskResult(BackgroundTask task, Data... d) {
			this.task = task;
			this.data = d;
		}
	}

	private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
		Params[] mParams;
	}

	public final BackgroundTask<Params, Progress, Result> executeOnExecutor(Executor exec,
			Params... params) {
		if (status != Status.PENDING) {
			switch (status) {
			case RUNNING:
				throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
			case FINISHED:
				throw new IllegalStateException("Cannot execute task:"
						+ " the task has already been executed " + "(a task can be executed only once)");
			default:
				break;
			}
		}
		status = Status.RUNNING;
		// params must be stored before the future reaches the executor, or call could read mParams
		// while it is still null.
		worker.mParams = params;
		exec.execute(future);
		return this;
	}

	static {
		// This must stay after POOL_QUEUE and THREAD_FACTORY because static initializers run top
		// to bottom. When 128 threads are busy and the queue is full, the oldest queued task is
		// dropped and never runs, so neither callback fires for it.
		THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, POOL_QUEUE,
				THREAD_FACTORY, new ThreadPoolExecutor.DiscardOldestPolicy());
	}

	public BackgroundTask() {
		// worker is an instance field initializer, so it already exists when this constructor body
		// runs.
		future = new FutureTask<Result>(worker) {
			@Override
			protected void done() {
				try {
					Result result = get();
					// If call ran, it has already posted; this branch covers a future that
					// finished without running it.
					if (!taskInvoked.get()) {
						postResult(result);
					}
				} catch (InterruptedException e) {
					android.util.Log.w("AsyncTask", e);
				} catch (ExecutionException e) {
					// doInBackground threw; its cause is rethrown on the executor thread that ran
					// the future.
					throw new RuntimeException("An error occured while executing " + "doInBackground()",
							e.getCause());
				} catch (CancellationException e) {
					// If the future was cancelled before call ran, a null result is posted so the
					// handler still gets a message.
					if (!taskInvoked.get()) {
						postResult(null);
					}
				}
			}
		};
	}
}
