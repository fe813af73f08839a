/*
 * A Dagger binding adapter that fills the six injected fields of ArticleViewController. The linker
 * first calls attach, which requests a binding for each field's type by its fully qualified name
 * and records ArticleViewController as the requester. getDependencies then reports those bindings
 * as member-injection dependencies. Finally, injectMembers copies each binding's value into the
 * matching field. attach must run before injectMembers, because until then every binding field is
 * null.
 */
package bravimex.hub.folioview.controller;

import bravimex.hub.content.MemoryManager;
import bravimex.hub.utils.concurrent.ThreadUtils;
import bravimex.hub.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
    implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  public ArticleViewController$$InjectAdapter() {
    // The provide key is null, so this binding offers only member injection and never constructs
    // the object; the members key names the class. NOT_SINGLETON means the binding is not shared
    // as a single instance.
    super(null, "members/bravimex.hub.folioview.controller.ArticleViewController", NOT_SINGLETON, ArticleViewController.class);
  }

  /** Used internally to link bindings/providers together at run time according to their dependency graph. */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The keys are fully qualified type names as strings, so if one of these types is renamed or
    // moved, its string here must change with it.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("bravimex.hub.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("bravimex.hub.utils.factories.ViewFactory", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("bravimex.hub.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("bravimex.hub.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("bravimex.hub.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("bravimex.hub.folioview.controller.NavigationController", ArticleViewController.class);
  }

  /** Copies all other dependencies into {@code getBindings} and {@code injectBindings}. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // All six bindings go into injectBindings and none into getBindings, because they are needed
    // only for field injection, not for construction.
    injectBindings.add(_controllerFactory);
    injectBindings.add(_viewFactory);
    injectBindings.add(_folioViewUtils);
    injectBindings.add(_threadUtils);
    injectBindings.add(_memoryManager);
    injectBindings.add(_navController);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // The target fields are package-private in ArticleViewController, which is what lets this
    // adapter in the same package assign them directly.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }
}
