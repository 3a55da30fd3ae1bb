/*
 * Gives typed access to the views of the activity_device_enumeration_test layout, whose root is a
 * ScrollView. Callers get an instance either from inflate, which inflates the layout and passes
 * the result to bind, or from bind on a view tree they already inflated. bind looks up every
 * required child by id and either builds the binding from all of them or throws a
 * NullPointerException naming the first id it could not find. All fields are final, so a binding
 * stays tied to the single view tree it was built from.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

/**
 * Implementing ViewBinding lets generic code reach the layout root through getRoot without knowing
 * this concrete class.
 */
public final class ActivityDeviceEnumerationTestBinding implements ViewBinding {
  /**
   * The layout root, kept private and exposed only through getRoot; bind casts the inflated root
   * to ScrollView before it is stored here.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button autoDetectDrawerButton;

  @NonNull
  public final Button deepDiagnosticWizardButton;

  /**
   * deviceListView, drawerDeviceList and labelPrinterDeviceList are typed as LinearLayout, so
   * callers get their ViewGroup methods without a cast.
   */
  @NonNull
  public final LinearLayout deviceListView;

  @NonNull
  public final LinearLayout drawerDeviceList;

  @NonNull
  public final Button enumerateUsbDevicesButton;

  @NonNull
  public final Button labelPrinterButton;

  @NonNull
  public final LinearLayout labelPrinterDeviceList;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button scanButton;

  /**
   * A second ScrollView inside the tree, separate from the root; bind finds it by id like any
   * other child.
   */
  @NonNull
  public final ScrollView scrollLogView;

  @NonNull
  public final Button selectDrawerUsbDeviceButton;

  @NonNull
  public final Button selectLabelPrinterButton;

  @NonNull
  public final Button showDrawerDiagnosticsButton;

  /**
   * statusText and testLogView are the only fields typed as TextView; the remaining widget fields
   * are Buttons plus one ProgressBar.
   */
  @NonNull
  public final TextView statusText;

  @NonNull
  public final Button testAllBaudRatesButton;

  @NonNull
  public final Button testAllDrawerCommandsButton;

  @NonNull
  public final Button testCashDrawerButton;

  @NonNull
  public final Button testCashDrawerSerialButton;

  @NonNull
  public final Button testGpioDirectButton;

  @NonNull
  public final TextView testLogView;

  @NonNull
  public final Button testPrinterButton;

  @NonNull
  public final Button testSerialPortButton;

  @NonNull
  public final Button testUsbDirectButton;

  @NonNull
  public final Button usbSnifferButton;

