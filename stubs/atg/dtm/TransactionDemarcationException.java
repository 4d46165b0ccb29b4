// Stand-in for the framework's atg.dtm.TransactionDemarcationException, written from the REST module's calls: a transaction could not be begun or ended.
package atg.dtm;

public class TransactionDemarcationException extends Exception {
    public TransactionDemarcationException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
