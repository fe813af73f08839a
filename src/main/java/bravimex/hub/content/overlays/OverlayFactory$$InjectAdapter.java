/*
 * Provides and fills OverlayFactory instances for the Dagger object graph. The linker first calls
 * attach, which looks up a binding for each of the thirteen dependencies by its fully qualified
 * class name. getDependencies then reports those bindings. get builds a factory with its
 * no-argument constructor and passes it to injectMembers, which copies each binding's value into
 * the matching field. attach must run before get or injectMembers, because until then every
 * binding field is null.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.RendererFactory;
import bravimex.hub.content.overlays.binding.OverlayBindingActionService;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;
import bravimex.hub.utils.BitmapUtils;
import bravimex.hub.utils.MediaUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency injection binding for OverlayFactory.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements Provider<OverlayFactory>, MembersInjector<OverlayFactory>
{
	/**
	 * Each field holds the binding for the OverlayFactory field of the same name and stays null
	 * until attach assigns it.
	 */
	private Binding<RendererFactory> _rendererFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<PdfManager> _pdfManager;
	private Binding<FolioViewModel> _folioViewModel;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<SignalFactory> _signalFactory;
	private Binding<ActivityLifecycleService> _activityLifecycleService;
	private Binding<OverlayBindingActionService> _bindingService;
	private Binding<BitmapUtils> _bitmapUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<MediaUtils> _mediaUtils;

	public OverlayFactory$$InjectAdapter()
	{
		// The first key lets the graph provide the type and the second lets it inject members into
		// an existing instance. true marks the binding as a singleton, matching the Singleton
		// annotation on OverlayFactory.
		super("bravimex.hub.content.overlays.OverlayFactory", "members/bravimex.hub.content.overlays.OverlayFactory", true, OverlayFactory.class);
	}

	@Override
	public void attach(Linker linker)
	{
		// Each key is the dependency's fully qualified class name and must match it exactly, so
		// renaming or moving one of these classes means changing its key here. The casts are
		// unchecked because requestBinding returns an untyped binding.
		this._rendererFactory = (Binding<RendererFactory>) linker.requestBinding("bravimex.hub.content.RendererFactory", OverlayFactory.class);
		this._folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", OverlayFactory.class);
		this._bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("bravimex.hub.image.BitmapFactory", OverlayFactory.class);
		this._pdfManager = (Binding<PdfManager>) linker.requestBinding("bravimex.hub.pdf.PdfManager", OverlayFactory.class);
		this._folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", OverlayFactory.class);
		this._threadUtils = (Binding<ThreadUtils>) linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", OverlayFactory.class);
		this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", OverlayFactory.class);
		this._activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("bravimex.hub.utils.ActivityLifecycleService", OverlayFactory.class);
		this._bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("bravimex.hub.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
		this._bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("bravimex.hub.utils.BitmapUtils", OverlayFactory.class);
		this._executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
		this._mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("bravimex.hub.content.MediaPlaybackManager", OverlayFactory.class);
		this._mediaUtils = (Binding<MediaUtils>) linker.requestBinding("bravimex.hub.utils.MediaUtils", OverlayFactory.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> previousNeeded, Set<Binding<?>> shouldHaveBeenNeeded)
	{
		// All thirteen bindings go into the second set and none into previousNeeded. A dependency
		// added to attach has to be added here as well.
		shouldHaveBeenNeeded.add(this._rendererFactory);
		shouldHaveBeenNeeded.add(this._folioViewUtils);
		shouldHaveBeenNeeded.add(this._bitmapFactory);
		shouldHaveBeenNeeded.add(this._pdfManager);
		shouldHaveBeenNeeded.add(this._folioViewModel);
		shouldHaveBeenNeeded.add(this._threadUtils);
		shouldHaveBeenNeeded.add(this._signalFactory);
		shouldHaveBeenNeeded.add(this._activityLifecycleService);
		shouldHaveBeenNeeded.add(this._bindingService);
		shouldHaveBeenNeeded.add(this._bitmapUtils);
		shouldHaveBeenNeeded.add(this._executor);
		shouldHaveBeenNeeded.add(this._mediaManager);
		shouldHaveBeenNeeded.add(this._mediaUtils);
	}

	@Override
	public OverlayFactory get()
	{
		// OverlayFactory declares no constructor, so this uses its implicit no-argument one, and
		// every dependency arrives through injectMembers instead of constructor arguments.
		OverlayFactory result = new OverlayFactory();
		this.injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(OverlayFactory object)
	{
		// Assigns the package-private fields directly, which works only because this class shares
		// OverlayFactory's package. Each get call asks the binding for its value at injection
		// time.
		object._rendererFactory = this._rendererFactory.get();
		object._folioViewUtils = this._folioViewUtils.get();
		object._bitmapFactory = this._bitmapFactory.get();
		object._pdfManager = this._pdfManager.get();
		object._folioViewModel = this._folioViewModel.get();
		object._threadUtils = this._threadUtils.get();
		object._signalFactory = this._signalFactory.get();
		object._activityLifecycleService = this._activityLifecycleService.get();
		object._bindingService = this._bindingService.get();
		object._bitmapUtils = this._bitmapUtils.get();
		object._executor = this._executor.get();
		object._mediaManager = this._mediaManager.get();
		object._mediaUtils = this._mediaUtils.get();
	}
}
