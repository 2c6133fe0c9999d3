/*
 * Screen operations that MasterPassPresenter calls; finishWithResult ends the screen with the code
 * and the intent.
 */
package presenter;

import android.content.Intent;

public interface MasterPassView {

    void loadHtmlContent(String content);

    void finishWithResult(int code, Intent data);

    void showErrorToast();

    void onFinished();

    void showExitDialog();
}
