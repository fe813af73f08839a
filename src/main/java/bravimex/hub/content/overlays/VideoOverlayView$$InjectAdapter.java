/*
 * Supplies field injection for VideoOverlayView through Dagger's Binding machinery. The linker
 * first calls attach to resolve one binding per dependency by its class-name key. getDependencies
 * then reports those bindings as members-injection dependencies, and injectMembers copies each
 * binding's value into the matching package-visible field of an existing view. attach must run
 * before injectMembers, because the binding fields stay null until it does.
 */
package bravimex.hub.content.overlays;

import bravimex.hub.content.MediaPlaybackManager;
import bravimex.hub.folioview.gesture.FolioViewGestureDetector;
import bravimex.hub.folioview.model.FolioViewModel;
import bravimex.hub.utils.concurrent.BackgroundExecutor;
import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter
  extends
    Binding<VideoOverlayView>
  implements
    MembersInjector<VideoOverlayView> {

  private Binding<FolioViewGestureDetector> _gestureDetector;

  private Binding<FolioViewModel> _folioViewModel;

  private Binding<BackgroundExecutor> _executor;

  private Binding<MediaPlaybackManager> _mediaManager;

  private Binding<ThreadUtils> _threadUtils;

  public VideoOverlayView$$InjectAdapter() {
    // The "members/" key with a null provide key means this binding never constructs a
    // VideoOverlayView. It only fills fields of instances created elsewhere, such as the view's
    // own constructor calling inject(this).
    super(null, "members/bravimex.hub.content.overlays.VideoOverlayView", false,
          VideoOverlayView.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings(value = "unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and VideoOverlayView.class is
    // passed as the class requiring it.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker
      .requestBinding("bravimex.hub.folioview.gesture.FolioViewGestureDetector",
          VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker
      .requestBinding("bravimex.hub.folioview.model.FolioViewModel",
          VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "bravimex.hub.utils.concurrent.BackgroundExecutor",
        VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker
      .requestBinding("bravimex.hub.content.MediaPlaybackManager",
          VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "bravimex.hub.utils.concurrent.ThreadUtils", VideoOverlayView.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
                              Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set rather than getBindings, because they fill fields
    // instead of constructor arguments.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(VideoOverlayView object) {
    // get() is called at injection time. Whether each view receives a shared or a fresh object
    // depends on how the requested binding is scoped.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
