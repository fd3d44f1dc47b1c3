/*
 * One action with no argument or result, run when called back.
 */
package me.belratro.callback;

public interface ActionListener {
	void onAction();
}
