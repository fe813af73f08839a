/*
 * Fills the service fields of a LibraryApiMediator, then the fields it inherits from
 * JsApiMediator. attach resolves one binding per service type plus the JsApiMediator members
 * binding, and getDependencies lists all of them as members-injection dependencies. injectMembers
 * sets each field from its binding and finally delegates to the superclass binding for
 * _threadUtils. The fields are assigned directly, which works because they have package access and
 * this class is in their package.
 */
package bravimex.hub.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * LibraryApiMediator$$InjectAdapter is a Linker.Binding sub-class that is responsible
 * for performing dependency injection on an instance of this class.
 * 
 */
public final class LibraryApiMediator$$InjectAdapter
	extends Binding<LibraryApiMediator>
	implements MembersInjector<LibraryApiMediator>
{

	private Binding<AnalyticsApi> _analyticsApi;
	private Binding<AuthenticationApi> _authenticationApi;
	private Binding<ConfigurationApi> _configurationApi;
	private Binding<DeviceApi> _deviceApi;
	private Binding<DialogApi> _dialogApi;
	private Binding<LibraryApi> _libraryApi;
	private Binding<SettingsApi> _settingsApi;
	private Binding<TransactionApi> _transactionApi;
	private Binding<JsApiMediator> supertype;

	public LibraryApiMediator$$InjectAdapter()
	{
		// The null provide key means the graph never constructs a LibraryApiMediator, because its
		// constructor needs a WebView; callers create it and the graph only injects its members.
		super( null, "members/bravimex.hub.jsapi.LibraryApiMediator", false, LibraryApiMediator.class );
	}

	@Override
	public void attach( Linker linker )
	{
		_authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding( "bravimex.hub.jsapi.AuthenticationApi", LibraryApiMediator.class );
		_libraryApi = (Binding<LibraryApi>) linker.requestBinding( "bravimex.hub.jsapi.LibraryApi", LibraryApiMediator.class );
		_transactionApi = (Binding<TransactionApi>) linker.requestBinding( "bravimex.hub.jsapi.TransactionApi", LibraryApiMediator.class );
		_dialogApi = (Binding<DialogApi>) linker.requestBinding( "bravimex.hub.jsapi.DialogApi", LibraryApiMediator.class );
		_deviceApi = (Binding<DeviceApi>) linker.requestBinding( "bravimex.hub.jsapi.DeviceApi", LibraryApiMediator.class );
		_settingsApi = (Binding<SettingsApi>) linker.requestBinding( "bravimex.hub.jsapi.SettingsApi", LibraryApiMediator.class );
		_configurationApi = (Binding<ConfigurationApi>) linker.requestBinding( "bravimex.hub.jsapi.ConfigurationApi", LibraryApiMediator.class );
		_analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding( "bravimex.hub.jsapi.AnalyticsApi", LibraryApiMediator.class );
		// This requests JsApiMediator's members binding rather than a provider, so only that
		// class's fields are injected and no separate object is built.
		supertype = (Binding<JsApiMediator>) linker.requestBinding( "members/bravimex.hub.jsapi.JsApiMediator", LibraryApiMediator.class, false, true );
	}

	@Override
	public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings )
	{
		injectMembersBindings.add( _authenticationApi );
		injectMembersBindings.add( _libraryApi );
		injectMembersBindings.add( _transactionApi );
		injectMembersBindings.add( _dialogApi );
		injectMembersBindings.add( _deviceApi );
		injectMembersBindings.add( _settingsApi );
		injectMembersBindings.add( _configurationApi );
		injectMembersBindings.add( _analyticsApi );
		injectMembersBindings.add( supertype );
	}

	@Override
	public void injectMembers( LibraryApiMediator object )
	{
		// All eight fields must be set before LibraryApiMediator's constructor body continues,
		// because it reads each of them to fill _services.
		object._authenticationApi = _authenticationApi.get();
		object._libraryApi = _libraryApi.get();
		object._transactionApi = _transactionApi.get();
		object._dialogApi = _dialogApi.get();
		object._deviceApi = _deviceApi.get();
		object._settingsApi = _settingsApi.get();
		object._configurationApi = _configurationApi.get();
		object._analyticsApi = _analyticsApi.get();
		supertype.injectMembers( object );
	}
}
