/*
 * Injects FolioParse's one field through Dagger: attach asks the linker for the OperationFactory
 * binding and for the Operation members binding, getDependencies reports both as members-injection
 * dependencies, and injectMembers sets the factory and then fills the inherited fields. attach
 * must run before getDependencies or injectMembers, because both binding fields start out null.
 */
package bravimex.hub.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter for injecting into FolioParse operations.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse>
{
    private Binding<OperationFactory> _operationFactory;
    private Binding<Operation> supertype;

    public FolioParse$$InjectAdapter() {
        // A null provide key gives this binding only a members key, so it fills the fields of a
        // FolioParse built elsewhere and never constructs one.
        super(null, "members/bravimex.hub.library.operation.FolioParse", false, FolioParse.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("bravimex.hub.library.operation.OperationFactory", FolioParse.class);
        supertype = (Binding<Operation>) linker.requestBinding("members/bravimex.hub.library.operation.Operation", FolioParse.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FolioParse object) {
        object._operationFactory = _operationFactory.get();
        supertype.injectMembers(object);
    }
}
