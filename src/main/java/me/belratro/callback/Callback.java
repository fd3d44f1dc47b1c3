package me.belratro.callback;

/**
 * Receives a result. onSuccess, which tasks call when they succeed, hands it on to onResult.
 */
public abstract class Callback<T> {
	public void onResult(T result) {}

	public void onSuccess(T result) {
		onResult(result);
	}
}
