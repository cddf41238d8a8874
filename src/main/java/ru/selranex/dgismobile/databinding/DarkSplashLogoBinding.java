/*
 * Binds the views of the dark_splash_logo layout into typed fields. inflate creates the view tree
 * without attaching it, adds it to the parent only when asked, and passes the root to bind. bind
 * looks up each child by ID, uses the root itself as splashLayout, and builds the object only when
 * every required child exists. Otherwise it throws with the missing ID's resource name.
 */
package ru.selranex.dgismobile.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.selranex.dgismobile.R;

/**
 * @noinspection ALL
 */
public final class DarkSplashLogoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The nullable fields hold null when the layout lacks those IDs. The non-null ones are always
   * set, because the private constructor is reached only from bind, which throws when a required
   * view is missing.
   */
  @Nullable
  public final LinearLayout signatureBottomLayout;

  @NonNull
  public final ImageView signatureView;

  /**
   * The same object as rootView, since bind casts the root for this field.
   */
  @NonNull
  public final RelativeLayout splashLayout;

  @Nullable
  public final RelativeLayout splashWrapperLayout;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final ImageView twoGisLogo;

  private DarkSplashLogoBinding(@NonNull RelativeLayout rootView,
      @Nullable LinearLayout signatureBottomLayout, @NonNull ImageView signatureView,
      @NonNull RelativeLayout splashLayout, @Nullable RelativeLayout splashWrapperLayout,
      @NonNull SurfaceView surfaceView, @NonNull ImageView twoGisLogo) {
    this.rootView = rootView;
    this.signatureBottomLayout = signatureBottomLayout;
    this.signatureView = signatureView;
    this.splashLayout = splashLayout;
    this.splashWrapperLayout = splashWrapperLayout;
    this.surfaceView = surfaceView;
    this.twoGisLogo = twoGisLogo;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DarkSplashLogoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DarkSplashLogoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and calling addView afterwards means a true attachToParent needs a
    // non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.dark_splash_logo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DarkSplashLogoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each required lookup first stores its ID in id, so a break out of this block leaves id
    // naming the view that was not found.
    missingId: {
      // Optional view, may be absent in some layout variants
      LinearLayout signatureBottomLayout = ViewBindings.findChildViewById(rootView, R.id.signature_bottom_layout);

      id = R.id.signature_view;
      ImageView signatureView = ViewBindings.findChildViewById(rootView, id);
      if (signatureView == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other root type makes this cast throw
      // ClassCastException.
      RelativeLayout splashLayout = (RelativeLayout) rootView;

      // Optional view, may be absent in some layout variants
      RelativeLayout splashWrapperLayout = ViewBindings.findChildViewById(rootView, R.id.splash_wrapper_layout);

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.two_gis_logo;
      ImageView twoGisLogo = ViewBindings.findChildViewById(rootView, id);
      if (twoGisLogo == null) {
        break missingId;
      }

      return new DarkSplashLogoBinding((RelativeLayout) rootView, signatureBottomLayout,
          signatureView, splashLayout, splashWrapperLayout, surfaceView, twoGisLogo);
    }
    // Reached only through a break; the resource name makes the numeric ID readable in the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
