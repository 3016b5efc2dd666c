package app.callbacks;

/**
 * Callback interface for handling user actions.
 */
public interface ActionListener {
    /**
     * Called for the primary action.
     */
    void onPrimaryAction();

    /**
     * Called for the secondary action.
     */
    void onSecondaryAction();

    /**
     * Called on cancellation.
     */
    void onCancel();
}
