/*
 * Fills the @Inject field of a JsApiMediator that was built elsewhere. attach looks up the
 * ThreadUtils binding, and getDependencies reports that binding. injectMembers then copies the
 * binding's value into the instance, so attach must run before the other two methods.
 */
package bravimex.hub.jsapi;

import bravimex.hub.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * JsApiMediator$$InjectAdapter is a Linker.Binding sub-class that is responsible
 * for performing dependency injection on an instance of this class.
 * 
 */
public final class JsApiMediator$$InjectAdapter
	extends Binding<JsApiMediator>
	implements MembersInjector<JsApiMediator>
{

	private Binding<ThreadUtils> _threadUtils;

	public JsApiMediator$$InjectAdapter()
	{
		// The null provide key means the graph never constructs a JsApiMediator and only injects
		// its members.
		super( null, "members/bravimex.hub.jsapi.JsApiMediator", false, JsApiMediator.class );
	}

	@Override
	public void attach( Linker linker )
	{
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding( "bravimex.hub.utils.concurrent.ThreadUtils", JsApiMediator.class );
	}

	@Override
	public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings )
	{
		injectMembersBindings.add( _threadUtils );
	}

	@Override
	public void injectMembers( JsApiMediator object )
	{
		object._threadUtils = _threadUtils.get();
	}
}
