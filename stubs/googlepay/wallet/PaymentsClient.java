// Stand-in for Google Pay, a billing service that can't be had here: see README, "Stand-ins".
package wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

/**
 * Takes no payment: every request is answered unpaid (cancelled) unless a test sets the answer.
 */
public class PaymentsClient {

    private static Task<WalletPayment> answer;

    public static void setAnswerForTest(Task<WalletPayment> task) {
        answer = task;
    }

    public Task<WalletPayment> loadPaymentData(JSONObject request) {
        return answer != null ? answer : Tasks.forCanceled();
    }
}
