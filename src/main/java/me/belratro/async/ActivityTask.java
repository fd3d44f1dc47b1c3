package me.belratro.async;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Executor;

import me.belratro.account.AccountSlot;
import me.belratro.account.ManagedAccount;
import me.belratro.auth.AudioDownloadTask;
import me.belratro.callback.SimpleCallback;

public abstract class ActivityTask<T> extends NetworkTask<T> {
	/**
	 * Private preferences file "options", shared by all activity tasks.
	 */
	protected static final SharedPreferences preferences = appContext.getSharedPreferences("options", Activity.MODE_PRIVATE);
	/**
	 * Static, so shared by every task and replaced by each successful AccountsRequest.
	 */
	protected static List<ManagedAccount> accounts;
	protected static List<AccountSlot> accountApps;
	protected SimpleCallback uiHelper;
	protected Activity activity;
	private static final Executor serialExecutor = new SerialExecutor();
	protected ActivityTask<?> parent;

	@Override protected BackgroundTask.Worker createTask() {
		return createPreExecuteWorker();
	}

	protected void onError(Exception exception) {}

	public ActivityTask() {
		// By default, activity tasks run one at a time in submission order. useThreadPool opts out
		// of this.
		executor = serialExecutor;
	}

	protected void useThreadPool() {
		executor = AsyncTask.THREAD_POOL_EXECUTOR;
	}

	protected ActivityTask<T>.PreExecuteWorker createPreExecuteWorker() {
		return new PreExecuteWorker();
	}

	public void attachTo(ActivityTask<?> parent) {
		activity = parent.activity;
		// When this task is an instance of the parent's class, it takes the grandparent instead,
		// so repeats of the same step do not nest.
		this.parent = parent.getClass().isInstance(this)? parent.parent: parent;
		// Inherits uiHelper from the nearest ancestor that has one.
		while (uiHelper == null && parent != null) {
			uiHelper = parent.uiHelper;
			parent = parent.parent;
		}
		this.execute();
	}
	protected void showDialog() {
		if (uiHelper != null) {
			uiHelper.onTaskStarted();
		}
	}
	@Override protected void onComplete(T result, Exception exception) {
		// API requests continue the chain even when they fail; a successful update check waits for the user's choice
		boolean resumeParent = exception == null;
		if (this instanceof ApiRequest) {
			resumeParent = true;
		}
		if (this instanceof UpdateCheck && exception == null) {
			resumeParent = false;
		}
		// When true, the parent resumes. Otherwise the error is handled and the chain stops here.
		if (resumeParent) {
			if (parent != null) {
				parent.execute();
			}
		} else {
			handleError(exception);
		}
		if (uiHelper != null) {
			uiHelper.onTaskFinished();
		}
		super.onComplete(result, exception);
	}
	protected void handleError(Exception exception) {
		try {
			onError(exception);
		} catch (NullPointerException exception1) {
			// without an activity the error is shown as a notification instead
			if (activity != null) {
				throw exception1;
			}
			findDownloadTask().showPausedNotification();
		}
	}

	/**
	 * Needs this task or an ancestor to be an AudioDownloadTask. Otherwise the walk reaches a null
	 * parent and throws.
	 */
	private AudioDownloadTask findDownloadTask() {
		return this instanceof AudioDownloadTask? (AudioDownloadTask) this: parent.findDownloadTask();
	}

	public class PreExecuteWorker extends Worker {
		/**
		 * Runs on the UI thread before the background work starts.
		 */
		@Override protected void onPreExecute() {
			showDialog();
		}
	}

	// runs the submitted tasks one after another on the shared thread pool
	private static class SerialExecutor implements Executor {
		final ArrayDeque<Runnable> queue = new ArrayDeque<>();
		Runnable current;

		/**
		 * Each command schedules the next one in finally, so a throwing task does not stall the
		 * queue. The next task is started directly only when nothing is running.
		 */
		public synchronized void execute(final Runnable command) {
			queue.offer(new Runnable() {
				public void run() {
					try {
						command.run();
					} finally {
						scheduleNext();
					}
				}
			});
			if (current == null) {
				scheduleNext();
			}
		}

		synchronized void scheduleNext() {
			if ((current = queue.poll()) != null) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(current);
			}
		}
	}
}
