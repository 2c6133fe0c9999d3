// Stand-in for Google Pay, a billing service that can't be had here: see README, "Stand-ins".
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import wallet.WalletPayment;

/**
 * Turns the finished payment data task into a TaskResult, without another screen.
 */
public class PaymentDataContract extends ActivityResultContract<Task<WalletPayment>, TaskResult> {

    @Override
    public Intent createIntent(Context context, Task<WalletPayment> task) {
        return new Intent();
    }

    @Override
    public TaskResult parseResult(int resultCode, Intent intent) {
        return new TaskResult(Status.RESULT_CANCELED, null);
    }

    @Override
    public SynchronousResult<TaskResult> getSynchronousResult(Context context, Task<WalletPayment> task) {
        if (task.isSuccessful()) {
            return new SynchronousResult<>(new TaskResult(Status.RESULT_SUCCESS, task.getResult()));
        }
        Exception e = task.getException();
        Status status = e instanceof ApiException ? ((ApiException) e).getStatus() : Status.RESULT_CANCELED;
        return new SynchronousResult<>(new TaskResult(status, null));
    }
}
