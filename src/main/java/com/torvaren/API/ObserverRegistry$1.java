/*
 * Performs one request through a RequestWorker with the given name, url, callback, timeout and
 * extra, closes the worker, then passes the integer result to the registered observer. The request
 * runs outside any lock. Only the handler check and dispatch hold ObserverRegistry.class, the lock
 * that setHandler and clear also use, so the handler cannot be cleared between the null check and
 * the call.
 */
package com.torvaren.API;

import android.content.Context;

final class ObserverRegistry$1 implements Runnable {
	private Context context;
	private String name;
	private String url;
	private Consts.Callback callback;
	private long timeout;
	private String extra;
	ObserverRegistry$1(Context context, String name, String url,
			Consts.Callback callback, long timeout, String extra) {
		this.context = context;
		this.name = name;
		this.url = url;
		this.callback = callback;
		this.timeout = timeout;
		this.extra = extra;
	}

	@Override
	public final void run() {
		RequestWorker worker = new RequestWorker(this.context);
		int result = worker.execute(name, url, callback, timeout, extra);
		// Closed before dispatch, so the result is delivered after the worker has released its
		// resources.
		worker.close();      		
		synchronized(ObserverRegistry.class) {
		if (ObserverRegistry.handler != null) 
			ObserverRegistry.handler.dispatchResult(callback, url, result, timeout, extra);
		}
	}
}
