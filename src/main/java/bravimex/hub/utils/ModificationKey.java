/*
 * Empty class with no fields or methods.
 */
package bravimex.hub.utils;

public class ModificationKey {
}
