/*
 * Supplies the map and list JsonParser fills; null results fall back to defaults.
 */
package app.json2;

import java.util.List;
import java.util.Map;

public interface JsonNode {
    public Map getObject();
    public List getArray();
}
