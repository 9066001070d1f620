/*
 * Couples a query string with a CompanyDetails result. The class only stores both as given and
 * performs no lookup itself.
 */
package app.events;

import app.ewa.model.CompanyDetails;

public class SearchResult
{
    public CompanyDetails getResult()
    {
        return result;
    }

    public String getQuery()
    {
        return query;
    }

    String query;
    CompanyDetails result;

    public SearchResult(String query, CompanyDetails result)
    {
        this.query = query;
        this.result = result;
    }
}
