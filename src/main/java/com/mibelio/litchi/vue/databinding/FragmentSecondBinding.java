/*
 * Inflates or wraps the second screen's layout and keeps its root and its single ListView, looked
 * up once by id. The root may be any View.
 */
package com.mibelio.litchi.vue.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mibelio.litchi.vue.R;

/**
 * View binding for R.layout.fragment_second.
 */
public final class FragmentSecondBinding {
  private final View rootView;
  public final ListView listview;

  private FragmentSecondBinding(View rootView) {
    this.rootView = rootView;
    listview = rootView.findViewById(R.id.listview);
  }

  public View getRoot() {
    return rootView;
  }

  public static FragmentSecondBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Inflated detached and added to parent only on request, as in the first screen's binding;
    // parent may be null only when attachToParent is false.
    View root = inflater.inflate(R.layout.fragment_second, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static FragmentSecondBinding bind(View rootView) {
    return new FragmentSecondBinding(rootView);
  }
}
