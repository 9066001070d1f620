package app.listeners;

import app.model.FavouriteSelection;

/**
 * A favourite chosen from a favourites list.
 */
public interface FavoriteActionListener {

    void onFavouriteAction(FavouriteSelection selection);
}
