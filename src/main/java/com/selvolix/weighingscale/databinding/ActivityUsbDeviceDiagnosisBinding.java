/*
 * Binds the five views of the USB device diagnosis screen: three buttons, a log text view and the
 * scroll view that wraps it. inflate builds the tree from R.layout.activity_usb_device_diagnosis.
 * bind fills an instance with final fields, or throws if a required ID is missing. Unlike the
 * other views, scrollView is not looked up by ID; it is the root itself.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

public final class ActivityUsbDeviceDiagnosisBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClearLog;

  @NonNull
  public final Button btnStartDiagnosis;

  @NonNull
  public final Button btnTestPrinter;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvLog;

  private ActivityUsbDeviceDiagnosisBinding(@NonNull ScrollView rootView,
      @NonNull Button btnClearLog, @NonNull Button btnStartDiagnosis,
      @NonNull Button btnTestPrinter, @NonNull ScrollView scrollView, @NonNull TextView tvLog) {
    this.rootView = rootView;
    this.btnClearLog = btnClearLog;
    this.btnStartDiagnosis = btnStartDiagnosis;
    this.btnTestPrinter = btnTestPrinter;
    this.scrollView = scrollView;
    this.tvLog = tvLog;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsbDeviceDiagnosisBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUsbDeviceDiagnosisBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root to parent by hand, so bind gets the layout root;
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_usb_device_diagnosis, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsbDeviceDiagnosisBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in id before its null check, so a break reports the first missing
    // view in this order and skips the rest.
    missingId: {
      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnStartDiagnosis;
      Button btnStartDiagnosis = ViewBindings.findChildViewById(rootView, id);
      if (btnStartDiagnosis == null) {
        break missingId;
      }

      id = R.id.btnTestPrinter;
      Button btnTestPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnTestPrinter == null) {
        break missingId;
      }

      // The root is cast to ScrollView with no ID lookup and no update to id. So scrollView and
      // getRoot return the same object, and it can never be the view named in the error.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      return new ActivityUsbDeviceDiagnosisBinding((ScrollView) rootView, btnClearLog,
          btnStartDiagnosis, btnTestPrinter, scrollView, tvLog);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
