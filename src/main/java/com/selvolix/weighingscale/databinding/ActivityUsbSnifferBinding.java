/*
 * Binds the ten named views of the USB sniffer screen: six buttons, a capture switch, a system
 * info text, and a log text with its own scroll container. Either inflate overload builds the tree
 * from R.layout.activity_usb_sniffer and passes it to bind. bind looks up every view by ID and
 * returns an instance with final fields, or throws naming the first ID it cannot find. getRoot
 * returns the outer ScrollView.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

public final class ActivityUsbSnifferBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button captureButton;

  @NonNull
  public final Switch captureSwitch;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final Button copyButton;

  @NonNull
  public final Button exportButton;

  @NonNull
  public final Button refreshButton;

  /**
   * Found among the root's descendants, so it is never the same object as getRoot().
   */
  @NonNull
  public final ScrollView scrollUsbLog;

  @NonNull
  public final TextView systemInfoText;

  @NonNull
  public final Button testDrawerButton;

  @NonNull
  public final TextView usbLogText;

  private ActivityUsbSnifferBinding(@NonNull ScrollView rootView, @NonNull Button captureButton,
      @NonNull Switch captureSwitch, @NonNull Button clearButton, @NonNull Button copyButton,
      @NonNull Button exportButton, @NonNull Button refreshButton,
      @NonNull ScrollView scrollUsbLog, @NonNull TextView systemInfoText,
      @NonNull Button testDrawerButton, @NonNull TextView usbLogText) {
    this.rootView = rootView;
    this.captureButton = captureButton;
    this.captureSwitch = captureSwitch;
    this.clearButton = clearButton;
    this.copyButton = copyButton;
    this.exportButton = exportButton;
    this.refreshButton = refreshButton;
    this.scrollUsbLog = scrollUsbLog;
    this.systemInfoText = systemInfoText;
    this.testDrawerButton = testDrawerButton;
    this.usbLogText = usbLogText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUsbSnifferBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is inflated without container layout params and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUsbSnifferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. When attachToParent is true, the root is added to parent
    // afterwards, which needs a non-null parent, and bind still receives the layout root rather
    // than the parent.
    View root = inflater.inflate(R.layout.activity_usb_sniffer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUsbSnifferBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup writes its ID to id before the null check, so the exception names the first
    // absent view. For instance, with clearButton missing, captureButton and captureSwitch are
    // found, id becomes R.id.clearButton, and copyButton onward are never searched.
    missingId: {
      id = R.id.captureButton;
      Button captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.captureSwitch;
      // A view under this ID that is not a Switch fails with ClassCastException here, not with the
      // missing-view message.
      Switch captureSwitch = ViewBindings.findChildViewById(rootView, id);
      if (captureSwitch == null) {
        break missingId;
      }

      id = R.id.clearButton;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.copyButton;
      Button copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.exportButton;
      Button exportButton = ViewBindings.findChildViewById(rootView, id);
      if (exportButton == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      Button refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.scrollUsbLog;
      ScrollView scrollUsbLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollUsbLog == null) {
        break missingId;
      }

      id = R.id.systemInfoText;
      TextView systemInfoText = ViewBindings.findChildViewById(rootView, id);
      if (systemInfoText == null) {
        break missingId;
      }

      id = R.id.testDrawerButton;
      Button testDrawerButton = ViewBindings.findChildViewById(rootView, id);
      if (testDrawerButton == null) {
        break missingId;
      }

      id = R.id.usbLogText;
      TextView usbLogText = ViewBindings.findChildViewById(rootView, id);
      if (usbLogText == null) {
        break missingId;
      }

      // Casting the root means a layout whose top element is not a ScrollView throws
      // ClassCastException after all lookups succeed.
      return new ActivityUsbSnifferBinding((ScrollView) rootView, captureButton, captureSwitch,
          clearButton, copyButton, exportButton, refreshButton, scrollUsbLog, systemInfoText,
          testDrawerButton, usbLogText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
