/*
 * Couples a name with a JSONArray; both are set by the constructor and returned unchanged by the
 * getters.
 */
package app.events;

import org.json.JSONArray;

public class NamedJsonArray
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

  public NamedJsonArray(String name, JSONArray array)
  {
    this.name = name;
    this.array = array;
  }
}
