/*
 * Builds ReadingApi instances for the dependency graph. attach resolves the FolioViewModel binding
 * needed by the constructor and the FolioApiService members binding. get constructs the object
 * with the view model, then injectMembers passes it to the superclass binding, the only source of
 * injected fields for this type.
 */
package bravimex.hub.jsapi;

import bravimex.hub.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ReadingApi$$InjectAdapter is a Linker.Binding sub-class that is responsible
 * for performing dependency injection on an instance of this class.
 * 
 */
public final class ReadingApi$$InjectAdapter
	extends Binding<ReadingApi>
	implements Provider<ReadingApi>, MembersInjector<ReadingApi>
{

	private Binding<FolioViewModel> folioViewModel;
	private Binding<FolioApiService> supertype;

	public ReadingApi$$InjectAdapter()
	{
		// The true flag matches ReadingApi's @Singleton annotation, so the graph reuses one
		// instance.
		super( "bravimex.hub.jsapi.ReadingApi", "members/bravimex.hub.jsapi.ReadingApi", true, ReadingApi.class );
	}

	@Override
	public void attach( Linker linker )
	{
		folioViewModel = (Binding<FolioViewModel>) linker.requestBinding( "bravimex.hub.folioview.model.FolioViewModel", ReadingApi.class );
		supertype = (Binding<FolioApiService>) linker.requestBinding( "members/bravimex.hub.jsapi.FolioApiService", ReadingApi.class, false, true );
	}

	@Override
	public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings )
	{
		getBindings.add( folioViewModel );
		injectMembersBindings.add( supertype );
	}

	@Override
	public ReadingApi get()
	{
		ReadingApi result = new ReadingApi( folioViewModel.get() );
		injectMembers( result );
		return result;
	}

	@Override
	public void injectMembers( ReadingApi object )
	{
		supertype.injectMembers( object );
	}
}
