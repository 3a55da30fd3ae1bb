/*
 * Gives typed access to the cash drawer printer test layout: three buttons and a log TextView
 * inside a ScrollView root. inflate hands the inflated root to bind, which looks up btnAutoTest,
 * btnClearLog, btnInitPrinter and tvLog by id in that order and throws on the first absent one.
 * scrollView and getRoot both return the root itself.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

public final class ActivityCashDrawerPrinterTestBinding implements ViewBinding {
  private final ScrollView rootView;

  public final Button btnAutoTest;

  public final Button btnClearLog;

  public final Button btnInitPrinter;

  public final ScrollView scrollView;

  public final TextView tvLog;

  private ActivityCashDrawerPrinterTestBinding(ScrollView rootView, Button btnAutoTest,
      Button btnClearLog, Button btnInitPrinter, ScrollView scrollView, TextView tvLog) {
    this.rootView = rootView;
    this.btnAutoTest = btnAutoTest;
    this.btnClearLog = btnClearLog;
    this.btnInitPrinter = btnInitPrinter;
    this.scrollView = scrollView;
    this.tvLog = tvLog;
  }

  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  public static ActivityCashDrawerPrinterTestBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityCashDrawerPrinterTestBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; addView below does, and it needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_cash_drawer_printer_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCashDrawerPrinterTestBinding bind(View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // Because id is reassigned before each lookup, a break leaves it naming the missing view; if
    // only btnInitPrinter is absent, the exception names it.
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

      id = R.id.btnInitPrinter;
      Button btnInitPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnInitPrinter == null) {
        break missingId;
      }

      // A cast of the root rather than a lookup, so there is no null check; a root that is not a
      // ScrollView throws ClassCastException.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      return new ActivityCashDrawerPrinterTestBinding((ScrollView) rootView, btnAutoTest,
          btnClearLog, btnInitPrinter, scrollView, tvLog);
    }
    // The NullPointerException carries the full resource name, not the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
