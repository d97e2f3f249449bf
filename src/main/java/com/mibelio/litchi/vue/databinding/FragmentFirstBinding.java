/*
 * Inflates or wraps the first screen's layout and looks up each named child by id once, at
 * construction. Callers then reach the views through fields instead of repeated lookups. inflate
 * inflates without attaching and adds the root only when asked, so the parent is used only to
 * build layout params.
 */
package com.mibelio.litchi.vue.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.mibelio.litchi.vue.R;
import com.mibelio.litchi.vue.view.CardboardOverlaySettingsView;
import com.mibelio.litchi.vue.view.CardboardOverlayView;

/**
 * View binding for R.layout.fragment_first.
 */
public final class FragmentFirstBinding {
  private final CoordinatorLayout rootView;
  public final FrameLayout container;
  public final CardboardOverlayView overlayView;
  public final CardboardOverlaySettingsView overlaySettingsView;
  public final LinearLayout attitudeSpeedLy;
  public final TextView altitudeText;
  public final TextView distanceText;
  public final TextView speedText;
  public final TextView verticalSpeedText;
  public final ImageView vrImg;
  public final ExtendedFloatingActionButton fab;

  private FragmentFirstBinding(CoordinatorLayout rootView) {
    this.rootView = rootView;
    // findViewById returns null for an id the layout lacks, so each field is only as present as
    // its view in the layout.
    container = rootView.findViewById(R.id.container);
    overlayView = rootView.findViewById(R.id.overlay_view);
    overlaySettingsView = rootView.findViewById(R.id.overlay_settings_view);
    attitudeSpeedLy = rootView.findViewById(R.id.attitude_speed_ly);
    altitudeText = rootView.findViewById(R.id.altitude_text);
    distanceText = rootView.findViewById(R.id.distance_text);
    speedText = rootView.findViewById(R.id.speed_text);
    verticalSpeedText = rootView.findViewById(R.id.vertical_speed_text);
    vrImg = rootView.findViewById(R.id.vr_img);
    fab = rootView.findViewById(R.id.fab);
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  public static FragmentFirstBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false still lets the parent generate the root's layout
    // params; parent may be null only when attachToParent is false.
    View root = inflater.inflate(R.layout.fragment_first, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentFirstBinding bind(View rootView) {
    // The root must be a CoordinatorLayout, or this cast throws ClassCastException.
    return new FragmentFirstBinding((CoordinatorLayout) rootView);
  }
}
