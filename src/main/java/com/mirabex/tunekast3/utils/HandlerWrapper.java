/*
 * Wraps an Android Handler so that posted work runs only while an owning ClosableEntity is still
 * open. Each post is wrapped in a runnable that checks getIsClosed() just before running, and
 * drops the work with a warning if the owner is closed. The owner is held through a WeakReference,
 * and an owner that has been collected counts as closed. Posting is delegated to an implementation
 * chosen at construction: the default inner class, or whatever TestingHelper.prepareTestData
 * returns, such as DebugHandlerImplementation, which also logs the posting stack trace. After
 * dispoce(), new posts are logged and dropped, and queued ones see the wrapper as closed.
 */
package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;

import roboguice.RoboGuice;

public class HandlerWrapper implements HandlerWithDelayInterface {
	static int last = 0;

	@Inject
	private TestingHelper testingHelper;
	private Handler handler;
	private WeakReference<ClosableEntity> entity;
	private HandlerWithDelayInterface implementation;

	/**
	 * Starts from the default implementation and lets the injected TestingHelper substitute
	 * another one. It must run only after member injection, since it dereferences testingHelper.
	 */
	protected HandlerWithDelayInterface getHandlerImplementation() {
		HandlerWithDelayInterface res = new DefaultHandlerImplementation();
		res = testingHelper.prepareTestData(503, res, this);
		return res;
	}

	@Inject
	public HandlerWrapper(Context context, final Handler handler, final Activity entity) {
		// Injection has to come first because getHandlerImplementation, called two lines below,
		// reads the injected testingHelper.
		RoboGuice.injectMembers(context.getApplicationContext(), this);
		this.handler = handler;
		implementation = getHandlerImplementation();

		// Only activities implementing ClosableEntity are accepted; any other activity, or null,
		// throws a RuntimeException.
		if (entity instanceof ClosableEntity) {
			this.entity = new WeakReference<ClosableEntity>((ClosableEntity) entity);
		} else {
			throw new RuntimeException("Activity " + entity + " is not ClosableEntity!");
		}
	}

