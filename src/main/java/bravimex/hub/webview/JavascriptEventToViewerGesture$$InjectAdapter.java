package bravimex.hub.webview;

import bravimex.hub.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding is a collection of callbacks for inject, injectMembers, and dependencies.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    // The provide key is null because the class has no injectable constructor; its constructor
    // needs a web view. This adapter only sets fields and offers no get().
    super(null, "members/bravimex.hub.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("bravimex.hub.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }

  /**
   * Used internally gather the direct dependencies of the provided instance.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is the only injected field, so it is the only dependency.
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override public void injectMembers(JavascriptEventToViewerGesture object) {
    // This requires the field to stay non-private and this adapter to stay in the same package.
    object._centralGestureDetector = _centralGestureDetector.get();
  }

}
