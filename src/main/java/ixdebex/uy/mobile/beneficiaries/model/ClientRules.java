/*
 * Parses a client's id, name and list of Rule objects from JSON, and writes them back in the same
 * shape. Every input key is optional, and a missing or null key leaves the field at its default.
 * The output always writes all three keys, so idCliente is written as 0 when it was absent on
 * input.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientRules {
    private int clientId;
    private String clientName;
    private List<Rule> rules;

    public int getClientId() { return clientId; }

    public void setClientId(int clientId) { this.clientId = clientId; }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public ClientRules(JSONObject clientRules) throws JSONException {
        if (clientRules.has("idCliente") && !clientRules.isNull("idCliente")) {
            this.clientId = clientRules.getInt("idCliente");
        }
        if (clientRules.has("clienteNombre") && !clientRules.isNull("clienteNombre")) {
            this.clientName = clientRules.getString("clienteNombre");
        }
        if (clientRules.has("reglas") && !clientRules.isNull("reglas")) {
            List<Rule> rules = new ArrayList<>();
            JSONArray rulesJSONArray = clientRules.getJSONArray("reglas");
            // Each array element must be a JSON object, or getJSONObject throws JSONException.
            // Rule does the parsing of each rule itself.
            for (int index = 0; index < rulesJSONArray.length(); index++) {
                JSONObject rule = rulesJSONArray.getJSONObject(index);
                rules.add(new Rule(rule));
            }

            this.rules = rules;
        }
    }

    /**
     * Iterates rules directly, so rules must be non-null. An object parsed without reglas has a
     * null list and needs setRules before this call.
     */
    public JSONObject getClientRulesJSONObject() throws JSONException {
        JSONObject clientRules = new JSONObject();
        clientRules.put("idCliente", this.clientId);
        clientRules.put("clienteNombre", this.clientName);

        JSONArray rules = new JSONArray();

        for (Rule rule : this.rules) {
            rules.put(rule.getRuleJSONObject());
        }

        clientRules.put("reglas", rules);

        return clientRules;
    }
}
