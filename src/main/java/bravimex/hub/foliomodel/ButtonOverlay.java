package bravimex.hub.foliomodel;

/**
 * A user interface element which supports interactive buttons which have normal / pressed / disabled states and which respond to clicks with actions.
 */
public class ButtonOverlay extends BindableOverlay
{
    /**
     * All state assets start null until assigned.
     */
    public Asset portraitNormalAsset;
    public Asset landscapeNormalAsset;
    public Asset portraitDownAsset;
    public Asset landscapeDownAsset;
    public Asset portraitDisabledAsset;
    public Asset landscapeDisabledAsset;
    public Asset landscapeSelectedAsset;
    /**
     * The state transition duration uses the same default of 500 as MultiStateOverlay.
     */
    public int stateTransitionDuration = 500;

    public ButtonOverlay(final String id)
    {
        super(id);
    }
}
