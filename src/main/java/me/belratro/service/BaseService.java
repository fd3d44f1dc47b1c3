/*
 * Binds to a service in the same process and hands the service object itself to a callback once
 * the connection is made. The binder is only cast to LocalBinder, so this works only when the
 * service runs in the caller's process.
 */
package me.belratro.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import me.belratro.callback.Callback;

/**
 * A service bound in this process: bind hands the running service itself to the callback.
 */
public class BaseService extends Service {

	private final IBinder binder = new LocalBinder();

	class LocalBinder extends Binder {
		BaseService getService() {
			return BaseService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public static void bind(Context context, Class<? extends BaseService> service, final Callback<BaseService> callback) {
		context.bindService(new Intent(context, service), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// onResult runs when the system connects, after bind has returned.
				callback.onResult(((LocalBinder) binder).getService());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}
}
