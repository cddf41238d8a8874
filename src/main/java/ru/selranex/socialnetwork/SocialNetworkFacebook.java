package ru.selranex.socialnetwork;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import ru.selranex.logging.Log;

/**
 * Logs in to Facebook through the shared LoginManager. The constructor creates a CallbackManager
 * and registers a callback with it. The callback forwards success (the access token), cancel and
 * error to the listener read at callback time. showAuthorization logs out and asks for
 * "public_profile" and "email". The host activity must pass its results to handleActivityResult,
 * which feeds them to the CallbackManager, and that is what triggers the registered callback.
 */
class SocialNetworkFacebook extends SocialNetwork {
  private static final String TAG = "Grym/SocNetFacebook";
  private CallbackManager mFacebookCallbackManager = null;

  public SocialNetworkFacebook(Activity activity) {
    super(activity);
    try {
      mFacebookCallbackManager = CallbackManager.Factory.create();
      // The callbacks reach the listener through this reference at call time, so a listener set
      // after construction is still used.
      final SocialNetwork socialNetwork = this;
      LoginManager.getInstance()
              .registerCallback(
                      mFacebookCallbackManager,
                      new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                          try {
                            Log.i(TAG, "onSuccess");
                            final SocialNetworkListener socialNetworkListener =
                                    socialNetwork.getSocialNetworkListener();
                            if (socialNetworkListener == null) {
                              Log.w(TAG, "onSuccess: socialNetworkListener is null!");
                              return;
                            }

                            // Uses the three-argument overload: token, authCode "", email "". That
                            // overload fills the display name and idToken with "".
                            socialNetworkListener.login(
                                    loginResult.getAccessToken().getToken(), "", "");
                          } catch (Throwable t) {
                            Log.e(TAG, "FacebookCallback onSuccess exception: ", t);

                            final SocialNetworkListener socialNetworkListener =
                                    socialNetwork.getSocialNetworkListener();
                            if (socialNetworkListener != null) {
                              socialNetworkListener.error(t.toString());
                            }
                          }
                        }

                        @Override
                        public void onCancel() {
                          Log.i(TAG, "onCancel");
                          final SocialNetworkListener socialNetworkListener =
                                  socialNetwork.getSocialNetworkListener();
                          if (socialNetworkListener != null) {
                            socialNetworkListener.cancel();
                          } else {
                            Log.w(TAG, "onCancel: socialNetworkListener is null!");
                          }
                        }

                        @Override
                        public void onError(FacebookException exception) {
                          Log.e(TAG, "Error: ", exception);
                          final SocialNetworkListener socialNetworkListener =
                                  socialNetwork.getSocialNetworkListener();
                          if (socialNetworkListener != null) {
                            socialNetworkListener.error(exception.toString());
                          } else {
                            Log.w(TAG, "onError: socialNetworkListener is null!");
                          }
                        }
                      });
    } catch (Throwable t) {
      Log.e(TAG, "SocialNetworkFacebook constructor exception: ", t);
      final SocialNetworkListener socialNetworkListener = getSocialNetworkListener();
      if (socialNetworkListener != null) {
        socialNetworkListener.error(t.toString());
      }
    }
  }

  @Override
  public void showAuthorization() {
    try {
      Log.i(TAG, "showAuthorization");
      logOut();
      // Uses the shared LoginManager, so its result reaches the callback registered in the
      // constructor only through handleActivityResult.
      LoginManager.getInstance()
              .logInWithReadPermissions(
                      /* activity= */ getActivity(), Arrays.asList("public_profile", "email"));
    } catch (Throwable t) {
      Log.e(TAG, "showAuthorization exception: ", t);
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      Log.i(TAG, "handleActivityResult");
      if (mFacebookCallbackManager != null
              && mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)) {
        return true;
      }
    } catch (FacebookAuthorizationException e) {
      Log.e(TAG, "handleActivityResult Fac ebookAuthorizationException: " + e);
    } catch (Throwable t) {
      Log.e(TAG, "handleActivityResult other exception: " + t);
    }
    return false;
  }

  @Override
  public void logOut() {
    try {
      Log.i(TAG, "logOut");
      LoginManager.getInstance().logOut();
    } catch (Throwable t) {
      Log.e(TAG, "Logout error: ", t);
    }
  }
}
