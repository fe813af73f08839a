package bravimex.hub.content.overlays.binding;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.analytics.TrackerService;
import bravimex.hub.analytics.UrlDestination;
import bravimex.hub.content.overlays.IOverlayView;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.foliomodel.BaseOverlayAction;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.OpenLinkAction;
import bravimex.hub.foliomodel.OverlayAction;
import bravimex.hub.foliomodel.OverlayActionGroup;
import bravimex.hub.foliomodel.SleepOverlayAction;
import bravimex.hub.foliomodel.parser.OverlayType;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.utils.ExternalIntentHandler;
import bravimex.hub.utils.FileUtils;
import bravimex.hub.utils.UriUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Contains factories for creating Runnables for all types of
 * actions defined in the core library.
 */
public class OverlayActionTasks
{
	/**
	 * Supports nested groups.
	 * 
	 * @param action
	 *            Action to create a task for. Can be a group.
	 * @param sender
	 *            Sender of the action, cannot be null.
	 * @param overlayId
	 *            Id of the overlay which contains the action, cannot be null.
	 * @param event 
	 *            The event that caused the action.
	 * @param bindingService
	 *            The service which holds the mapping between overlay ids and
	 *            overlay views. Cannot be null.
	 * @param forGroup
	 *            Indicates if the Runnable should execute as a child of a group
	 *            (parallel or sequence).
	 * @return Returns a Runnable for the given action.
	 */
	private static Runnable internalCreateTaskForAction(BaseOverlayAction action, IOverlayView sender, String overlayId,
			OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService, boolean forGroup)
	{
		// Stays null for a null or unsupported action, and callers must handle that.
		Runnable task = null;

		if (action instanceof OverlayActionGroup)
		{
			OverlayActionGroup actionGroup = (OverlayActionGroup) action;

			if (actionGroup.type == OverlayActionGroup.Type.PARALLEL)
			{
				// If the group has only one action, just schedule the action
				// directly.
				if (actionGroup.actions != null && actionGroup.actions.size() == 1)
					return internalCreateTaskForAction(actionGroup.actions.get(0), sender, overlayId, event, bindingService, forGroup);

				task = new ParallelActionTask(actionGroup, sender, overlayId, event, bindingService);
			}
			else if (actionGroup.type == OverlayActionGroup.Type.SEQUENCE)
				task = new SequenceActionTask(actionGroup, sender, overlayId, event, bindingService);
		}
		else if (action instanceof SleepOverlayAction)
		{
			SleepOverlayAction wait = (SleepOverlayAction) action;
			// A loopCount of zero or less counts as one pass. For example, 500 ms with loopCount 3
			// sleeps 1500 ms.
			int innerLoopCount = wait.loopCount > 0 ? wait.loopCount : 1;
			task = new SleepActionTask(wait.timeInMs * innerLoopCount);
		}
		else if (action instanceof OpenLinkAction)
			task = new OpenLinkActionTask((OpenLinkAction) action, overlayId);
		else if (action instanceof OverlayAction)
			// Checked last, after the more specific action types
			task = new SimpleActionTask((OverlayAction) action, sender, event, bindingService, forGroup);

		if (task == null)
			DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", action != null ? action.getClass()
					.getName() : "null");

