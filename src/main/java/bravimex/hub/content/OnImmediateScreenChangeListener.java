package bravimex.hub.content;

/** Callbacks provided when there is a change in the screen that the user can see immediately */
public interface OnImmediateScreenChangeListener
{
    /**
     * Called when a screen becomes immediately visible.
     */
    void onImmediateScreenEnter();

    /**
     * Called when a screen is going away.
     */
    void onImmediateScreenExit();
}
