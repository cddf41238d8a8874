/*
 * Base for sign-in providers. It holds the Activity given at construction and a listener that
 * starts null, through which subclasses report login, cancel or error.
 */
package ru.selranex.socialnetwork;

import android.app.Activity;
import android.content.Intent;

abstract class SocialNetwork {
  private Activity mActivity = null;
  private SocialNetworkListener mSocialNetworkListener = null;

  public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);
  public abstract void showAuthorization();
  public abstract void logOut();

  SocialNetwork(Activity act) { mActivity = act; }

  protected final Activity getActivity() { return mActivity; }

  protected final SocialNetworkListener getSocialNetworkListener() { return mSocialNetworkListener; }

  /**
   * Until this is called, getSocialNetworkListener returns null, so subclasses check for null
   * before reporting.
   */
  protected final void setSocialNetworkListener(SocialNetworkListener newValue) {
    mSocialNetworkListener = newValue;
  }
}
