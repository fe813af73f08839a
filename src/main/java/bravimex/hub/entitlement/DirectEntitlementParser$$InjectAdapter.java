/*
 * Supplies DirectEntitlementParser instances to the Dagger object graph. attach asks the linker
 * for the members binding of BaseXmlParser, and getDependencies reports it as a members-injection
 * dependency. get builds a parser with its no-argument constructor and then runs injectMembers,
 * which hands the object to that supertype binding. attach must run before get or injectMembers,
 * since supertype stays null until then.
 */
package bravimex.hub.entitlement;

import bravimex.hub.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code DirectEntitlementParser}
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
	private Binding<BaseXmlParser> supertype;

	public DirectEntitlementParser$$InjectAdapter() {
		// The "members/" key identifies field injection as distinct from construction, and true
		// marks the binding as a singleton, matching @Singleton on the parser.
		super("bravimex.hub.entitlement.DirectEntitlementParser", "members/bravimex.hub.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/bravimex.hub.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}

	@Override
	public DirectEntitlementParser get() {
		DirectEntitlementParser result = new DirectEntitlementParser();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(DirectEntitlementParser object) {
		supertype.injectMembers(object);
	}

}
