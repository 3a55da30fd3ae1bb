/*
 * Gives typed access to the views of the activity_label_printer_test layout, whose root is a
 * ScrollView. inflate creates the view tree and hands it to bind, and bind can also be called
 * alone on a tree inflated elsewhere. bind resolves 23 children by id and only builds the binding
 * once every one of them is found; otherwise it throws a NullPointerException with the name of the
 * first absent id. Fields are final and public, so callers read the views directly after
 * construction.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

/**
 * Implementing ViewBinding means getRoot can be used wherever only the layout root is needed.
 */
public final class ActivityLabelPrinterTestBinding implements ViewBinding {
  /**
   * Holds the root ScrollView that bind cast; it is only reachable through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button connectButton;

  /**
   * connectionTypeSpinner and usbDeviceSpinner are the two Spinner fields; the binding only holds
   * them, and filling them with entries is left to callers.
   */
  @NonNull
  public final Spinner connectionTypeSpinner;

  @NonNull
  public final Button disconnectButton;

  /**
   * ipInput and portInput are EditText fields; reading and parsing their text is the caller's job,
   * since the binding does no checking of content.
   */
  @NonNull
  public final EditText ipInput;

  @NonNull
  public final EditText portInput;

  @NonNull
  public final Button refreshUsbButton;

  @NonNull
  public final Button scanUsbButton;

  /**
   * A ScrollView nested in the tree and distinct from the root, looked up by id like the other
   * children.
   */
  @NonNull
  public final ScrollView scrollLog;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final Button testAllButton;

  @NonNull
  public final Button testBarcodeButton;

  @NonNull
  public final Button testESCPOSButton;

  @NonNull
  public final Button testLabelButton;

  @NonNull
  public final TextView testLogText;

  @NonNull
  public final Button testPrinter80Button;

  @NonNull
  public final Button testQrcodeButton;

  @NonNull
  public final Button testRawButton;

  @NonNull
  public final Button testReceiptButton;

  @NonNull
  public final Button testSerialButton;

  @NonNull
  public final Button testTSPLButton;

  @NonNull
  public final Button testTextButton;

  @NonNull
  public final Button testXprinterT361UButton;

  @NonNull
  public final Spinner usbDeviceSpinner;

  /**
   * Private, so the only way to build an instance is bind, which has already checked every
   * argument; the body just copies each reference into its field.
   */
  private ActivityLabelPrinterTestBinding(@NonNull ScrollView rootView,
      @NonNull Button connectButton, @NonNull Spinner connectionTypeSpinner,
      @NonNull Button disconnectButton, @NonNull EditText ipInput, @NonNull EditText portInput,
      @NonNull Button refreshUsbButton, @NonNull Button scanUsbButton,
      @NonNull ScrollView scrollLog, @NonNull TextView statusText, @NonNull Button testAllButton,
      @NonNull Button testBarcodeButton, @NonNull Button testESCPOSButton,
      @NonNull Button testLabelButton, @NonNull TextView testLogText,
      @NonNull Button testPrinter80Button, @NonNull Button testQrcodeButton,
      @NonNull Button testRawButton, @NonNull Button testReceiptButton,
      @NonNull Button testSerialButton, @NonNull Button testTSPLButton,
      @NonNull Button testTextButton, @NonNull Button testXprinterT361UButton,
      @NonNull Spinner usbDeviceSpinner) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.connectionTypeSpinner = connectionTypeSpinner;
    this.disconnectButton = disconnectButton;
    this.ipInput = ipInput;
    this.portInput = portInput;
    this.refreshUsbButton = refreshUsbButton;
    this.scanUsbButton = scanUsbButton;
    this.scrollLog = scrollLog;
    this.statusText = statusText;
    this.testAllButton = testAllButton;
    this.testBarcodeButton = testBarcodeButton;
    this.testESCPOSButton = testESCPOSButton;
    this.testLabelButton = testLabelButton;
    this.testLogText = testLogText;
    this.testPrinter80Button = testPrinter80Button;
    this.testQrcodeButton = testQrcodeButton;
    this.testRawButton = testRawButton;
    this.testReceiptButton = testReceiptButton;
    this.testSerialButton = testSerialButton;
    this.testTSPLButton = testTSPLButton;
    this.testTextButton = testTextButton;
    this.testXprinterT361UButton = testXprinterT361UButton;
    this.usbDeviceSpinner = usbDeviceSpinner;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLabelPrinterTestBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent, leaving the caller to attach the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLabelPrinterTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and the view is added by hand afterwards, because an attaching
    // inflate returns the parent rather than the layout root that bind casts. With attachToParent
    // true the parent must therefore not be null.
    View root = inflater.inflate(R.layout.activity_label_printer_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLabelPrinterTestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // id is updated before every lookup, so a break leaves it holding the id that failed. For
    // example, if ipInput is missing, the four views after connectButton are never searched beyond
    // ipInput and the error names ipInput.
    missingId: {
      id = R.id.connectButton;
      // findChildViewById searches under rootView and returns null when no view carries the id,
      // which each following check relies on.
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connectionTypeSpinner;
      Spinner connectionTypeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (connectionTypeSpinner == null) {
        break missingId;
      }

      id = R.id.disconnectButton;
      Button disconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectButton == null) {
        break missingId;
      }

      id = R.id.ipInput;
      EditText ipInput = ViewBindings.findChildViewById(rootView, id);
      if (ipInput == null) {
        break missingId;
      }

      id = R.id.portInput;
      EditText portInput = ViewBindings.findChildViewById(rootView, id);
      if (portInput == null) {
        break missingId;
      }

      id = R.id.refreshUsbButton;
      Button refreshUsbButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshUsbButton == null) {
        break missingId;
      }

