package me.belratro.async;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.app.ErrorReporter;

import org.json.JSONException;

public abstract class BackgroundTask<T> {
	/**
	 * With an unbounded queue, extra tasks wait for one of the 4 core threads instead of starting
	 * new ones.
	 */
	private static final Executor threadPool = new ThreadPoolExecutor(4, 8, 8, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	Executor executor = threadPool;

	public BackgroundTask() {}

	protected BackgroundTask<T>.Worker createTask() {
		return new Worker();
	}
	protected abstract T compute() throws IOException, JSONException;
	public void execute() {
		createTask().executeOnExecutor(executor);
	}
	/**
	 * The result is delivered only when compute threw nothing. Failures were already reported in
	 * handleError.
	 */
	protected void onComplete(T result, Exception exception) {
		if (exception == null) {
			onSuccess(result);
		}
	}
	protected void onSuccess(T result) {}
	public class Worker extends AsyncTask<Void, T, T> {
		protected Exception exception;
		@Override protected T doInBackground(Void... params) {
			return this.computeInBackground(params);
		}
		/**
		 * Only IOException and JSONException are caught here. Runtime exceptions escape unless
		 * SafeWorker wraps this call.
		 */
		protected T computeInBackground(Void... params) {
			try {
				// anonymous task classes have no simple name, so the last part of the full name is logged
				Class<? extends BackgroundTask> taskClass = BackgroundTask.this.getClass();
				String taskName = taskClass.getSimpleName();
				if (taskName.isEmpty()) {
					String[] nameParts = taskClass.getName().split("\\.");
					taskName = nameParts[nameParts.length - 1];
				}
				ErrorReporter.report("task   " + taskName);
				return compute();
			} catch (IOException | JSONException exception) {
				return handleError(exception);
			}
		}
		/**
		 * Keeps the exception so onPostExecute can pass it to onComplete, and yields null as the
		 * result.
		 */
		T handleError(Exception exception) {
			this.exception = exception;
			ErrorReporter.report(exception);
			return null;
		}
		@Override protected void onPostExecute(T result) {
			onComplete(result, exception);
		}
	}
	/**
	 * Runtime exceptions also become a reported error with a null result, so onComplete still
	 * runs.
	 */
	public class SafeWorker extends Worker {
		@Override protected T doInBackground(Void... params) {
			return this.computeInBackground(params);
		}
		@Override protected T computeInBackground(Void... params) {
			T value;
			try {
				value = super.computeInBackground(params);
			} catch (RuntimeException exception) {
				value = handleError(exception);
			}
			return value;
		}
	}
	protected void logDeleteFailure(File file) {
		ErrorReporter.report("unable_delete " + file.getName());
	}
}
