/*
 * Declares the single onError hook that receives a ServiceCommandError.
 */
package callbacks;

import com.connectsdk.service.command.ServiceCommandError;

public interface ErrorCallback {
 void onError(ServiceCommandError error);
}
