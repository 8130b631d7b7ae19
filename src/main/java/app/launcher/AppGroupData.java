/*
 * Holds one app group's id and display name and converts it to and from a JSON object with "id"
 * and "name" keys. Missing keys read back as empty strings.
 */
package app.launcher;

import org.json.JSONException;
import org.json.JSONObject;

public class AppGroupData {

    public String id;
    public String name;

    public AppGroupData(String id, String name) {
        this.id = id;
        this.name = name;
    }

    static public AppGroupData fromJson(JSONObject object) {
        return new AppGroupData(object.optString("id"), object.optString("name"));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("name", name);
    }
}