		return task;
	}

	/**
	 * Supports nested groups.
	 * 
	 * @param action
	 *            Action to create a task for. Can be a group.
	 * @param sender
	 *            Sender of the action, cannot be null.
	 * @param overlayId
	 *            Id of the overlay which contains the action, cannot be null.
	 * @param event 
	 *            The event that caused the action.
	 * @param bindingService
	 *            The service which holds the mapping between overlay ids and
	 *            overlay views. Cannot be null.
	 * @return Returns a Runnable for the given action.
	 */
	public static Runnable createTaskForAction(BaseOverlayAction action, IOverlayView sender, String overlayId,
			OnEventOverlayBinding.Type event, OverlayBindingActionService bindingService)
	{
		return internalCreateTaskForAction(action, sender, overlayId, event, bindingService, false);
	}

	/**
	 * Handles checking the target view for it being a IOverlayActionTarget and
	 * invoking its executeAction method.
	 */
	private static class SimpleActionTask implements Runnable
	{
		private final OverlayBindingActionService _bindingService;
		private final OverlayAction _action;
		private final IOverlayView _sender;
		private final boolean _forGroup;
		private final OnEventOverlayBinding.Type _event;

		/**
		 * @param forGroup
		 *            Indicates if the Runnable should execute as a child of a
		 *            group (parallel or sequence).
		 */
		SimpleActionTask(final OverlayAction action, final IOverlayView sender, final OnEventOverlayBinding.Type event,
				final OverlayBindingActionService bindingService, final boolean forGroup)
		{
			_bindingService = bindingService;
			_action = action;
			_sender = sender;
			_forGroup = forGroup;
			_event = event;
		}

		@Override
		public void run()
		{
			// A missing view, or one that cannot take actions, makes this task a no-op.
			IOverlayActionTarget target = resolveTarget();

			if (target != null)
				invokeActionOnTarget(target);
		}

		private void invokeActionOnTarget(final IOverlayActionTarget target)
		{
			ActionTaskDelegate delegate;

			// Group children block until the target calls done or cancel, so the group's next step
			// waits for them. Top-level actions return at once.
			if (_forGroup)
				delegate = new BlockingDelegate();
			else
				delegate = new NonBlockingDelegate();

			target.executeAction(_action, delegate, _event);

			delegate.await();

			// Turns a cancel reported by the target into the exception that stops the enclosing
			// sequence.
			if (delegate.isCanceled())
				throw new CancellationException();
		}

		private IOverlayActionTarget resolveTarget()
		{
			IOverlayActionTarget target = null;

			// Resolve the target
			if (_sender.getArticle() != null && _action.target != null)
			{
				View view = _bindingService.getOverlayById(_sender.getArticle(), _action.target);

				if (view instanceof IOverlayActionTarget)
					target = (IOverlayActionTarget) view;
			}
			else if (_sender instanceof IOverlayActionTarget)
				target = (IOverlayActionTarget) _sender;

			return target;
		}
	}

	/**
	 * Handles sleeping for the given time in ms.
	 */
	private static class SleepActionTask implements Runnable
	{
		private int _timeInMs;

		SleepActionTask(final int timeInMs)
		{
			_timeInMs = timeInMs;
		}

		@Override
		public void run()
		{
			try
			{
				// Blocks the running thread. Only an interrupt, such as from cancel(true), ends it
				// early.
				Thread.sleep(_timeInMs);
			}
			catch (InterruptedException e)
			{
				// Handle interruptions as cancellations.
				throw new CancellationException();
			}
		}
	}

	/**
	 * Handles the multiple actions contained within an OverlayActionGroup which
	 * is of type PARALLEL.
	 */
	public static class ParallelActionTask implements Runnable
	{
		/**
		 * Set by the injection call at the start of the constructor.
		 */
		@Inject
		BackgroundExecutor _backgroundExecutor;

		private final List<Runnable> _tasks = new ArrayList<Runnable>();
		private final OverlayActionGroup _group;

		ParallelActionTask(final OverlayActionGroup group, final IOverlayView sender, final String overlayId,
				final OnEventOverlayBinding.Type event, final OverlayBindingActionService bindingService)
		{
			MainApplication.getApplication().getApplicationGraph().inject(this);
			_group = group;

			for (BaseOverlayAction action : _group.actions)
			{
				// Group children wait until their action is done
				Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);

				if (task != null)
					_tasks.add(task);
			}
		}

		@Override
		public void run()
		{
			// An empty group, or one whose children are all unsupported, only logs.
			if (_tasks.isEmpty() == false)
			{
				try
				{
					if (_group.loopCount < 0)
					{
						while (true)
							runActions();
					}
					else
					{
						// Loop the specified number of times
						for (int i = _group.loopCount; i > 0; i--)
							runActions();

					}
				}
				catch (CancellationException e)
				{
				}
			}

			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
		}

		/**
		 * Starts the actions on the background executor and waits
		 * for them to finish.
		 * 
		 * @throw CancellationException
		 */
		private void runActions() throws CancellationException
		{
			// A CancellationException from any child is rethrown here once all children finish.
			final CountDownLatch finished = new CountDownLatch(_tasks.size());
			final AtomicBoolean canceled = new AtomicBoolean(false);

			for (final Runnable task : _tasks)
			{
				// We use the background executor, so that we don't have to wait for
				// the previous task to start, to schedule the next one.
				_backgroundExecutor.execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							task.run();
						}
						catch (CancellationException e)
						{
							canceled.set(true);
						}
						finally
						{
							finished.countDown();
						}
					}
				});
			}

			try
			{
				finished.await();
			}
			catch (InterruptedException e)
			{
				// Handle interruptions as cancellations.
				throw new CancellationException();
			}

			if (canceled.get())
				throw new CancellationException();
		}
	}

	/**
	 * Handles the multiple actions contained within an OverlayActionGroup (of
	 * type SEQUENCE), and runs the actions one after another.
	 */
	private static class SequenceActionTask implements Runnable
	{
		private final List<Runnable> _tasks = new ArrayList<Runnable>();
		private final OverlayActionGroup _group;

		SequenceActionTask(final OverlayActionGroup group, final IOverlayView sender, final String overlayId,
				final OnEventOverlayBinding.Type event, 
				final OverlayBindingActionService bindingService)
		{
			_group = group;

			for (BaseOverlayAction action : _group.actions)
			{
				// Group children wait until their action is done
				Runnable task = internalCreateTaskForAction(action, sender, overlayId, event, bindingService, true);

				if (task != null)
					_tasks.add(task);
			}
		}

		@Override
		public void run()
		{
			// An empty group, or one whose children are all unsupported, only logs.
			if (_tasks.isEmpty() == false)
			{
				try
				{
					// A negative loopCount repeats until a child throws CancellationException.
					// Zero runs nothing. For example, loopCount 2 with three children runs six
					// tasks in order.
					if (_group.loopCount < 0)
					{
						while (true)
							runActions();
					}
					else
					{
						// Loop the specified number of times
						for (int i = _group.loopCount; i > 0; i--)
							runActions();
					}
				}
				catch (CancellationException e)
				{
				}
			}

			DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
		}

		/**
		 * Runs the actions in order, each on the calling thread.
		 * 
		 * @throw CancellationException
		 */
		private void runActions() throws CancellationException
		{
			// Each child runs on this thread, so a blocking child holds back the next one.
			for (Runnable task : _tasks)
				task.run();
		}
	}

	/**
	 * Handles the action to open an external uri or to handle folio
	 * navigation.
	 */
	public static class OpenLinkActionTask implements Runnable
	{
		@Inject
		NavigationController _navigationController;
		@Inject
		TrackerService _trackerService;
		@Inject
		ExternalIntentHandler _externalIntentHandler;
		@Inject
		FileUtils _fileUtils;
		@Inject
		FolioViewModel _folioViewModel;
		@Inject
		ThreadUtils _threadUtils;

		private final Uri _uri;
		private final boolean _openInApp;
		private final boolean _requestConfirmation;
		private final String _overlayId;

		OpenLinkActionTask(final OpenLinkAction action, final String overlayId)
		{
			MainApplication.getApplication().getApplicationGraph().inject(this);

			if (action.uri != null && action.uri.getScheme() == null)
			{
				// Relative links point into the folio's HTML resources
				File htmlDir = _fileUtils.appendPathToFile(_folioViewModel.getCurrentFolio().getRoot(), "HTMLResources");
				_uri = Uri.parse(action.uri.getPath().replaceFirst("HTMLResources",
						"file://" + htmlDir.getAbsolutePath()));
			}
			else
				_uri = action.uri;

			_openInApp = action.openInApp;
			_requestConfirmation = action.requestConfirmation;
			_overlayId = overlayId;
		}

		@Override
		public void run()
		{
			// Navigation and dialogs run on the UI thread. This method returns without waiting for
			// them.
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String scheme = _uri.getScheme();

					if (scheme == null)
						DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
					else if (scheme.equalsIgnoreCase("navto"))
					{
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

						_navigationController.handleNavToUri(_uri);
					}
					else if (scheme.equalsIgnoreCase("goto"))
					{
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

						_navigationController.handleGoToUri(_uri);
					}
					else
					{
						_trackerService.trackFolioOverlayStartedAtCurrentPosition(_overlayId, OverlayType.HYPERLINK);

						// Only http URIs additionally record a URL click.
						if (UriUtils.isHttpUri(_uri))
							_trackerService.trackURLClicks(_uri.toString(), UrlDestination.IN_DEVICE_BROWSER,
									_overlayId, OverlayType.HYPERLINK);

						// Confirmation is asked only for links opened outside the app. With no
						// current activity, the link is not opened at all.
						if (_openInApp == false && _requestConfirmation)
						{
							Activity currentActivity = MainApplication.getCurrentActivity();

							if (currentActivity != null)
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);
								alert.setTitle(R.string.navigate_to_external_link_title);
								alert.setMessage(R.string.navigate_to_external_link_message);
								alert.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										openUri();
									}
								});

								// Cancel only closes the dialog.
								alert.setNegativeButton(R.string.common_cancel, null);

								alert.create().show();
							}
							else
								DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
						}
						else
							openUri();
					}
				}
			});
		}

		private void openUri()
		{
			_navigationController.handleUri(_uri, _openInApp);
		}
	}

	/**
	 * Adds the wait and the cancellation query that SimpleActionTask uses around executeAction.
	 */
	private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate
	{
		public void await();

		public boolean isCanceled();
	}

	/**
	 * Sits and waits for done or cancel to be called.
	 */
	private static final class BlockingDelegate implements ActionTaskDelegate
	{
		private volatile boolean _canceled = false;
		/**
		 * A count of one means the first done or cancel releases the waiter. Later calls have no
		 * effect.
		 */
		private final CountDownLatch _flag = new CountDownLatch(1);

		@Override
		public void done()
		{
			_flag.countDown();
		}

		@Override
		public void await()
		{
			try
			{
				_flag.await();
			}
			catch (InterruptedException e)
			{
				// Handle interruptions as cancellations.
				throw new CancellationException();
			}
		}

		@Override
		public void cancel()
		{
			// The flag is set before releasing, so the released caller sees isCanceled as true.
			synchronized (this)
			{
				_canceled = true;
				done();
			}
		}

		@Override
		public synchronized boolean isCanceled()
		{
			return _canceled;
		}
	}

	/**
	 * Completes immediately.
	 */
	private static final class NonBlockingDelegate implements ActionTaskDelegate
	{
		@Override
		public void done()
		{
			// Do nothing
		}

		@Override
		public void await()
		{
			// Do nothing
		}

		@Override
		public boolean isCanceled()
		{
			return false;
		}

		@Override
		public void cancel()
		{
			// Do nothing
		}
	}
}
