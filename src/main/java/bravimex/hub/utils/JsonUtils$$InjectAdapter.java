/*
 * Dagger binding for JsonUtils, marked singleton; there are no injected fields, so get only calls
 * the constructor.
 */
package bravimex.hub.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("bravimex.hub.utils.JsonUtils", "members/bravimex.hub.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    return new JsonUtils();
  }

}
