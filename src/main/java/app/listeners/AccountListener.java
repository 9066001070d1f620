package app.listeners;

import app.model.FavoriteAction;

/**
 * Taps on an account, card or favourite row. The FavoriteAction carries the view tapped and the
 * row's item; onItemLongClicked is the row's second action (long press, remove, in-app credit).
 */
public interface AccountListener {

    void onItemClicked(FavoriteAction action);

    void onItemLongClicked(FavoriteAction action);
}
