/*
 * Lets an implementer report whether it should count as visible.
 */
package bravimex.hub.folioview.gesture;

public interface VisibilityOverrider {
    boolean actingVisible();
}
