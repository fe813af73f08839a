package bravimex.hub.signal.collection;

import bravimex.hub.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} which satisfies Dagger's infrastructure requirements
 * including: <ul> <li>Providing Bindings for static, injected fields
 * <li>Assigning values to those static fields </ul>
 *
 * This class is public for use with the Dagger Compiler only.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;

    public SignalingHashMap$$StaticInjection() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      // This only links the factory binding. The value is read later, in inject().
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding("bravimex.hub.signal.SignalFactory", SignalingHashMap.class);
    }

    @Override
    public void inject() {
      // This sets the shared static field. It must run before any SignalingHashMap is constructed,
      // or the constructor meets a null factory.
      SignalingHashMap._signalFactory = _signalFactory.get();
    }
}
