/*
 * FragmentActivity that forwards its start, resume, pause, stop and destroy callbacks to
 * registered listeners, so other objects can follow its lifecycle without subclassing it.
 */
package me.belratro.activity;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class LifecycleActivity extends FragmentActivity implements LifecycleListenerRegistry
{
	private List<LifecycleListener> listeners = new ArrayList<>();

	@Override
	public void addListener(LifecycleListener listener)
	{
		listeners.add(listener);
	}

	@Override
	protected void onStart()
	{
		// Listeners run in registration order, before the framework's own handling in each
		// callback; a listener added twice is called twice, and removeListener drops only its
		// first occurrence.
		for (LifecycleListener listener : listeners)
			listener.onStart();

		super.onStart();
	}

	@Override
	protected void onResume()
	{
		for (LifecycleListener listener : listeners)
			listener.onResume();

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		for (LifecycleListener listener : listeners)
			listener.onPause();

		super.onPause();
	}

	@Override
	protected void onStop()
	{
		for (LifecycleListener listener : listeners)
			listener.onStop();

		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		for (LifecycleListener listener : listeners)
			listener.onDestroy();

		super.onDestroy();
	}

	public void removeListener(LifecycleListener listener)
	{
		listeners.remove(listener);
	}
}
