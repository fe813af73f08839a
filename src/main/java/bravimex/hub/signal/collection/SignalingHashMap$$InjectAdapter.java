package bravimex.hub.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalingHashMap>} implementation which satisfies
 * Dagger's infrastructure requirements by constructing the instance.
 *
 * This class is public for use with the Dagger Compiler only.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

    public SignalingHashMap$$InjectAdapter() {
      // The false flag marks the binding as not a singleton, so each get() builds a new map.
      super("bravimex.hub.signal.collection.SignalingHashMap<K, V>", "members/bravimex.hub.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
    }

    @Override
    public SignalingHashMap get() {
      // The static signal factory must already be set, since the constructor uses it.
      return new SignalingHashMap();
    }

}
