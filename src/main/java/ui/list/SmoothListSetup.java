package ui.list;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.SmoothLinearLayoutManager;

/**
 * Configures a RecyclerView with {@link SmoothLinearLayoutManager}.
 */
public class SmoothListSetup {

    private int preloadCount = 10;

    private boolean enabled = false;

    private RecyclerView recyclerView;

    /**
     * Sets up the RecyclerView with a SmoothLinearLayoutManager.
     *
     * @param context context used to create the layout manager
     * @param recyclerView the RecyclerView to configure
     */
    public SmoothListSetup(Context context, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The layout manager is attached right away, so the RecyclerView already has one when the
        // constructor returns.
        SmoothLinearLayoutManager layoutManager = new SmoothLinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
    }
}
