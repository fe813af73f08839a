/*
 * Names three marketplaces, plus `NONE` for the absence of one.
 */
package bravimex.hub.library.model;

public enum Marketplace {
    AMAZON,
    GOOGLE,
    SAMSUNG,
    NONE;
}
