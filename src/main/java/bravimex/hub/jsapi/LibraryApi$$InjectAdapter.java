/*
 * Builds LibraryApi instances for the dependency graph and fills the fields they inherit. attach
 * resolves the LibraryModel binding for the constructor and the members binding of
 * FolioApiService. get constructs the object with the model and then calls injectMembers, which
 * hands it to the FolioApiService binding, since LibraryApi declares no @Inject fields of its own.
 */
package bravimex.hub.jsapi;

import bravimex.hub.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * LibraryApi$$InjectAdapter is a Linker.Binding sub-class that is responsible
 * for performing dependency injection on an instance of this class.
 * 
 */
public final class LibraryApi$$InjectAdapter
	extends Binding<LibraryApi>
	implements Provider<LibraryApi>, MembersInjector<LibraryApi>
{

	private Binding<LibraryModel> libraryModel;
	private Binding<FolioApiService> supertype;

	public LibraryApi$$InjectAdapter()
	{
		// The true flag matches LibraryApi's @Singleton annotation.
		super( "bravimex.hub.jsapi.LibraryApi", "members/bravimex.hub.jsapi.LibraryApi", true, LibraryApi.class );
	}

	@Override
	public void attach( Linker linker )
	{
		libraryModel = (Binding<LibraryModel>) linker.requestBinding( "bravimex.hub.library.model.LibraryModel", LibraryApi.class );
		supertype = (Binding<FolioApiService>) linker.requestBinding( "members/bravimex.hub.jsapi.FolioApiService", LibraryApi.class, false, true );
	}

	@Override
	public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings )
	{
		// The model is a constructor dependency, so it goes into getBindings; the superclass
		// binding is only needed for member injection.
		getBindings.add( libraryModel );
		injectMembersBindings.add( supertype );
	}

	@Override
	public LibraryApi get()
	{
		LibraryApi result = new LibraryApi( libraryModel.get() );
		injectMembers( result );
		return result;
	}

	@Override
	public void injectMembers( LibraryApi object )
	{
		supertype.injectMembers( object );
	}
}
