package me.belratro.async;

/**
 * Subclasses do their work in performAction. The result is always null.
 */
public abstract class ActionTask extends BackgroundTask {
	@Override protected Object compute() {
		return this.computeVoid();
	}
	protected Void computeVoid() {
		performAction();
		return null;
	}

	protected abstract void performAction();
}
