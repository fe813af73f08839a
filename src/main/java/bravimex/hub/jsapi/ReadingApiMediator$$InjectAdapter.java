/*
 * Wires ReadingApiMediator's dependencies into Dagger's runtime binding graph. attach looks up one
 * binding per injected API field, plus a members binding for JsApiMediator. getDependencies
 * reports all of them to the graph. injectMembers fills the target's fields from each binding and
 * then hands the same object to the parent's injector. attach must run before the other two
 * methods, because until then every binding field is null.
 */
package bravimex.hub.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator> {
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
    // The null provide key means this binding only injects members into an instance built
    // elsewhere; it offers no get() that constructs one.
    super(null, "members/bravimex.hub.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>)linker.requestBinding("bravimex.hub.jsapi.TransactionApi", ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>)linker.requestBinding("bravimex.hub.jsapi.DialogApi", ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>)linker.requestBinding("bravimex.hub.jsapi.DeviceApi", ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>)linker.requestBinding("bravimex.hub.jsapi.ConfigurationApi", ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>)linker.requestBinding("bravimex.hub.jsapi.AnalyticsApi", ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>)linker.requestBinding("bravimex.hub.jsapi.ReadingApi", ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>)linker.requestBinding("bravimex.hub.jsapi.FolioDataApi", ReadingApiMediator.class);
    // Requests the parent class's members binding so that fields declared on JsApiMediator are
    // injected too; unlike the lookups above, this call passes the extra flags false and true.
    supertype = (Binding<JsApiMediator>)linker.requestBinding("members/bravimex.hub.jsapi.JsApiMediator", ReadingApiMediator.class, false, true);
  }

  /**
   * Used internally get dependencies according to the object graph.
   */
  @Override

  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight are listed as member-injection dependencies, since none of them is a constructor
    // argument.
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields annotated with @Inject.
   */
  @Override
  public void injectMembers(ReadingApiMediator object) {
    // The fields are assigned directly, which relies on ReadingApiMediator declaring them without
    // a private modifier in this same package.
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    // Runs after the subclass fields are set, so the parent's injector fills its own fields on the
    // same object.
    supertype.injectMembers(object);
  }

}