  /**
   * Private so that instances come only from bind, which has already rejected any null lookup; the
   * constructor just stores each reference unchanged.
   */
  private ActivityDeviceEnumerationTestBinding(@NonNull ScrollView rootView,
      @NonNull Button autoDetectDrawerButton, @NonNull Button deepDiagnosticWizardButton,
      @NonNull LinearLayout deviceListView, @NonNull LinearLayout drawerDeviceList,
      @NonNull Button enumerateUsbDevicesButton, @NonNull Button labelPrinterButton,
      @NonNull LinearLayout labelPrinterDeviceList, @NonNull ProgressBar progressBar,
      @NonNull Button scanButton, @NonNull ScrollView scrollLogView,
      @NonNull Button selectDrawerUsbDeviceButton, @NonNull Button selectLabelPrinterButton,
      @NonNull Button showDrawerDiagnosticsButton, @NonNull TextView statusText,
      @NonNull Button testAllBaudRatesButton, @NonNull Button testAllDrawerCommandsButton,
      @NonNull Button testCashDrawerButton, @NonNull Button testCashDrawerSerialButton,
      @NonNull Button testGpioDirectButton, @NonNull TextView testLogView,
      @NonNull Button testPrinterButton, @NonNull Button testSerialPortButton,
      @NonNull Button testUsbDirectButton, @NonNull Button usbSnifferButton) {
    this.rootView = rootView;
    this.autoDetectDrawerButton = autoDetectDrawerButton;
    this.deepDiagnosticWizardButton = deepDiagnosticWizardButton;
    this.deviceListView = deviceListView;
    this.drawerDeviceList = drawerDeviceList;
    this.enumerateUsbDevicesButton = enumerateUsbDevicesButton;
    this.labelPrinterButton = labelPrinterButton;
    this.labelPrinterDeviceList = labelPrinterDeviceList;
    this.progressBar = progressBar;
    this.scanButton = scanButton;
    this.scrollLogView = scrollLogView;
    this.selectDrawerUsbDeviceButton = selectDrawerUsbDeviceButton;
    this.selectLabelPrinterButton = selectLabelPrinterButton;
    this.showDrawerDiagnosticsButton = showDrawerDiagnosticsButton;
    this.statusText = statusText;
    this.testAllBaudRatesButton = testAllBaudRatesButton;
    this.testAllDrawerCommandsButton = testAllDrawerCommandsButton;
    this.testCashDrawerButton = testCashDrawerButton;
    this.testCashDrawerSerialButton = testCashDrawerSerialButton;
    this.testGpioDirectButton = testGpioDirectButton;
    this.testLogView = testLogView;
    this.testPrinterButton = testPrinterButton;
    this.testSerialPortButton = testSerialPortButton;
    this.testUsbDirectButton = testUsbDirectButton;
    this.usbSnifferButton = usbSnifferButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the returned root is detached until the caller
   * adds it somewhere.
   */
  @NonNull
  public static ActivityDeviceEnumerationTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceEnumerationTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view afterwards, because inflating
    // with attach true would return the parent instead of the layout's own ScrollView and break
    // the cast in bind. Passing attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_device_enumeration_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view tree inflated from this layout; the 24 lookups run in a fixed order, and
   * that order decides which id is reported when more than one view is missing.
   */
  @NonNull
  public static ActivityDeviceEnumerationTestBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Each step sets id before its lookup, so whenever a null result breaks out, id still holds
    // that view's id. For example, if both progressBar and statusText are absent, the break
    // happens at progressBar and statusText is never checked.
    missingId: {
      id = R.id.autoDetectDrawerButton;
      // findChildViewById searches the views under rootView for the id and yields null when none
      // matches, which is what each check below tests.
      Button autoDetectDrawerButton = ViewBindings.findChildViewById(rootView, id);
      if (autoDetectDrawerButton == null) {
        break missingId;
      }

      id = R.id.deepDiagnosticWizardButton;
      Button deepDiagnosticWizardButton = ViewBindings.findChildViewById(rootView, id);
      if (deepDiagnosticWizardButton == null) {
        break missingId;
      }

      id = R.id.deviceListView;
      LinearLayout deviceListView = ViewBindings.findChildViewById(rootView, id);
      if (deviceListView == null) {
        break missingId;
      }

      id = R.id.drawerDeviceList;
      LinearLayout drawerDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (drawerDeviceList == null) {
        break missingId;
      }

      id = R.id.enumerateUsbDevicesButton;
      Button enumerateUsbDevicesButton = ViewBindings.findChildViewById(rootView, id);
      if (enumerateUsbDevicesButton == null) {
        break missingId;
      }

      id = R.id.labelPrinterButton;
      Button labelPrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (labelPrinterButton == null) {
        break missingId;
      }

      id = R.id.labelPrinterDeviceList;
      LinearLayout labelPrinterDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (labelPrinterDeviceList == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scanButton;
      Button scanButton = ViewBindings.findChildViewById(rootView, id);
      if (scanButton == null) {
        break missingId;
      }

      id = R.id.scrollLogView;
      ScrollView scrollLogView = ViewBindings.findChildViewById(rootView, id);
      if (scrollLogView == null) {
        break missingId;
      }

      id = R.id.selectDrawerUsbDeviceButton;
      Button selectDrawerUsbDeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (selectDrawerUsbDeviceButton == null) {
        break missingId;
      }

      id = R.id.selectLabelPrinterButton;
      Button selectLabelPrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (selectLabelPrinterButton == null) {
        break missingId;
      }

      id = R.id.showDrawerDiagnosticsButton;
      Button showDrawerDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
      if (showDrawerDiagnosticsButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.testAllBaudRatesButton;
      Button testAllBaudRatesButton = ViewBindings.findChildViewById(rootView, id);
      if (testAllBaudRatesButton == null) {
        break missingId;
      }

      id = R.id.testAllDrawerCommandsButton;
      Button testAllDrawerCommandsButton = ViewBindings.findChildViewById(rootView, id);
      if (testAllDrawerCommandsButton == null) {
        break missingId;
      }

      id = R.id.testCashDrawerButton;
      Button testCashDrawerButton = ViewBindings.findChildViewById(rootView, id);
      if (testCashDrawerButton == null) {
        break missingId;
      }

      id = R.id.testCashDrawerSerialButton;
      Button testCashDrawerSerialButton = ViewBindings.findChildViewById(rootView, id);
      if (testCashDrawerSerialButton == null) {
        break missingId;
      }

      id = R.id.testGpioDirectButton;
      Button testGpioDirectButton = ViewBindings.findChildViewById(rootView, id);
      if (testGpioDirectButton == null) {
        break missingId;
      }

      id = R.id.testLogView;
      TextView testLogView = ViewBindings.findChildViewById(rootView, id);
      if (testLogView == null) {
        break missingId;
      }

      id = R.id.testPrinterButton;
      Button testPrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (testPrinterButton == null) {
        break missingId;
      }

      id = R.id.testSerialPortButton;
      Button testSerialPortButton = ViewBindings.findChildViewById(rootView, id);
      if (testSerialPortButton == null) {
        break missingId;
      }

      id = R.id.testUsbDirectButton;
      Button testUsbDirectButton = ViewBindings.findChildViewById(rootView, id);
      if (testUsbDirectButton == null) {
        break missingId;
      }

      id = R.id.usbSnifferButton;
      Button usbSnifferButton = ViewBindings.findChildViewById(rootView, id);
      if (usbSnifferButton == null) {
        break missingId;
      }

      // Reached only when all 24 lookups returned a view; the cast throws ClassCastException if
      // the given root is not a ScrollView, even though every child was found.
      return new ActivityDeviceEnumerationTestBinding((ScrollView) rootView, autoDetectDrawerButton,
          deepDiagnosticWizardButton, deviceListView, drawerDeviceList, enumerateUsbDevicesButton,
          labelPrinterButton, labelPrinterDeviceList, progressBar, scanButton, scrollLogView,
          selectDrawerUsbDeviceButton, selectLabelPrinterButton, showDrawerDiagnosticsButton,
          statusText, testAllBaudRatesButton, testAllDrawerCommandsButton, testCashDrawerButton,
          testCashDrawerSerialButton, testGpioDirectButton, testLogView, testPrinterButton,
          testSerialPortButton, testUsbDirectButton, usbSnifferButton);
    }
    // Turns the numeric id into its full resource name, of the form package:id/progressBar, so the
    // exception message names the missing view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
