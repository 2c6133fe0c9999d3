/*
 * Receives a payment query's outcome: the result, or the exception that ended the query.
 */
package callback;

import model.QueryResult;

public interface QueryCallback {

    void onSuccess(QueryResult result);

    void onFailure(Exception exception);
}
