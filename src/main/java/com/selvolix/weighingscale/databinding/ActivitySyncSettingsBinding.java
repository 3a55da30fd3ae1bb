/*
 * Holds direct references to the eleven named views of the sync settings screen, so an activity
 * can reach them without its own lookups. Either inflate overload builds the view tree from
 * R.layout.activity_sync_settings and hands it to bind. A caller that already has the inflated
 * tree can call bind directly. bind resolves every view by ID and packs them into one instance
 * whose fields are all final, or throws if the layout lacks any of them. getRoot returns the top
 * LinearLayout to pass to setContentView or a parent.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.selvolix.weighingscale.R;

public final class ActivitySyncSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSyncNow;

  @NonNull
  public final MaterialButton btnTestConnection;

  @NonNull
  public final TextInputEditText etServerUrl;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvBranchId;

  @NonNull
  public final TextView tvDeviceId;

  @NonNull
  public final TextView tvLastSyncTime;

  @NonNull
  public final TextView tvPendingOrders;

  @NonNull
  public final TextView tvSyncStatus;

  /**
   * Private, so instances come only from bind after every lookup succeeded, which is what keeps
   * each field non-null.
   */
  private ActivitySyncSettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSyncNow, @NonNull MaterialButton btnTestConnection,
      @NonNull TextInputEditText etServerUrl, @NonNull ProgressBar progressBar,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvBranchId, @NonNull TextView tvDeviceId,
      @NonNull TextView tvLastSyncTime, @NonNull TextView tvPendingOrders,
      @NonNull TextView tvSyncStatus) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnSyncNow = btnSyncNow;
    this.btnTestConnection = btnTestConnection;
    this.etServerUrl = etServerUrl;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.tvBranchId = tvBranchId;
    this.tvDeviceId = tvDeviceId;
    this.tvLastSyncTime = tvLastSyncTime;
    this.tvPendingOrders = tvPendingOrders;
    this.tvSyncStatus = tvSyncStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, so the parent only supplies the root's layout params.
    // Attaching is done below instead, so bind receives the layout root and not the parent that an
    // attaching inflate would return.
    View root = inflater.inflate(R.layout.activity_sync_settings, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labelled block with a single exit for every failed lookup. Each check sets id first, so a
    // break leaves id naming the first absent view in this order, and later views are never
    // searched. For example, with btn_sync_now absent, id holds R.id.btn_sync_now at the break.
    missingId: {
      id = R.id.btn_save;
      // findChildViewById searches the root's descendants and returns null for an absent ID. A
      // view of another type under this ID fails with ClassCastException at this assignment
      // instead of taking the missing-ID path.
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_sync_now;
      MaterialButton btnSyncNow = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncNow == null) {
        break missingId;
      }

      id = R.id.btn_test_connection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.et_server_url;
      TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_branch_id;
      TextView tvBranchId = ViewBindings.findChildViewById(rootView, id);
      if (tvBranchId == null) {
        break missingId;
      }

      id = R.id.tv_device_id;
      TextView tvDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceId == null) {
        break missingId;
      }

      id = R.id.tv_last_sync_time;
      TextView tvLastSyncTime = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSyncTime == null) {
        break missingId;
      }

      id = R.id.tv_pending_orders;
      TextView tvPendingOrders = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingOrders == null) {
        break missingId;
      }

      id = R.id.tv_sync_status;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      // The root itself is cast, so a layout whose top element is not a LinearLayout throws
      // ClassCastException even when every child was found.
      return new ActivitySyncSettingsBinding((LinearLayout) rootView, btnSave, btnSyncNow,
          btnTestConnection, etServerUrl, progressBar, toolbar, tvBranchId, tvDeviceId,
          tvLastSyncTime, tvPendingOrders, tvSyncStatus);
    }
    // Turns the numeric ID into its full resource name for the message, e.g.
    // com.selvolix.weighingscale:id/btn_save.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
