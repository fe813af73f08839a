package bravimex.hub.library.model;

import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.configuration.SettingsService;
import bravimex.hub.library.operation.OperationFactory;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.persistence.PersistenceManager;
import bravimex.hub.signal.SignalFactory;
import bravimex.hub.utils.AssetUtils;
import bravimex.hub.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dependency binding that handles dependency injection for LibraryModel instances
 * 
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel>
{
	/**
	 * Constructor parameter, separate from the injected field signalFactoryBinding below.
	 */
	private Binding<SignalFactory> signalFactoryParameterBinding;
	private Binding<AuthenticationProvider> authenticationProviderBinding;
	private Binding<PersistenceManager> persistenceManagerBinding;
	private Binding<OperationFactory> operationFactoryBinding;
	private Binding<BackgroundExecutor> executorBinding;
	private Binding<SignalFactory> signalFactoryBinding;
	private Binding<FolioFactory> folioFactoryBinding;
	private Binding<AssetUtils> assetUtilsBinding;
	private Binding<SettingsService> settingsServiceBinding;
	
	/**
	 * Create an adapter for injecting {@link LibraryModel} instances
	 */
	public LibraryModel$$InjectAdapter()
	{
		// The arguments are the provide key and the members key for LibraryModel. true marks the
		// binding as a singleton, matching @Singleton.
		super("bravimex.hub.library.model.LibraryModel", "members/bravimex.hub.library.model.LibraryModel", true, LibraryModel.class);
	} // end LibraryModel$$InjectAdapter()
	
	/**
	 * Set up Dagger dependencies prior to use
	 * 
	 * @param linker The linker managing dependencies
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		// SignalFactory is requested twice under the same key, once for the constructor and once
		// for the field, so both resolve to the same binding.
		signalFactoryParameterBinding = (Binding<SignalFactory>)linker.requestBinding("bravimex.hub.signal.SignalFactory", LibraryModel.class);
		authenticationProviderBinding = (Binding<AuthenticationProvider>)linker.requestBinding("bravimex.hub.auth.AuthenticationProvider", LibraryModel.class);
		persistenceManagerBinding = (Binding<PersistenceManager>)linker.requestBinding("bravimex.hub.persistence.PersistenceManager", LibraryModel.class);
		operationFactoryBinding = (Binding<OperationFactory>)linker.requestBinding("bravimex.hub.library.operation.OperationFactory", LibraryModel.class);
		executorBinding = (Binding<BackgroundExecutor>)linker.requestBinding("bravimex.hub.utils.concurrent.BackgroundExecutor", LibraryModel.class);
		signalFactoryBinding = (Binding<SignalFactory>)linker.requestBinding("bravimex.hub.signal.SignalFactory", LibraryModel.class);
		folioFactoryBinding = (Binding<FolioFactory>)linker.requestBinding("bravimex.hub.model.FolioFactory", LibraryModel.class);
		assetUtilsBinding = (Binding<AssetUtils>)linker.requestBinding("bravimex.hub.utils.AssetUtils", LibraryModel.class);
		settingsServiceBinding = (Binding<SettingsService>)linker.requestBinding("bravimex.hub.configuration.SettingsService", LibraryModel.class);
	} // end attach(Linker)
	
	/**
	 * Get the dependencies handled by the library model
	 * 
	 * @param getBindings The full bindings
	 * @param injectMembersBindings The bindings to be included in member injection
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Constructor parameters go in getBindings, and @Inject fields go in
		// injectMembersBindings.
		getBindings.add(signalFactoryParameterBinding);
		getBindings.add(authenticationProviderBinding);
		injectMembersBindings.add(persistenceManagerBinding);
		injectMembersBindings.add(operationFactoryBinding);
		injectMembersBindings.add(executorBinding);
		injectMembersBindings.add(signalFactoryBinding);
		injectMembersBindings.add(folioFactoryBinding);
		injectMembersBindings.add(assetUtilsBinding);
		injectMembersBindings.add(settingsServiceBinding);
	} // end getDependencies(Set, Set)
	
	/**
	 * Provide an instance of library model with dependencies injected
	 * 
	 * @return The new LibraryModel instance
	 */
	@Override
	public LibraryModel get()
	{
		// Fields are still null while the constructor runs, so the constructor may only use its
		// two parameters.
		LibraryModel libraryModel = new LibraryModel(signalFactoryParameterBinding.get(), authenticationProviderBinding.get());
		injectMembers(libraryModel);
		return libraryModel;
	} // end get
	
	/**
	 * Inject dependencies into the given library model
	 * 
	 * @param libraryModel The library model requiring dependency injection
	 */
	@Override
	public void injectMembers(LibraryModel libraryModel)
	{
		// Each @Inject field of LibraryModel must be assigned here. A field missing from this list
		// stays null.
		libraryModel._persistenceManager = persistenceManagerBinding.get();
		libraryModel._operationFactory = operationFactoryBinding.get();
		libraryModel._executor = executorBinding.get();
		libraryModel._signalFactory = signalFactoryBinding.get();
		libraryModel._folioFactory = folioFactoryBinding.get();
		libraryModel._assetUtils = assetUtilsBinding.get();
		libraryModel._settingsService = settingsServiceBinding.get();
	} // end injectMembers(LibraryModel)
} // end class LibraryModel$$InjectAdapter
