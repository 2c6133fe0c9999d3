/*
 * Holds one PaymentsClient for the screen's lifetime and asks it for payment data built from the
 * latest GooglePayRequest. A request must be constructed first, or the empty default JSON is sent.
 */
package core;

import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.Task;

import wallet.PaymentsClient;
import wallet.WalletPayment;

public class PaymentViewModel extends ViewModel {

    private final PaymentsClient paymentsClient = new PaymentsClient();

    /**
     * Asks Google Pay for the payment data of the current GooglePayRequest.
     */
    public Task<WalletPayment> getPaymentDataTask() {
        return paymentsClient.loadPaymentData(GooglePayRequest.getPaymentDataRequest());
    }
}
