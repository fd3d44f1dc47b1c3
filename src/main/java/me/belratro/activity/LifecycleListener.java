package me.belratro.activity;

/**
 * Receives the lifecycle callbacks of a LifecycleListenerRegistry. Each does nothing unless
 * overridden.
 */
public abstract class LifecycleListener
{
	public void onStart() {}

	public void onResume() {}

	public void onPause() {}

	public void onStop() {}

	public void onDestroy() {}
}
