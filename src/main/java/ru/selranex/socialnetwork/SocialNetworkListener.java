/*
 * Receives sign-in outcomes. Both shorter login overloads fill their missing arguments with "" and
 * pass on to the five-argument form, and every method only logs.
 */
package ru.selranex.socialnetwork;

import ru.selranex.logging.Log;

class SocialNetworkListener {
  private static final String TAG = "Grym/SocNetListener";

  /**
   * This overload places authCode in the last (idToken) position and passes "" as authCode.
   */
  public void login(String accessToken, String authCode) {
    login(accessToken, "", "", "", authCode);
  }

  public void login(String accessToken, String authCode, String email) {
    login(accessToken, authCode, email, "", "");
  }

  public void login(String accessToken, String authCode, String email, String loginDisplay,
                     String idToken) {
    Log.i(TAG, "login");
  }

  public void cancel() {
    Log.i(TAG, "cancel");
  }

  public void error(String errorMessage) {
    Log.i(TAG, "error: " + ((errorMessage == null) ? "<null>" : errorMessage));
  }
}
