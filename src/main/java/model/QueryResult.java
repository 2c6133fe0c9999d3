/*
 * Plain holder for a query answer's fields, all kept as the strings received, plus the raw
 * response text. Every field starts null and changes only through its setter.
 */
package model;

/**
 * The gateway's answer to a payment query.
 */
public class QueryResult {

    private String txnExists;
    private String txnStatus;
    private String txnMessage;
    private String queryDesc;
    /**
     * The whole answer as text, kept beside the separate fields.
     */
    private String rawResponse;

    public String getTxnExists() {
        return txnExists;
    }

    public void setTxnExists(String txnExists) {
        this.txnExists = txnExists;
    }

    public String getTxnStatus() {
        return txnStatus;
    }

    public void setTxnStatus(String txnStatus) {
        this.txnStatus = txnStatus;
    }

    public String getTxnMessage() {
        return txnMessage;
    }

    public void setTxnMessage(String txnMessage) {
        this.txnMessage = txnMessage;
    }

    public String getQueryDesc() {
        return queryDesc;
    }

    public void setQueryDesc(String queryDesc) {
        this.queryDesc = queryDesc;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }
}
