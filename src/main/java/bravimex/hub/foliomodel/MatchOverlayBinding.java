package bravimex.hub.foliomodel;

/**
 * A type of {@link IOverlayBinding} that defines behavior that may be triggered when a model change occurs in response to user interaction.
 */
public class MatchOverlayBinding implements IOverlayBinding
{
    /**
     * All fields are plain strings that start null, and nothing here validates them.
     */
    public String target;
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
}
