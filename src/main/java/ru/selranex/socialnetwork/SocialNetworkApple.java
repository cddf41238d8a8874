/*
 * Signs in with Apple through Firebase Auth's OAuth provider flow. showAuthorization signs out,
 * asks for the "email" and "name" scopes and starts the provider activity. The returned task's
 * success listener reads the ID token and secret from the OAuth credential, fills the display name
 * and email from the current Firebase user and its provider entries, and calls the listener's
 * login. The failure listener picks cancel or error by matching the exception text.
 * handleActivityResult always returns false, because results arrive through the Firebase task
 * rather than through the activity result.
 */
package ru.selranex.socialnetwork;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.util.ArrayList;
import java.util.List;

import ru.selranex.logging.Log;

class SocialNetworkApple extends SocialNetwork {
  private static final String TAG = "Grym/SocNetApple";
  /**
   * Stays null if getInstance throws; showAuthorization and logOut then fail inside their own try
   * blocks and only log.
   */
  private FirebaseAuth mAuth = null;

  public SocialNetworkApple(Activity activity) {
    super(activity);

    try {
      mAuth = FirebaseAuth.getInstance();
    } catch (Throwable t) {
      Log.e(TAG, "SocialNetworkApple constructor exception: ", t);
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
      // Signing out first clears any current Firebase user, so getCurrentUser in the success
      // callback reflects this sign-in.
      logOut();
      OAuthProvider.Builder builder = OAuthProvider.newBuilder("apple.com");
      List<String> scopes =
              new ArrayList<String>() {
                {
                  add("email");
                  add("name");
                }
              };
      builder.setScopes(scopes);
      // Read once here; both callbacks use this snapshot, not a listener set after
      // showAuthorization returns.
      final SocialNetworkListener socialNetworkListener = getSocialNetworkListener();
      mAuth.startActivityForSignInWithProvider(/* activity= */ getActivity(), builder.build())
              .addOnSuccessListener(
                      new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult authResult) {
                          Log.i(TAG, "onSuccess");

                          OAuthCredential credential = (OAuthCredential) authResult.getCredential();
                          if (credential == null) {
                            Log.w(TAG, "Cannot signin credentials is null!");
                            socialNetworkListener.error("Apple SignIn credentials not found");
                            return;
                          }

                          String idToken = credential.getIdToken();
                          String secret = credential.getSecret();
                          String displayName = "";
                          String email = "";
                          // The user's own fields come first, and provider entries only fill
                          // whichever is still empty. Example: user name "Ann" with no email, and
                          // a provider entry with an email, gives "Ann" plus that email, and the
                          // loop stops as soon as both are non-empty.
                          FirebaseUser fbUser = FirebaseAuth.getInstance().getCurrentUser();
                          if (fbUser != null) {
                            displayName = fbUser.getDisplayName();
                            email = fbUser.getEmail();

                            for (UserInfo profile : fbUser.getProviderData()) {
                              if (profile == null) {
                                continue;
                              }

                              if (TextUtils.isEmpty(displayName)) {
                                displayName = profile.getDisplayName();
                              }

                              if (TextUtils.isEmpty(email)) {
                                email = profile.getEmail();
                              }

                              if (!TextUtils.isEmpty(displayName)
                                      && !TextUtils.isEmpty(email)) break;
                            }
                          } else {
                            Log.i(TAG, "No FirebaseUser");
                          }

                          // Argument order: idToken goes in the accessToken slot, the secret as
                          // authCode, then email and displayName, with "" as idToken.
                          socialNetworkListener.login(idToken, secret, email, displayName, "");
                        }
                      })
              .addOnFailureListener(
                      new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                          Log.w(TAG, "onFailure", e);

                          String eStr = e.toString();

                          // Matched by substring of the exception text: these two messages count
                          // as a cancel, and any other failure is reported as an error with the
                          // full text.
                          if (eStr.contains("operation was canceled") ||
                              eStr.contains("user did not grant your application the permissions")) {
                            socialNetworkListener.cancel();
                          } else {
                            socialNetworkListener.error(eStr);
                          }
                        }
                      });
    } catch (Throwable t) {
      Log.e(TAG, "showAuthorization exception: ", t);
      final SocialNetworkListener socialNetworkListener = getSocialNetworkListener();
      if (socialNetworkListener != null) {
        socialNetworkListener.error(t.toString());
      }
    }
  }

  @Override
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(TAG, "handleActivityResult");
    return false;
  }

  @Override
  public void logOut() {
    try {
      Log.i(TAG, "logOut");
      mAuth.signOut();
    } catch (Throwable t) {
      Log.e(TAG, "Logout error: ", t);
    }
  }
}
