/*
 * Gives typed access to the views of the cash drawer diagnosis layout: five buttons, a progress
 * bar and a log TextView inside a ScrollView root. Either inflate method inflates the layout and
 * hands the root to bind, and bind can also be called on a view inflated elsewhere. bind looks up
 * each child by id and calls the private constructor only once all six are found. The public
 * scrollView field and getRoot both return the root object itself, so the layout's top-level view
 * must be a ScrollView.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

public final class ActivityCashDrawerDiagnosisBinding implements ViewBinding {
  /**
   * Same object as scrollView; it is kept private and exposed through getRoot as the ViewBinding
   * contract requires.
   */
  private final ScrollView rootView;

  public final Button btnClearLog;

  public final Button btnScanDevices;

  public final Button btnTestCH340;

  public final Button btnTestOpenDrawer;

  public final Button btnTestTTY;

  public final ProgressBar progressBar;

  public final ScrollView scrollView;

  public final TextView tvLog;

  private ActivityCashDrawerDiagnosisBinding(ScrollView rootView, Button btnClearLog,
      Button btnScanDevices, Button btnTestCH340, Button btnTestOpenDrawer, Button btnTestTTY,
      ProgressBar progressBar, ScrollView scrollView, TextView tvLog) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnScanDevices = btnScanDevices;
    this.btnTestCH340 = btnTestCH340;
    this.btnTestOpenDrawer = btnTestOpenDrawer;
    this.btnTestTTY = btnTestTTY;
    this.progressBar = progressBar;
    this.scrollView = scrollView;
    this.tvLog = tvLog;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static ActivityCashDrawerDiagnosisBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the root comes back detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  public static ActivityCashDrawerDiagnosisBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent only lets the inflater build layout params for the root; attaching happens in the
    // addView call below, so attachToParent true with a null parent throws there.
    View root = inflater.inflate(R.layout.activity_cash_drawer_diagnosis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCashDrawerDiagnosisBinding bind(View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // id is set before every lookup, so a break leaves it holding the missing view's id; with both
    // btnScanDevices and tvLog absent, btnScanDevices is named because it is checked first.
    missingId: {
      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnScanDevices;
      Button btnScanDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnScanDevices == null) {
        break missingId;
      }

      id = R.id.btnTestCH340;
      Button btnTestCH340 = ViewBindings.findChildViewById(rootView, id);
      if (btnTestCH340 == null) {
        break missingId;
      }

      id = R.id.btnTestOpenDrawer;
      Button btnTestOpenDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnTestOpenDrawer == null) {
        break missingId;
      }

      id = R.id.btnTestTTY;
      Button btnTestTTY = ViewBindings.findChildViewById(rootView, id);
      if (btnTestTTY == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Taken from the root by cast, not by lookup, so there is no null check; a root of another
      // type throws ClassCastException here.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      return new ActivityCashDrawerDiagnosisBinding((ScrollView) rootView, btnClearLog,
          btnScanDevices, btnTestCH340, btnTestOpenDrawer, btnTestTTY, progressBar, scrollView,
          tvLog);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
