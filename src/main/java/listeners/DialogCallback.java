package listeners;

/**
 * Buttons of the error and warning dialogs (showErrorDialog, showWarningDialog): the positive
 * button, and the negative one (or the dialog closing without the positive button).
 */
public interface DialogCallback {

    void onPositiveClick();

    void onNegativeClick();
}
