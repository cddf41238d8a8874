/*
 * Google sign-in through the GoogleApiClient Auth API. The constructor builds sign-in options (id,
 * profile, email and three scopes) and a client. showAuthorization logs out and starts the sign-in
 * intent with RC_SIGN_IN. handleActivityResult decodes that result. On success it fetches an OAuth
 * access token on a new thread and then calls the listener's login. It also connects the client,
 * registering this object for connection callbacks once, so that onConnected clears the default
 * account. mNeedToClearDefaultAccount limits that clearing to once per successful sign-in, and
 * logOut clears the account too before disconnecting.
 */
package ru.selranex.socialnetwork;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import ru.selranex.logging.Log;

class SocialNetworkGooglePlus extends SocialNetwork
        implements GoogleApiClient.ConnectionCallbacks {
  private static final String TAG = "Grym/SocNetGooglePlus";
  /**
   * Set true on each successful sign-in and false just before clearDefaultAccountAndReconnect, so
   * the onConnected that follows the reconnect does not clear again.
   */
  private boolean mNeedToClearDefaultAccount = true;
  /**
   * Keeps this object from being registered as a connection callback more than once across
   * repeated sign-ins.
   */
  private boolean mCallbackRegistered = false;
  /**
   * Stays null if building the client throws; later calls on it then end in the surrounding catch
   * blocks.
   */
  private GoogleApiClient mGoogleApiClient = null;

  /**
   * Matched in handleActivityResult to recognize the result of the intent started in
   * showAuthorization.
   */
  private static final int RC_SIGN_IN = 9001;

  public SocialNetworkGooglePlus(Activity activity) {
    super(activity);

    try {
      GoogleSignInOptions gso =
              new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                      .requestId()
                      .requestProfile()
                      .requestEmail()
                      .requestScopes(
                              new Scope("https://www.googleapis.com/auth/plus.login"),
                              new Scope("profile"),
                              new Scope("email"))
                      .build();

      mGoogleApiClient =
              new GoogleApiClient.Builder(getActivity())
                      .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                      .build();
    } catch (Throwable t) {
      Log.e(TAG, "Failed to create Google API client: ", t);
    }
  }

  @Override
  public void showAuthorization() {
    try {
      Log.i(TAG, "showAuthorization");
      logOut();
      Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
      getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    } catch (Throwable t) {
      Log.e(TAG, "Error: ", t);
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(TAG, "handleActivityResult");
    // Results for other request codes return false so other handlers can take them.
    if (requestCode != RC_SIGN_IN) {
      Log.i(TAG, "handleActivityResult: wrong requestCode");
      return false;
    }
    final SocialNetworkListener socialNetworkListener = getSocialNetworkListener();
    if (socialNetworkListener == null) {
      Log.w(TAG, "handleActivityResult: no socialNetworkListener!");
      return false;
    }
    try {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result == null) {
        Log.i(TAG, "handleActivityResult: signin result is null!");
        return false;
      }
      if (result.isSuccess()) {
        Log.i(TAG, "handleActivityResult: success...");

        final GoogleSignInAccount googleSignInAccount = result.getSignInAccount();
        if (googleSignInAccount != null) {
          // GoogleAuthUtil.getToken blocks on network I/O and must not run on the main thread. As
          // a result, login or error is called from this background thread.
          new Thread(
                  new Runnable() {
                    @Override
                    public void run() {
                      try {
                        Log.i(TAG, "handleActivityResult => thread run");
                        final String email = googleSignInAccount.getEmail();
                        // The sign-in email is used as the account name, with the "com.google"
                        // account type, to request the token.
                        final Account account = new Account(email, "com.google");
                        final String accessToken = GoogleAuthUtil.getToken(
                            getActivity().getApplicationContext(), account,
                            "oauth2:https://www.googleapis.com/auth/plus.login profile email");
                        socialNetworkListener.login(accessToken, "", email);
                      } catch (Throwable t) {
                        Log.e(TAG, "Error", t);
                        socialNetworkListener.error(t.toString());
                      }
                    }
                  }).start();

          try {
            mNeedToClearDefaultAccount = true;
            if (!mCallbackRegistered) {
              mCallbackRegistered = true;
              mGoogleApiClient.registerConnectionCallbacks(this);
            }
            // If already connected, the account is cleared now. Otherwise a connect is started,
            // and onConnected clears it. If a connect is already under way, its onConnected does
            // the clearing.
            if (mGoogleApiClient.isConnected()) {
              clearDefaultAccountIfNeeded();
            } else if (!mGoogleApiClient.isConnecting()) {
              mGoogleApiClient.connect();
            }
          } catch (Throwable t) {
            Log.e(TAG, "Signing in: client connection failed: ", t);
          }
        } else {
          Log.i(TAG, "handleActivityResult signin account is null!");
          socialNetworkListener.error("Google SignIn Account not found");
        }
      } else {
        Log.i(TAG, "handleActivityResult: no success :(");
        Status status = result.getStatus();
        String statusMessage = status.getStatusMessage();
        // A canceled status, or any failure without a message, is reported as a cancel; otherwise
        // the status message is the error.
        if (status.isCanceled() || statusMessage == null) {
          socialNetworkListener.cancel();
        } else {
          socialNetworkListener.error(statusMessage);
        }
      }
      // True for every RC_SIGN_IN result handled here, whether sign-in succeeded or not.
      return true;
    } catch (Throwable t) {
      Log.e(TAG, "Error: ", t);
      socialNetworkListener.error(t.toString());
      return false;
    }
  }

  /**
   * The flag is reset before the reconnect is requested, so a re-entrant onConnected finds it
   * already false.
   */
  private void clearDefaultAccountIfNeeded() {
    try {
      if (mNeedToClearDefaultAccount) {
        Log.d(TAG, "onConnected: clearing default account.");
        mNeedToClearDefaultAccount = false;
        mGoogleApiClient.clearDefaultAccountAndReconnect();
      }
    } catch (Throwable t) {
      Log.e(TAG, "clearDefaultAccountIfNeeded error: " + t);
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    clearDefaultAccountIfNeeded();
  }

  @Override
  public void onConnectionSuspended(int cause) {
  }

  @Override
  public void logOut() {
    Log.i(TAG, "logOut");
    try {
      if (mGoogleApiClient.isConnected()) {
        clearDefaultAccountIfNeeded();
        Log.i(TAG, "logOut: disconnecting...");
        mGoogleApiClient.disconnect();
      } else {
        Log.i(TAG, "logOut: was not connected.");
      }
    } catch (Throwable t) {
      Log.e(TAG, "Logout error: ", t);
    }
  }
}
