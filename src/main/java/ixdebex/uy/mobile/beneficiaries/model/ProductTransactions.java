/*
 * Plain mutable holder grouping a list of ProductTransaction entries with the last-transaction and
 * last-update dates, a logo URL and a funds value, all kept as strings. It has no JSON or Parcel
 * code, so every field stays null until a caller sets it.
 */
package ixdebex.uy.mobile.beneficiaries.model;

import java.util.List;

public class ProductTransactions
{
    /**
     * The list is stored by reference as passed to setTransactions, so later changes the caller
     * makes to that list show through getTransactions.
     */
    private List<ProductTransaction> transactions;

    private String lastTransactionDate;
    private String lastUpdateDate;
    private String logoURL;
    private String funds;

    public List<ProductTransaction> getTransactions()
    {
        return transactions;
    }

    public void setTransactions(List<ProductTransaction> transactions)
    {
        this.transactions = transactions;
    }

    public String getLastTransactionDate()
    {
        return lastTransactionDate;
    }

    public void setLastTransactionDate(String lastTransactionDate)
    {
        this.lastTransactionDate = lastTransactionDate;
    }

    public String getLastUpdateDate()
    {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate)
    {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getLogoURL()
    {
        return logoURL;
    }

    public void setLogoURL(String logoURL)
    {
        this.logoURL = logoURL;
    }

    public String getFunds()
    {
        return funds;
    }

    public void setFunds(String funds)
    {
        this.funds = funds;
    }
}
