/*
 * Holds one server reply about rules for a beneficiary: its id, a free-text instructions string
 * and a list of ClientRules. It has plain getters and setters with no checks, so any field may
 * stay at its default of 0 or null.
 */
package ixdebex.uy.mobile.beneficiaries.model.server_response;

import ixdebex.uy.mobile.beneficiaries.model.ClientRules;

import java.util.List;

public class GetRulesResponse {
    private int beneficiaryId;
    private String instructions;
    private List<ClientRules> clientRules;

    public int getBeneficiaryId() {
        return beneficiaryId;
    }

    public void setBeneficiaryId(int beneficiaryId) {
        this.beneficiaryId = beneficiaryId;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public List<ClientRules> getClientRules() {
        return clientRules;
    }

    public void setClientRules(List<ClientRules> clientRules) {
        this.clientRules = clientRules;
    }
}
