/*
 * Passes touches that land outside a dialog's content area to the dialog's own touch handling. The
 * constructor keeps the dialog's left and top offsets and the window touch slop. Each touch
 * rebuilds the content rectangle from those offsets plus the content view's current position and
 * size.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {

    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect dialogBounds) {
        this.dialog = dialog;
        this.left = dialogBounds.left;
        this.top = dialogBounds.top;

        ViewConfiguration vc = ViewConfiguration.get(dialog.getContext());
        touchSlop = vc.getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // v must contain a view with the id android.R.id.content.
        View contentView = v.findViewById(android.R.id.content);

        int dialogLeft = this.left + contentView.getLeft();
        int dialogRight = dialogLeft + contentView.getWidth();
        int dialogTop = this.top + contentView.getTop();
        int dialogBottom = dialogTop + contentView.getHeight();

        RectF rectF = new RectF(dialogLeft, dialogTop, dialogRight, dialogBottom);
        if (rectF.contains(event.getX(), event.getY())) {
            // Returning false leaves touches inside the content unconsumed.
            return false;
        }

        MotionEvent copy = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            copy.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        // Before API 28 the copy also becomes ACTION_DOWN at (-(slop + 1), -(slop + 1)),
        // overriding any ACTION_OUTSIDE; with a slop of 16 that is (-17, -17).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // place the event beyond the touch slop, outside the window
            copy.setAction(MotionEvent.ACTION_DOWN);

            int offset = touchSlop + 1;
            copy.setLocation(-offset, -offset);
        }

        v.performClick();
        return dialog.onTouchEvent(copy);
    }
}
