// Stand-in for the framework's atg.dtm.TransactionDemarcation, written from the REST module's calls: begins a transaction when none is active and ends only the one it began.
package atg.dtm;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class TransactionDemarcation {
    private TransactionManager mTransactionManager;
    private boolean mBegun;

    public TransactionDemarcation() {
    }

    public void begin(TransactionManager pTransactionManager) throws TransactionDemarcationException {
        if (pTransactionManager == null)
            return;
        try {
            if (pTransactionManager.getStatus() == Status.STATUS_NO_TRANSACTION) {
                pTransactionManager.begin();
                mTransactionManager = pTransactionManager;
                mBegun = true;
            }
        }
        catch (Exception e) {
            throw new TransactionDemarcationException("Cannot begin a transaction", e);
        }
    }

    // Commits, or rolls back when asked, the transaction begin started; returns the transaction status.
    public int end(boolean pRollback) throws TransactionDemarcationException {
        if (!mBegun)
            return Status.STATUS_NO_TRANSACTION;
        mBegun = false;
        try {
            if (pRollback) {
                mTransactionManager.rollback();
                return Status.STATUS_ROLLEDBACK;
            }
            mTransactionManager.commit();
            return Status.STATUS_COMMITTED;
        }
        catch (Exception e) {
            throw new TransactionDemarcationException("Cannot end the transaction", e);
        }
    }
}
