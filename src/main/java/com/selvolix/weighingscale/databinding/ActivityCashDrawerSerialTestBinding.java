/*
 * Gives typed access to the cash drawer serial test layout: three buttons, spinners for port, baud
 * rate and parity, and a log TextView inside a ScrollView root. inflate inflates the layout and
 * delegates to bind, which can also take a view inflated elsewhere. bind null-checks every
 * looked-up view before the private constructor runs, so a returned binding holds no null lookup
 * result. scrollView and getRoot both give the root itself.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

public final class ActivityCashDrawerSerialTestBinding implements ViewBinding {
  private final ScrollView rootView;

  public final Button btnAutoTest;

  public final Button btnClearLog;

  public final Button btnManualTest;

  public final ScrollView scrollView;

  public final Spinner spinnerBaud;

  public final Spinner spinnerParity;

  public final Spinner spinnerPort;

  public final TextView tvLog;

  private ActivityCashDrawerSerialTestBinding(ScrollView rootView, Button btnAutoTest,
      Button btnClearLog, Button btnManualTest, ScrollView scrollView, Spinner spinnerBaud,
      Spinner spinnerParity, Spinner spinnerPort, TextView tvLog) {
    this.rootView = rootView;
    this.btnAutoTest = btnAutoTest;
    this.btnClearLog = btnClearLog;
    this.btnManualTest = btnManualTest;
    this.scrollView = scrollView;
    this.spinnerBaud = spinnerBaud;
    this.spinnerParity = spinnerParity;
    this.spinnerPort = spinnerPort;
    this.tvLog = tvLog;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static ActivityCashDrawerSerialTestBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent, returning a detached root without parent layout params.
    return inflate(inflater, null, false);
  }

  public static ActivityCashDrawerSerialTestBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching is left to addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_cash_drawer_serial_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCashDrawerSerialTestBinding bind(View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // Lookups run in field order, with the spinners between btnManualTest and tvLog; id is updated
    // before each, so with spinnerBaud and spinnerPort both missing, the break leaves id at
    // spinnerBaud and that name is reported.
    missingId: {
      id = R.id.btnAutoTest;
      Button btnAutoTest = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoTest == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnManualTest;
      Button btnManualTest = ViewBindings.findChildViewById(rootView, id);
      if (btnManualTest == null) {
        break missingId;
      }

      // The root itself, cast rather than looked up; a root that is not a ScrollView throws
      // ClassCastException.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.spinnerBaud;
      Spinner spinnerBaud = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBaud == null) {
        break missingId;
      }

      id = R.id.spinnerParity;
      Spinner spinnerParity = ViewBindings.findChildViewById(rootView, id);
      if (spinnerParity == null) {
        break missingId;
      }

      id = R.id.spinnerPort;
      Spinner spinnerPort = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPort == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      return new ActivityCashDrawerSerialTestBinding((ScrollView) rootView, btnAutoTest, btnClearLog,
          btnManualTest, scrollView, spinnerBaud, spinnerParity, spinnerPort, tvLog);
    }
    // id here is the id of the first missing view; getResourceName turns it into its
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