	public HandlerWrapper(Context context, final Handler handler, final ClosableEntity entity) {
		RoboGuice.injectMembers(context.getApplicationContext(), this);
		this.handler = handler;
		implementation = getHandlerImplementation();

		// The parameter is already typed ClosableEntity, so this check rejects only null.
		if (entity instanceof ClosableEntity) {
			this.entity = new WeakReference<ClosableEntity>((ClosableEntity) entity);
		} else {
			throw new RuntimeException("Activity " + entity + " is not ClosableEntity!");
		}
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Returns closed in three cases: the wrapper was disposed (entity is null), the owner was
	 * garbage-collected, or the owner itself reports closed.
	 */
	public boolean getIsClosed() {
		if (entity == null) {
			return true;
		}
		ClosableEntity localEntity = entity.get();
		if (localEntity == null) {
			return true;
		}
		return localEntity.isClosed();
	}

	/**
	 * The param is stored on the runnable instance before it is queued, so the runnable reads it
	 * when it runs on the handler's thread.
	 */
	public <T> void postWithParam(RunnableWithParams<T> runnable, T param) {
		runnable.setParam(param);
		post(runnable);
	}

	@Override
	public void post(Runnable runnable) {
		implementation.post(runnable);
	}

	private class DefaultHandlerImplementation implements HandlerWithDelayInterface {

		@Override
		public void post(final Runnable runnable) {
			// A null handler (for example after dispoce) or a null runnable is only logged;
			// nothing is queued.
			if (handler == null || runnable == null) {
				LogFactory.get().w(HandlerWrapper.class, "post : no handler or runnable");
			} else {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The closed check happens at run time, not post time, so work queued
						// before the owner closed is skipped.
						if (runnable != null && !getIsClosed()) {
							runnable.run();
						} else {
							LogFactory.get().w(HandlerWrapper.class, "post : no runnable or was closed");
						}
					}
				});
			}
		}

		@Override
		public void postDelayed(final Runnable runnable, long delayed) {
			if (handler == null || runnable == null) {
				LogFactory.get().w(HandlerWrapper.class, "post : no handler or runnable");
			} else {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (runnable != null && !getIsClosed()) {
							runnable.run();
						} else {
							LogFactory.get().w(HandlerWrapper.class, "post : no runnable or was closed");
						}
					}
				}, delayed);
			}
		}
	}

	@Override
	public void postDelayed(Runnable runnable, long delayed) {
		implementation.postDelayed(runnable, delayed);
	}

	/**
	 * Applies the same closed-state gating as the default implementation, but logs a missing
	 * handler or runnable as an error with the caller's stack trace.
	 */
	public static class DebugHandlerImplementation implements HandlerWithDelayInterface {
		private HandlerWrapper handlerWrapper;

		public DebugHandlerImplementation(HandlerWrapper handlerWrapper) {
			this.handlerWrapper = handlerWrapper;
		}

		@Override
		public void post(final Runnable runnable) {
			if (handlerWrapper.getHandler() == null || runnable == null) {
				final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				LogFactory.get().e(HandlerWrapper.class,
						"post: No handler or runnable. Trace:" + traceToString(trace, 3));
			} else {
				handlerWrapper.getHandler().post(new TestRunnableWithSaveStack(handlerWrapper, runnable));
			}
		}

		/**
		 * Captures the stack at construction, which is post time, so a dropped runnable's log
		 * shows where it was posted from.
		 */
		public static class TestRunnableWithSaveStack implements Runnable {
			public Runnable calledRunnable;
			public StackTraceElement[] stackTrace;
			public HandlerWrapper handler;

			public TestRunnableWithSaveStack(HandlerWrapper handler, Runnable runnable) {
				calledRunnable = runnable;
				stackTrace = Thread.currentThread().getStackTrace();
				this.handler = handler;
			}

			@Override
			public void run() {
				if (calledRunnable == null || handler.getIsClosed()) {
					LogFactory.get().w(HandlerWrapper.class,
							"No runnable or was closed. Trace:" + traceToString(stackTrace, 4));
				} else {
					calledRunnable.run();
				}
			}
		}

		@Override
		public void postDelayed(Runnable runnable, long delayed) {
			if (handlerWrapper.getHandler() == null || runnable == null) {
				final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				LogFactory.get().e(HandlerWrapper.class,
						"postDelayed: No handler or runnable. Trace:" + traceToString(trace, 3));
			} else {
				handlerWrapper.getHandler().postDelayed(new TestRunnableWithSaveStack(handlerWrapper, runnable),
						delayed);
			}
		}
	}

	/**
	 * Formats frames from index ignore to the end, one "at Class.method(File:line)" per line. For
	 * example, 10 frames with ignore 4 print frames 4 to 9. A null or empty trace, or ignore
	 * greater than the length, logs an error and returns "<fail>". An ignore equal to the length
	 * returns an empty string.
	 */
	public static String traceToString(StackTraceElement[] trace, int ignore) {
		if (trace == null || trace.length == 0 || ignore > trace.length) {
			LogFactory.get().e(HandlerWrapper.class, "traceToString Fail");
		} else {
			StringBuilder builder = new StringBuilder();
			for (int i = ignore; i < trace.length; i++) {
				StackTraceElement stackTraceElement = trace[i];
				builder.append("\n\tat ");
				builder.append(stackTraceElement.getClassName());
				builder.append('.');
				builder.append(stackTraceElement.getMethodName());
				builder.append('(');
				builder.append(stackTraceElement.getFileName());
				builder.append(':');
				builder.append(stackTraceElement.getLineNumber());
				builder.append(')');
			}
			return builder.toString();
		}
		return "<fail>";
	}

	/**
	 * Clearing both fields makes later posts drop at the null-handler check and makes
	 * getIsClosed() return true for runnables still queued.
	 */
	public void dispoce() {
		handler = null;
		entity = null;
	}
}
