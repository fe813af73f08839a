/*
 * Exposes sign-in state to JavaScript as authenticationService. getUpdateJson builds both the init
 * payload and every update, and it reads the token and user name only when the provider is also an
 * EntitlementService. onActivate subscribes to authentication changes and, for an
 * EntitlementService, to token changes; each change pushes a fresh update through sendUpdate. call
 * handles displaySignIn by opening the authentication screen on the UI thread, but only when the
 * user is signed out and the current activity is a LibraryActivity.
 */
package bravimex.hub.jsapi;

import bravimex.hub.LibraryActivity;
import bravimex.hub.MainApplication;
import bravimex.hub.auth.AuthenticationProvider;
import bravimex.hub.debug.log.DpsLog;
import bravimex.hub.debug.log.DpsLogCategory;
import bravimex.hub.entitlement.EntitlementService;
import bravimex.hub.signal.Signal;

import android.app.Activity;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {

  private AuthenticationProvider _authenticationProvider;
  private Signal.Handler<Boolean> _authenticationChangedHandler = null;
  private Signal.Handler<String> _tokenChangedHandler = null;

  @Inject
  AuthenticationApi(AuthenticationProvider authProvider) {
    _authenticationProvider = authProvider;
  }

  @Override
  public String getName() {
    return "authenticationService";
  }

  @Override
  public JSONObject onActivate() {
    _authenticationChangedHandler = new Signal.Handler<Boolean>() {
      @Override
      public void onDispatch(Boolean isAuthenticated) {
        try {
          // A null path leaves path out of the message, because org.json removes a key whose value
          // is null.
          sendUpdate(getUpdateJson(null, isAuthenticated));
        } catch (JSONException e) {
          DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
      }
    };
    _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

    if (_authenticationProvider instanceof EntitlementService) {
      _tokenChangedHandler = new Signal.Handler<String>() {
        @Override
        public void onDispatch(String token) {
          try {
            // Token updates pass a null authentication flag, so they carry only the token, without
            // isUserAuthenticated or userName.
            sendUpdate(getTokenUpdateJson(null));
          } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
          }
        }
      };
      ((EntitlementService) _authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
    }
    return super.onActivate();
  }

  @Override
  protected JSONObject getInitJson() {
    JSONObject dataJson = null;
    try {
      dataJson = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
    return dataJson;
  }

  @Override
  protected void call(JsApiAction action) {
    try {
      String methodName = action.data.getString("method");
      if (methodName.equals("displaySignIn")) {
        // Signed-in users and other activities get no reaction. Method names other than
        // displaySignIn are ignored without a log entry.
        if (!_authenticationProvider.isAuthenticated()) {
          Activity currentActivity = MainApplication.getCurrentActivity();
          if (currentActivity instanceof LibraryActivity) {
            // showAuthentication changes the activity's UI, so it is posted to the UI thread
            // whatever thread call runs on.
            currentActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ((LibraryActivity) currentActivity).showAuthentication();
              }
            });
          }
        }
      }
    }
    catch (JSONException e){
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }

  private JSONObject getTokenUpdateJson(String path) throws JSONException {
    return getUpdateJson(path, null);
  }

  /**
   * Builds {path, update:{token}} and adds isUserAuthenticated and userName only when
   * isAuthenticated is non-null. A null token or user name becomes an empty string. Example: a
   * signed-in user with no token gives update {isUserAuthenticated:true, userName:name, token:""}.
   */
  private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
    JSONObject dataJson = new JSONObject();
    JSONObject updateJson = new JSONObject();

    String token = null;
    String username = null;

    if (_authenticationProvider instanceof EntitlementService) {
      EntitlementService entitlementService = (EntitlementService) _authenticationProvider;
      token = entitlementService.getToken();
      username = entitlementService.getUserName();
    }

    dataJson.put("path", path);

    if (isAuthenticated != null) {
      updateJson.put("isUserAuthenticated", isAuthenticated);
      updateJson.put("userName", username == null ? "" : username);
    }

    updateJson.put("token", token == null ? "" : token);
    dataJson.put("update", updateJson);

    return dataJson;
  }
}
