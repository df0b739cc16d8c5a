/*
 * A menu entry holding an action id, a name and an enabled flag read from JSON. It also has an
 * icon resource id, which only setIconResourceId assigns.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import org.json.JSONException;
import org.json.JSONObject;

public class IxdebexMenuItem {
    private int actionId;
    private String name;
    private boolean enabled;
    private int iconResourceId;

    public int getActionId() { return actionId; }

    public void setActionId(int actionId) { this.actionId = actionId; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    /**
     * Each key is optional. A missing or JSON null value leaves the field at 0, null or false, so
     * an item without habilitado counts as disabled.
     */
    public IxdebexMenuItem(JSONObject menuItemJSONObject) throws JSONException {
        if (menuItemJSONObject.has("idAccion") && !menuItemJSONObject.isNull("idAccion")) {
            this.actionId = menuItemJSONObject.getInt("idAccion");
        }
        if (menuItemJSONObject.has("nombre") && !menuItemJSONObject.isNull("nombre")) {
            this.name = menuItemJSONObject.getString("nombre");
        }
        if (menuItemJSONObject.has("habilitado") && !menuItemJSONObject.isNull("habilitado")) {
            enabled = menuItemJSONObject.getBoolean("habilitado");
        }
    }
}
