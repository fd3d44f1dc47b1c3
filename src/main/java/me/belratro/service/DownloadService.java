/*
 * Tracks the running download tasks: the first one added acquires the locks, and the last one
 * removed releases them and drops the foreground notification. Notification actions arrive as
 * start commands: pause matches tasks by id, and resume starts a new task from the intent's item
 * and file size. The methods that touch the task list are synchronized.
 */
package me.belratro.service;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import me.app.LockManager;
import me.belratro.auth.AudioDownloadTask;
import me.belratro.media.MediaFile;

/**
 * Keeps the running downloads, holding the Wi-Fi and CPU locks while there are any, and takes
 * the pause and resume actions of their notifications.
 */
public class DownloadService extends BaseService {

	public static final String PAUSE_DOWNLOAD = DownloadService.class.getName() + ".pause";
	public static final String RESUME_DOWNLOAD = DownloadService.class.getName() + ".resume";

	private final List<AudioDownloadTask> tasks = new ArrayList<>();
	private LockManager lockManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which matches neither branch and does nothing.
		String action = intent == null ? null : intent.getAction();
		if (PAUSE_DOWNLOAD.equals(action)) {
			long taskId = intent.getLongExtra(AudioDownloadTask.TASK_ID, 0);
			// Iterates a copy, so a pause that changes tasks cannot break the loop.
			for (AudioDownloadTask task : new ArrayList<>(tasks)) {
				if (task.getTaskId() == taskId) {
					task.pause();
				}
			}
		} else if (RESUME_DOWNLOAD.equals(action)) {
			new AudioDownloadTask((MediaFile) intent.getSerializableExtra(AudioDownloadTask.ENTITY),
					intent.getLongExtra(AudioDownloadTask.FULL_FILE_SIZE, 0)).execute();
		}
		// Not restarted by the system after being killed.
		return START_NOT_STICKY;
	}

	/**
	 * Whether a download of the same item runs.
	 */
	public synchronized boolean isQueued(AudioDownloadTask task) {
		for (AudioDownloadTask queued : tasks) {
			if (queued.getTaskId() == task.getTaskId()) {
				return true;
			}
		}
		return false;
	}

	public synchronized void addTask(AudioDownloadTask task) {
		// Locks are taken only on the change from no tasks to one; the lock manager is made once
		// and reused.
		if (tasks.isEmpty()) {
			if (lockManager == null) {
				lockManager = new LockManager();
			}
			lockManager.acquire();
		}
		tasks.add(task);
	}

	public synchronized void removeTask(AudioDownloadTask task) {
		// Only a task that was actually removed can release the locks; removing an unknown task
		// leaves them held.
		if (tasks.remove(task) && tasks.isEmpty()) {
			lockManager.release();
			stopForeground(true);
		}
	}
}
