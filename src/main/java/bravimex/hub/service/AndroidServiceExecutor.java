/*
 * Runs Runnables on an executor held by a bound Android Service and binds to that service on first
 * use. While no service is attached, execute queues each command and starts a single bind. Once
 * _service is set, each command is recorded in _runningTasks and handed straight to the service's
 * executor.
 */
package bravimex.hub.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Allows Android Services to run as a simple execution queue.
 *
 */
public final class AndroidServiceExecutor implements Executor
{
	public static final class AndroidService extends Service
	{
		public class Binder extends android.os.Binder
		{
		}

		private Binder _binder;
		private Executor _executor;

		@Override
		public IBinder onBind(Intent intent)
		{
			return _binder;
		}

		public void execute(Runnable command)
		{
			_executor.execute(command);
		}
	}

	private Context _context;
	private AndroidService _service;
	private BlockingQueue<Runnable> _queue;
	private boolean _connecting;

	private Set<Runnable> _runningTasks;
	private ServiceConnection _serviceConnection;

	public synchronized void execute(Runnable command)
	{
		if (_service != null)
		{
			_runningTasks.add(command);
			_service.execute(command);
		}
		else
		{
			_queue.add(command);

			// _connecting blocks a second bindService call while a bind is pending. It is set only
			// after bindService succeeds.
			if (!_connecting)
			{
				connectToAndroidService();
			}
		}
	}

	private synchronized void connectToAndroidService()
	{
		if (_service == null)
		{
			boolean result = _context.bindService(new Intent(_context, AndroidService.class), _serviceConnection,
					Context.BIND_AUTO_CREATE);

			// A false result from bindService is raised as IllegalStateException to the caller of
			// execute, after the command has already been queued.
			if (!result)
			{
				throw new IllegalStateException("Unable to bind to background service!");
			}

			_connecting = true;
		}
	}
}
