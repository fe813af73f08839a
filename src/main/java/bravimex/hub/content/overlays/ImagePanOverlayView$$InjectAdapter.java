/*
 * Supplies Dagger's members injector for ImagePanOverlayView by looking up three bindings and
 * copying their instances into the view's fields. attach asks the linker for the ViewFactory,
 * FolioViewUtils and RendererFactory bindings by their class-name keys, getDependencies reports
 * them as member dependencies, and injectMembers assigns each binding's current instance. attach
 * must run before injectMembers.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.content.RendererFactory;
import bravimex.hub.folioview.controller.FolioViewUtils;
import bravimex.hub.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation which injects a
 * {@see bravimex.hub.content.overlays.ImagePanOverlayView}'s dependencies.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {

  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provides key and the "members/" prefixed key register a members-only binding, and
    // false marks it as not a singleton.
    super(null, "members/bravimex.hub.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
        "bravimex.hub.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
        "bravimex.hub.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding(
        "bravimex.hub.content.RendererFactory", ImagePanOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectDependencies, Set<Binding<?>> injectMembers) {
    injectMembers.add(_viewFactory);
    injectMembers.add(_folioViewUtils);
    injectMembers.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView className) {
    // The three fields are null until attach has run, so calling this earlier throws a
    // NullPointerException.
    className._viewFactory = _viewFactory.get();
    className._folioViewUtils = _folioViewUtils.get();
    className._rendererFactory = _rendererFactory.get();
  }

}
