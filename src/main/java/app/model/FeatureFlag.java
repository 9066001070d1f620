/*
 * Represents one feature toggle read from JSON by fromJson, which changes this instance and
 * returns it.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class FeatureFlag implements Serializable {
    private String title = "";

    public int getId() {
        return id;
    }

    private int id = 0;
    private String subtitle = "";
    private int priority = 0;
    private boolean enabled = false;
    private boolean highlighted = false;
    private boolean newFeature = false;

    public FeatureFlag(){}

    public FeatureFlag fromJson(JSONObject obj){
        try{
            // Each field is set only when its key exists and is not JSON null, so an absent key
            // keeps the current value instead of resetting it. The JSON key highlight feeds the
            // field highlighted.
            if(obj.has("id")&&!obj.isNull("id"))
                this.id = obj.getInt("id");

            if(obj.has("enabled")&&!obj.isNull("enabled"))
                this.enabled = obj.getBoolean("enabled");

            if(obj.has("highlight")&&!obj.isNull("highlight"))
                this.highlighted = obj.getBoolean("highlight");

            if(obj.has("newFeature")&&!obj.isNull("newFeature"))
                this.newFeature = obj.getBoolean("newFeature");

        }catch (Exception ignored){

        }
        return this;
    }
}
