/*
 * Empty injectable singleton with no fields or methods.
 */
package bravimex.hub.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {
    @Inject
    public JsonUtils() {}
}
