package bravimex.hub.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<SignalingArrayList>} implementation which satisfies
 * Dagger's infrastructure requirements by constructing the instance.
 *
 * This class is public for use with the Dagger Compiler only.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

    /**
     * The false flag marks the binding as not a singleton, so each get() yields a new list.
     */
    public SignalingArrayList$$InjectAdapter() {
      super("bravimex.hub.signal.collection.SignalingArrayList<E>", "members/bravimex.hub.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
    }

    @Override
    public SignalingArrayList get() {
      // This relies on the static signal factory already being set, since the constructor calls
      // it.
      return new SignalingArrayList();
    }

}
