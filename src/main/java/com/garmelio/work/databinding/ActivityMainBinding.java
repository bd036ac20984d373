/*
 * Inflates or wraps the activity_main layout and holds sixteen of its child views, plus the root,
 * as typed final fields, so callers reach each view without repeated id lookups. Both inflate
 * overloads end in bind. bind searches the root for each required id in a fixed order. It either
 * builds the binding with every view found or throws, naming the first id it could not find. The
 * binding keeps no other state, and nothing can change after construction.
 */
package com.garmelio.work.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.garmelio.work.R;

/**
 * Instances come only from bind, since the constructor is private, so every field is set exactly
 * once and is non-null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the given root to FrameLayout, so the layout root must be one.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view below is assigned from a generic lookup, so a view whose real class does not
   * match its field type fails with a ClassCastException inside bind, not later.
   */
  @NonNull
  public final TextView offBanner;

  @NonNull
  public final MaterialButton offConnect;

  @NonNull
  public final LinearLayout offNames;

  @NonNull
  public final TextInputEditText offPin;

  @NonNull
  public final TextInputLayout offPinWrap;

  @NonNull
  public final TextView offQueued;

  @NonNull
  public final MaterialButton offScan;

  @NonNull
  public final MaterialButton offSignIn;

  @NonNull
  public final MaterialButton offSignOut;

  @NonNull
  public final TextView offWho;

  @NonNull
  public final LinearLayout offline;

  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final MaterialButton retry;

  @NonNull
  public final MaterialButton server;

  @NonNull
  public final TextView srvdot;

  @NonNull
  public final WebView web;

  /**
   * Only stores references; bind has already checked every argument for null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView offBanner,
      @NonNull MaterialButton offConnect, @NonNull LinearLayout offNames,
      @NonNull TextInputEditText offPin, @NonNull TextInputLayout offPinWrap,
      @NonNull TextView offQueued, @NonNull MaterialButton offScan,
      @NonNull MaterialButton offSignIn, @NonNull MaterialButton offSignOut, @NonNull TextView offWho,
      @NonNull LinearLayout offline, @NonNull SwipeRefreshLayout refresh,
      @NonNull MaterialButton retry, @NonNull MaterialButton server, @NonNull TextView srvdot,
      @NonNull WebView web) {
    this.rootView = rootView;
    this.offBanner = offBanner;
    this.offConnect = offConnect;
    this.offNames = offNames;
    this.offPin = offPin;
    this.offPinWrap = offPinWrap;
    this.offQueued = offQueued;
    this.offScan = offScan;
    this.offSignIn = offSignIn;
    this.offSignOut = offSignOut;
    this.offWho = offWho;
    this.offline = offline;
    this.refresh = refresh;
    this.retry = retry;
    this.server = server;
    this.srvdot = srvdot;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // For a binding from inflate, this is the view inflated from activity_main, not the parent it
    // may have been added to.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a parent and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, because inflating with attach true
    // returns the parent instead of the layout root, and bind needs the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Precondition: parent must be non-null whenever attachToParent is true, since it is used
    // directly here.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after any attach, so a missing view still throws after the root was added to
    // the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each step sets id before searching, so a break leaves id on the view that failed. With both
    // offPin and web absent, the error names offPin, because it is checked first.
    missingId: {
      id = R.id.offBanner;
      TextView offBanner = ViewBindings.findChildViewById(rootView, id);
      if (offBanner == null) {
        break missingId;
      }

      id = R.id.offConnect;
      MaterialButton offConnect = ViewBindings.findChildViewById(rootView, id);
      if (offConnect == null) {
        break missingId;
      }

      id = R.id.offNames;
      LinearLayout offNames = ViewBindings.findChildViewById(rootView, id);
      if (offNames == null) {
        break missingId;
      }

      id = R.id.offPin;
      TextInputEditText offPin = ViewBindings.findChildViewById(rootView, id);
      if (offPin == null) {
        break missingId;
      }

      id = R.id.offPinWrap;
      TextInputLayout offPinWrap = ViewBindings.findChildViewById(rootView, id);
      if (offPinWrap == null) {
        break missingId;
      }

      id = R.id.offQueued;
      TextView offQueued = ViewBindings.findChildViewById(rootView, id);
      if (offQueued == null) {
        break missingId;
      }

      id = R.id.offScan;
      MaterialButton offScan = ViewBindings.findChildViewById(rootView, id);
      if (offScan == null) {
        break missingId;
      }

      id = R.id.offSignIn;
      MaterialButton offSignIn = ViewBindings.findChildViewById(rootView, id);
      if (offSignIn == null) {
        break missingId;
      }

      id = R.id.offSignOut;
      MaterialButton offSignOut = ViewBindings.findChildViewById(rootView, id);
      if (offSignOut == null) {
        break missingId;
      }

      id = R.id.offWho;
      TextView offWho = ViewBindings.findChildViewById(rootView, id);
      if (offWho == null) {
        break missingId;
      }

      id = R.id.offline;
      LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) {
        break missingId;
      }

      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.retry;
      MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.server;
      MaterialButton server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.srvdot;
      TextView srvdot = ViewBindings.findChildViewById(rootView, id);
      if (srvdot == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the FrameLayout cast applies to the root
      // itself.
      return new ActivityMainBinding((FrameLayout) rootView, offBanner, offConnect, offNames,
          offPin, offPinWrap, offQueued, offScan, offSignIn, offSignOut, offWho, offline, refresh,
          retry, server, srvdot, web);
    }
    // Turns the numeric id into its full resource name, for example com.garmelio.work:id/offPin,
    // so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException, so callers cannot get a binding with a
    // null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
