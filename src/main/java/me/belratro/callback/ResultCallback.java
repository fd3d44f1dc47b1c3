package me.belratro.callback;

/**
 * Turns a result of type R into one of type L for callback, and passes start, finish, error and
 * cancel on to it.
 */
public abstract class ResultCallback<R, L> extends AuthCallback<R> {
	protected final AuthCallback<L> callback;

	public ResultCallback(AuthCallback<L> callback) {
		this.callback = callback;
	}

	@Override protected void onStart() {
		callback.onStart();
	}

	@Override protected void onFinish() {
		callback.onFinish();
	}

	@Override public void onError() {
		callback.onError();
	}

	@Override public void onCancel() {
		callback.onCancel();
	}
}
