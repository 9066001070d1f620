/*
 * findSnapView chooses the item to settle on from the first or last visible position according to
 * gravity. calculateDistanceToFinalSnap returns the x and y scroll that brings that item's edge to
 * the padded edge of the list. The orientation helpers are created on first use per axis and then
 * kept, so they stay bound to the layout manager they were built from. rtl is read only for START
 * and END, when attaching. With a listener, a scroll listener reports the first or last completely
 * visible position each time scrolling goes idle.
 */
package app.ui;

import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

// Snaps RecyclerView items to the edge given by the gravity and reports the snapped position.
public class GravitySnapHelper extends LinearSnapHelper {

    private final int gravity;
    private boolean rtl;
    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;
    private SnapListener snapListener;
    private boolean hasSnapView;

    private static final int TOP = Gravity.TOP;
    private static final int BOTTOM = Gravity.BOTTOM;
    private static final int START = Gravity.START;
    private static final int END = Gravity.END;

    public GravitySnapHelper(int gravity, SnapListener snapListener) {
        // Only the four plain constants pass; a combination such as START | TOP is rejected.
        if (gravity != START && gravity != END && gravity != BOTTOM && gravity != TOP) {
            throw new IllegalArgumentException("Invalid gravity value. Use START | END | BOTTOM | TOP constants");
        }

        this.gravity = gravity;
        this.snapListener = snapListener;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return verticalHelper;
    }

    /**
     * With rtl set and fromEnd false it defers to distanceToEnd with fromEnd true, which skips the
     * rtl branch, so the pair never recurses more than once. Otherwise it returns how far the
     * item's decorated end lies past the end padding.
     */
    private int distanceToStart(View targetView, OrientationHelper helper, boolean fromEnd) {
        if (rtl && !fromEnd) return distanceToEnd(targetView, helper, true);

        return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
    }

    /**
     * Returns how far the item's decorated start lies from the start padding; in RTL it measures
     * the end side instead, through distanceToStart.
     */
    private int distanceToEnd(View targetView, OrientationHelper helper, boolean fromEnd) {
        if (rtl && !fromEnd) return distanceToStart(targetView, helper, true);

        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    /**
     * Returns null when the layout manager is not linear or there is no last position. Past 0.5
     * and not alignStart gives this child. alignStart gives null, so no snap happens. Otherwise
     * the view at the previous position is used.
     */
    private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            int firstChild = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

            if (firstChild == RecyclerView.NO_POSITION) {
                return null;
            }

            View child = layoutManager.findViewByPosition(firstChild);

            // Example, LTR: a total space of 1000 and a last item starting at 880 and 200 wide
            // give 120 visible, so percentVisible is 0.6.
            float parentStart = rtl ? helper.getDecoratedEnd(child) : helper.getTotalSpace() - helper.getDecoratedStart(child);
            float percentVisible = parentStart / helper.getDecoratedMeasurement(child);
            boolean alignStart = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() == 0;

            if (percentVisible > 0.5f && !alignStart) {
                return child;
            } else if (alignStart) {
                return null;
            } else {
                return layoutManager.findViewByPosition(firstChild - 1);
            }
        }

        return null;
    }

    private View findEndView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (layoutManager instanceof LinearLayoutManager) {
            // Used for START and TOP, starting from the first visible item.
            int lastChild = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

            if (lastChild == RecyclerView.NO_POSITION) {
                return null;
            }

            View child = layoutManager.findViewByPosition(lastChild);

            float childEnd = rtl ? helper.getTotalSpace() - helper.getDecoratedStart(child) : helper.getDecoratedEnd(child);
            // Example, LTR: an item 200 wide ending at 120 is 0.6 visible, so it is chosen unless
            // the last item is fully shown; at 0.4 the next position is used.
            float percentVisible = childEnd / helper.getDecoratedMeasurement(child);
            // When the last item is completely visible no snap view is returned, leaving the list
            // where the scroll stopped.
            boolean alignEnd = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1;

            if (percentVisible > 0.5f && !alignEnd) {
                return child;
            } else if (alignEnd) {
                return null;
            } else {
                return layoutManager.findViewByPosition(lastChild + 1);
            }
        }

        return null;
    }

    private int getSnapPosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int snapPosition = -1;
            // -1 equals RecyclerView.NO_POSITION, and the finders also return it when no item is
            // completely visible, so nothing is reported then.
            if (gravity == START || gravity == TOP) {
                snapPosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
            } else if (gravity == END || gravity == BOTTOM) {
                snapPosition = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
            }
            return snapPosition;
        }
        return RecyclerView.NO_POSITION;
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                hasSnapView = false;
            }

            // Reports on every transition to idle, even when the position has not changed since
            // the last report.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && snapListener != null) {
                int snapPosition = getSnapPosition(recyclerView);
                if (snapPosition != RecyclerView.NO_POSITION) {
                    snapListener.onSnapPositionChanged(snapPosition);
                }
                hasSnapView = false;
            }
        }
    };

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        if (recyclerView != null) {
            if (gravity == START || gravity == END) {
                // Read once per attach; a later change of layout direction takes effect only after
                // attaching again.
                rtl = recyclerView.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            }

            if (snapListener != null) {
                recyclerView.addOnScrollListener(scrollListener);
            }
        }
        // super may throw IllegalStateException if the RecyclerView already has an
        // OnFlingListener.
        super.attachToRecyclerView(recyclerView);
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];

        // out[0] is the x distance and out[1] the y distance; an axis that cannot scroll gets 0.
        if (layoutManager.canScrollHorizontally()) {
            if (gravity == START) {
                // For START, distanceToEnd gives the item's start minus the start padding. In the
                // earlier example, the item starting at -80 scrolls by -80 to sit at the edge.
                out[0] = distanceToEnd(targetView, getHorizontalHelper(layoutManager), false);
            } else {
                out[0] = distanceToStart(targetView, getHorizontalHelper(layoutManager), false);
            }
        } else {
            out[0] = 0;
        }

        if (layoutManager.canScrollVertically()) {
            if (gravity == TOP) {
                out[1] = distanceToEnd(targetView, getVerticalHelper(layoutManager), false);
            } else {
                out[1] = distanceToStart(targetView, getVerticalHelper(layoutManager), false);
            }
        } else {
            out[1] = 0;
        }

        return out;
    }

    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        View snapView = null;
        if (layoutManager instanceof LinearLayoutManager) {
            // START and TOP take the first visible item through findEndView; END and BOTTOM take
            // the last visible one through findStartView.
            if (gravity == START) {
                snapView = findEndView(layoutManager, getHorizontalHelper(layoutManager));
            } else if (gravity == END) {
                snapView = findStartView(layoutManager, getHorizontalHelper(layoutManager));
            } else if (gravity == BOTTOM) {
                snapView = findStartView(layoutManager, getVerticalHelper(layoutManager));
            } else if (gravity == TOP) {
                snapView = findEndView(layoutManager, getVerticalHelper(layoutManager));
            }
        }

        hasSnapView = snapView != null;

        return snapView;
    }

    /**
     * Called with the item position found when scrolling becomes idle.
     */
    public interface SnapListener {
        void onSnapPositionChanged(int position);
    }
}
