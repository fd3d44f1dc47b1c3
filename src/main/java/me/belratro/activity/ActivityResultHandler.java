/*
 * Abstract hook receiving an activity's request code, result code and result Intent.
 */
package me.belratro.activity;

import android.content.Intent;

public abstract class ActivityResultHandler
{
	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
