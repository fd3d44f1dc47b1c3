package me.belratro.callback;

/**
 * Told when a task starts and when it finishes.
 */
public interface SimpleCallback {
	void onTaskStarted();

	void onTaskFinished();
}
