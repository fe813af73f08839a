/*
 * Supplies the injected dependencies of FolioActivity to the Dagger 1 object graph. attach asks
 * the linker for one binding per injected field, looked up by key string, plus a members binding
 * for the DpsActivity parent. getDependencies reports all of them as members-injection
 * dependencies. injectMembers copies each binding's get() result into the matching activity field,
 * then hands the object to the parent's binding, and get builds an activity with its no-arg
 * constructor before injecting it. attach must run first: until then every binding field is null,
 * so get or injectMembers would throw a NullPointerException.
 */
package bravimex.hub.folioview;

import bravimex.hub.content.ContentFactory;
import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.content.RendererFactory;
import bravimex.hub.foliomodel.parser.FolioXmlReader;
import bravimex.hub.folioview.controller.NavigationController;
import bravimex.hub.folioview.controller.ViewControllerFactory;
import bravimex.hub.folioview.gesture.FolioViewGestureDetector;
import bravimex.hub.folioview.gesture.FolioViewGestureListener;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.image.BitmapFactory;
import bravimex.hub.image.BitmapPool;
import bravimex.hub.library.model.LibraryModel;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.pdf.PdfManager;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.utils.DeviceUtils;
import bravimex.hub.utils.DpsActivity;
import bravimex.hub.utils.StorageUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioActivity>} implementation which satisfies
 * dependencies of instances of {@link FolioActivity}.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity>
    implements MembersInjector<FolioActivity>, Provider<FolioActivity> {
  /**
   * Each field holds the linked binding for the same-named FolioActivity field. injectMembers
   * writes those fields directly, so they must stay non-private in this package, and a rename on
   * either side must be mirrored here.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Members-only binding for the parent class, used to fill the fields FolioActivity inherits from
   * DpsActivity.
   */
  private Binding<DpsActivity> supertype;

  public FolioActivity$$InjectAdapter() {
    // Arguments are the provide key, the members key with a "members/" prefix, the singleton flag
    // and the requiring class. Because the flag is false, each get() produces a new activity
    // rather than reusing one.
    super("bravimex.hub.folioview.FolioActivity", "members/bravimex.hub.folioview.FolioActivity", false, FolioActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are the fully qualified names of the dependency types. If one of those classes moves to
    // another package, its string here must change, or linking fails with a missing binding.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("bravimex.hub.utils.DeviceUtils", FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("bravimex.hub.folioview.controller.NavigationController", FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("bravimex.hub.content.ContentFactory", FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("bravimex.hub.foliomodel.parser.FolioXmlReader", FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("bravimex.hub.folioview.controller.ViewControllerFactory", FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("bravimex.hub.library.model.LibraryModel", FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("bravimex.hub.library.operation.OperationFactory", FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("bravimex.hub.folioview.model.FolioViewModel", FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("bravimex.hub.content.RendererFactory", FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("bravimex.hub.image.BitmapFactory", FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("bravimex.hub.image.BitmapPool", FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("bravimex.hub.pdf.PdfManager", FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("bravimex.hub.content.MediaPlaybackManager", FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("bravimex.hub.persistence.PersistenceManager", FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", FolioActivity.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("bravimex.hub.utils.StorageUtils", FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("bravimex.hub.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("bravimex.hub.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
    // The "members/" key asks only for DpsActivity's field injection, not a way to construct it.
    // The extra false and true arguments let the parent link even when it declares no injectable
    // members of its own.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/bravimex.hub.utils.DpsActivity", FolioActivity.class, false, true);
  }

  /**
   * Adds the dependencies of this type to {@code getBindings} and
   * {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Everything goes into injectMembersBindings and nothing into getBindings, because the
    // activity is built by a no-arg constructor that takes no injected parameters.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    // Listing the parent binding makes the linker check the inherited dependencies as well.
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioActivity get() {
    // The no-arg constructor runs first, and field injection follows on the finished instance.
    FolioActivity result = new FolioActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioActivity object) {
    // Each get() call follows its own binding's scoping, so whether a dependency is shared with
    // other objects is decided by that binding, not here. The assignments run in the same order
    // the bindings were requested in attach.
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._bitmapPool = _bitmapPool.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._threadUtils = _threadUtils.get();
    object._storageUtils = _storageUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    // Inherited DpsActivity fields are filled last, by the parent's own binding, after all of the
    // subclass fields above are set.
    supertype.injectMembers(object);
  }
}
