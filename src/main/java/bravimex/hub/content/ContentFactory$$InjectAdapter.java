/*
 * Dagger binding that builds ContentFactory and fills its seven injected fields. The linker calls
 * attach first, which looks up one binding per field by the field type's fully qualified name.
 * getDependencies reports those same bindings so the graph can be linked, and get or injectMembers
 * then copies each binding's value into the matching package-private field. Until attach has run
 * all seven fields are null, so get or injectMembers would throw a NullPointerException.
 */
package bravimex.hub.content;

import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentFactory>} which injects the @Inject fields of 'ContentFactory'.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
    implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  /**
   * One binding per injected field of ContentFactory, each set in attach and read in
   * injectMembers.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;

  public ContentFactory$$InjectAdapter() {
    // The plain key provides new instances and the "members/" key injects fields into an existing
    // one; true marks the binding as a singleton, matching @Singleton on ContentFactory, and
    // ContentFactory.class is recorded as the class that requires it.
    super("bravimex.hub.content.ContentFactory", "members/bravimex.hub.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Requests the bindings of the injected fields from the linker.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key must match the one the graph registers for that type; ContentFactory.class is
    // passed so that a missing binding can be reported against the class that asked for it.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("bravimex.hub.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("bravimex.hub.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("bravimex.hub.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", ContentFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("bravimex.hub.utils.ActivityLifecycleService", ContentFactory.class);
  }

  /**
   * Adds the dependencies of this binding to {@code dependencies}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injections, Set<Binding<?>> dependencies) {
    // Only the dependencies set is filled; the injections set receives nothing from this binding.
    dependencies.add(_rendererFactory);
    dependencies.add(_folioViewUtils);
    dependencies.add(_bitmapFactory);
    dependencies.add(_pdfManager);
    dependencies.add(_folioViewModel);
    dependencies.add(_signalFactory);
    dependencies.add(_activityLifecycleService);
  }

  /**
   * Creates a new instance of {@code ContentFactory}
   * for {@code Provider&lt;ContentFactory&gt;}.
   */
  @Override
  public ContentFactory get() {
    // The object is handed out only after all seven fields have been set by injectMembers.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the fields
   * for {@code MembersInjector<ContentFactory>}.
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // Each value comes from its own binding's get, in the same order the fields are declared.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
  }
}
