package bravimex.hub.model;

/**
 * The two ways a device, a folio or a preview can be held.
 */
public enum Orientation {
	PORTRAIT,
	LANDSCAPE
}
