/*
 * Contract for attaching a LifecycleListener to a lifecycle source.
 */
package me.belratro.activity;

public interface LifecycleListenerRegistry
{
	void addListener(LifecycleListener listener);
}
