/*
 * Wraps a named JSONArray together with row and column counts. The name and array are fixed by the
 * constructor. The rows and cols fields start at zero and change only through their setters.
 */
package app.events;

import org.json.JSONArray;

public class CountedJsonArray
{
    public JSONArray getArray()
    {
        return array;
    }

    private String name;

    public int getCols()
    {
        return cols;
    }

    public int getRows()
    {
        return rows;
    }

    public String getName()
    {
        return name;
    }

    private int rows;
    private int cols;

    /**
     * The counts are stored as given; nothing here compares them with the array's actual length.
     */
    public void setCols(int cols)
    {
        this.cols = cols;
    }

    public void setRows(int rows)
    {
        this.rows = rows;
    }

    private JSONArray array;

    public CountedJsonArray(String name, JSONArray array)
    {
        this.name = name;
        this.array = array;
    }

}
