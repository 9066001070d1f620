package app.events;

import org.json.JSONArray;

/**
 * Holds a name together with a JSON array (the favourites lists that FavoritesJob and GetFavoritesJob post).
 */
public class NamedJsonArray3
{
  public String getName()
  {
    return name;
  }

  public JSONArray getArray()
  {
    return array;
  }

  private String name;
  private JSONArray array;

  public NamedJsonArray3(String name, JSONArray array)
  {
    this.name = name;
    this.array = array;
  }
}
