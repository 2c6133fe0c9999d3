// Stand-in for Google Pay, a billing service that can't be had here: see README, "Stand-ins".
package contract;

import com.google.android.gms.common.api.Status;

public class TaskResult {

    private final Status status;
    private final Object result;

    public TaskResult(Status status, Object result) {
        this.status = status;
        this.result = result;
    }

    public Status getStatus() {
        return status;
    }

    public Object getResult() {
        return result;
    }
}
