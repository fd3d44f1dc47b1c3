package me.belratro.callback;

/**
 * The callback of a task started with startWithCallback: onStart and onFinish run when the task
 * (and each step chained to it) starts and finishes.
 */
public abstract class AuthCallback<T> extends Callback<T> implements SimpleCallback {
	@Override public final void onTaskStarted() {
		onStart();
	}

	@Override public final void onTaskFinished() {
		onFinish();
	}

	protected void onStart() {}

	protected void onFinish() {}

	public void onError() {}

	public void onCancel() {}
}