      id = R.id.scanUsbButton;
      Button scanUsbButton = ViewBindings.findChildViewById(rootView, id);
      if (scanUsbButton == null) {
        break missingId;
      }

      id = R.id.scrollLog;
      ScrollView scrollLog = ViewBindings.findChildViewById(rootView, id);
      if (scrollLog == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.testAllButton;
      Button testAllButton = ViewBindings.findChildViewById(rootView, id);
      if (testAllButton == null) {
        break missingId;
      }

      id = R.id.testBarcodeButton;
      Button testBarcodeButton = ViewBindings.findChildViewById(rootView, id);
      if (testBarcodeButton == null) {
        break missingId;
      }

      id = R.id.testESCPOSButton;
      Button testESCPOSButton = ViewBindings.findChildViewById(rootView, id);
      if (testESCPOSButton == null) {
        break missingId;
      }

      id = R.id.testLabelButton;
      Button testLabelButton = ViewBindings.findChildViewById(rootView, id);
      if (testLabelButton == null) {
        break missingId;
      }

      id = R.id.testLogText;
      TextView testLogText = ViewBindings.findChildViewById(rootView, id);
      if (testLogText == null) {
        break missingId;
      }

      id = R.id.testPrinter80Button;
      Button testPrinter80Button = ViewBindings.findChildViewById(rootView, id);
      if (testPrinter80Button == null) {
        break missingId;
      }

      id = R.id.testQrcodeButton;
      Button testQrcodeButton = ViewBindings.findChildViewById(rootView, id);
      if (testQrcodeButton == null) {
        break missingId;
      }

      id = R.id.testRawButton;
      Button testRawButton = ViewBindings.findChildViewById(rootView, id);
      if (testRawButton == null) {
        break missingId;
      }

      id = R.id.testReceiptButton;
      Button testReceiptButton = ViewBindings.findChildViewById(rootView, id);
      if (testReceiptButton == null) {
        break missingId;
      }

      id = R.id.testSerialButton;
      Button testSerialButton = ViewBindings.findChildViewById(rootView, id);
      if (testSerialButton == null) {
        break missingId;
      }

      id = R.id.testTSPLButton;
      Button testTSPLButton = ViewBindings.findChildViewById(rootView, id);
      if (testTSPLButton == null) {
        break missingId;
      }

      id = R.id.testTextButton;
      Button testTextButton = ViewBindings.findChildViewById(rootView, id);
      if (testTextButton == null) {
        break missingId;
      }

      id = R.id.testXprinterT361UButton;
      Button testXprinterT361UButton = ViewBindings.findChildViewById(rootView, id);
      if (testXprinterT361UButton == null) {
        break missingId;
      }

      id = R.id.usbDeviceSpinner;
      Spinner usbDeviceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (usbDeviceSpinner == null) {
        break missingId;
      }

      // Only reached after all 23 lookups succeed; the cast to ScrollView fails with
      // ClassCastException if rootView is some other view type.
      return new ActivityLabelPrinterTestBinding((ScrollView) rootView, connectButton,
          connectionTypeSpinner, disconnectButton, ipInput, portInput, refreshUsbButton,
          scanUsbButton, scrollLog, statusText, testAllButton, testBarcodeButton, testESCPOSButton,
          testLabelButton, testLogText, testPrinter80Button, testQrcodeButton, testRawButton,
          testReceiptButton, testSerialButton, testTSPLButton, testTextButton,
          testXprinterT361UButton, usbDeviceSpinner);
    }
    // Converts the failing id into its resource name, such as package:id/ipInput, so the message
    // identifies the view by name instead of its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
