/*
 * Dagger members-injection binding for WebOverlayView. attach looks up two bindings through the
 * linker: the factory binding and the superclass's members binding. getDependencies reports both,
 * and injectMembers sets the factory field, then passes the same object to the superclass binding.
 * attach must run before injectMembers, because both fields stay null until then.
 */
package bravimex.hub.content.overlays.web;

import bravimex.hub.content.delegates.ContentLifecycleDelegateFactory;
import bravimex.hub.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing members injections for {@link bravimex.hub.content.overlays.web.WebOverlayView}.
 * Note that this implements {@link MembersInjector} directly.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
    implements MembersInjector<WebOverlayView>
{
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> superBinding;

    public WebOverlayView$$InjectAdapter()
    {
        // A null provide key means this binding only injects members into existing instances and
        // never constructs one; false marks it as not a singleton.
        super(null, "members/bravimex.hub.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("bravimex.hub.content.delegates.ContentLifecycleDelegateFactory",
            WebOverlayView.class);
        superBinding = (Binding<DpsAbstractWebView>) linker.requestBinding("members/bravimex.hub.webview.DpsAbstractWebView",
            WebOverlayView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(superBinding);
    }

    @Override
    public void injectMembers(WebOverlayView object)
    {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // Superclass members are injected after this class's own field.
        superBinding.injectMembers(object);
    }
}
