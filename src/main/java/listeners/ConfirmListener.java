package listeners;

/**
 * Buttons of the confirm and permission dialogs (showConfirmDialog, showPermissionDialog).
 */
public interface ConfirmListener {

    void onConfirm();

    void onCancel();
}
