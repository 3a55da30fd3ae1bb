/*
 * Gives typed access to the views of the activity_debug layout, whose root must be a ScrollView.
 * Both inflate overloads inflate that layout and pass its root to bind. bind looks up each
 * required child by ID in a fixed order and then calls the private constructor with all of them.
 * Because instances come only from bind, every public field is set once and is never null after
 * construction. If the layout lacks any of these IDs, bind throws NullPointerException naming the
 * first missing one; if its root is not a ScrollView, the cast in bind fails.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

/**
 * The class is final and its constructor private, so bind is the only place an instance is made;
 * getRoot fulfils the ViewBinding contract by returning the inflated root.
 */
public final class ActivityDebugBinding implements ViewBinding {
  /**
   * Holds the same object that was passed to bind, after the cast; it stays private and is exposed
   * through getRoot, which narrows the return type to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * This field, like each public view field below, holds the view found under the R.id of the same
   * name. bind fills it before construction, so callers need no null check; the binding holds only
   * the reference and adds no listeners or state of its own.
   */
  @NonNull
  public final Button btnCheckCashDrawer;

  @NonNull
  public final Button btnCheckCustomerDisplay;

  @NonNull
  public final Button btnClearCustomerDisplay;

  @NonNull
  public final Button btnClearLog;

  @NonNull
  public final Button btnConnect;

  @NonNull
  public final Button btnConnectPrinter;

  @NonNull
  public final Button btnDetectAlipay;

  @NonNull
  public final Button btnDisconnect;

  @NonNull
  public final Button btnDisconnectPrinter;

  @NonNull
  public final Button btnInitPrinter;

  @NonNull
  public final Button btnOpenDrawerDiagnosis;

  @NonNull
  public final Button btnOpenDrawerPrinterTest;

  @NonNull
  public final Button btnOpenDrawerSerialTest;

  @NonNull
  public final Button btnOpenDrawerViaPrinter;

  @NonNull
  public final Button btnOpenUsbDiagnosis;

  @NonNull
  public final Button btnRefresh;

  @NonNull
  public final Button btnScanCashDrawer;

  @NonNull
  public final Button btnScanUsbDevices;

  @NonNull
  public final Button btnScanUsbPrinters;

  @NonNull
  public final Button btnTestAlipayPayment;

  @NonNull
  public final Button btnTestCashDrawer;

  @NonNull
  public final Button btnTestCustomerDisplay;

  @NonNull
  public final Button btnTestReceipt;

  @NonNull
  public final Button btnTestUsbPrinter;

  @NonNull
  public final Button btnTestVFDScreen;

  /**
   * The EditText fields come from the same lookup as the buttons; reading and validating their
   * text is left to the code that uses the binding.
   */
  @NonNull
  public final EditText etAlipayAmount;

  @NonNull
  public final EditText etCashDrawerBaud;

  @NonNull
  public final EditText etCashDrawerPort;

  @NonNull
  public final EditText etPrinterIp;

  @NonNull
  public final EditText etPrinterPort;

  @NonNull
  public final EditText etVFDDisplay;

  /**
   * The two RadioButtons and rgConnectionType are found by separate lookups; the binding does not
   * link them, so any grouping comes from the view hierarchy of the layout itself.
   */
  @NonNull
  public final RadioButton rbNative;

  @NonNull
  public final RadioButton rbUsb;

  @NonNull
  public final RadioGroup rgConnectionType;

  /**
   * The Spinner fields are bound without an adapter; their items have to be supplied by the code
   * that uses the binding.
   */
  @NonNull
  public final Spinner spDevice;

  @NonNull
  public final Spinner spPort;

  /**
   * The TextView fields are plain output targets; nothing here writes to them.
   */
  @NonNull
  public final TextView tvAlipayDeviceStatus;

  @NonNull
  public final TextView tvCashDrawerStatus;

  @NonNull
  public final TextView tvConnectionStatus;

  @NonNull
  public final TextView tvCustomerDisplayPreview;

  @NonNull
  public final TextView tvCustomerDisplayStatus;

  @NonNull
  public final TextView tvDeviceList;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvPrinterStatus;

  @NonNull
  public final TextView tvScaleData;

  @NonNull
  public final TextView tvUsbDevices;

  @NonNull
  public final TextView tvUsbPrinterList;

  /**
   * The constructor is private and performs no checks, because it trusts bind to pass only
   * non-null views. Many parameters share a type, so bind's arguments must follow this parameter
   * order exactly; a swapped pair of Buttons would still compile but would bind each field to the
   * wrong view.
   */
  private ActivityDebugBinding(@NonNull ScrollView rootView, @NonNull Button btnCheckCashDrawer,
      @NonNull Button btnCheckCustomerDisplay, @NonNull Button btnClearCustomerDisplay,
      @NonNull Button btnClearLog, @NonNull Button btnConnect, @NonNull Button btnConnectPrinter,
      @NonNull Button btnDetectAlipay, @NonNull Button btnDisconnect,
      @NonNull Button btnDisconnectPrinter, @NonNull Button btnInitPrinter,
      @NonNull Button btnOpenDrawerDiagnosis, @NonNull Button btnOpenDrawerPrinterTest,
      @NonNull Button btnOpenDrawerSerialTest, @NonNull Button btnOpenDrawerViaPrinter,
      @NonNull Button btnOpenUsbDiagnosis, @NonNull Button btnRefresh,
      @NonNull Button btnScanCashDrawer, @NonNull Button btnScanUsbDevices,
      @NonNull Button btnScanUsbPrinters, @NonNull Button btnTestAlipayPayment,
      @NonNull Button btnTestCashDrawer, @NonNull Button btnTestCustomerDisplay,
      @NonNull Button btnTestReceipt, @NonNull Button btnTestUsbPrinter,
      @NonNull Button btnTestVFDScreen, @NonNull EditText etAlipayAmount,
      @NonNull EditText etCashDrawerBaud, @NonNull EditText etCashDrawerPort,
      @NonNull EditText etPrinterIp, @NonNull EditText etPrinterPort,
      @NonNull EditText etVFDDisplay, @NonNull RadioButton rbNative, @NonNull RadioButton rbUsb,
      @NonNull RadioGroup rgConnectionType, @NonNull Spinner spDevice, @NonNull Spinner spPort,
      @NonNull TextView tvAlipayDeviceStatus, @NonNull TextView tvCashDrawerStatus,
      @NonNull TextView tvConnectionStatus, @NonNull TextView tvCustomerDisplayPreview,
      @NonNull TextView tvCustomerDisplayStatus, @NonNull TextView tvDeviceList,
      @NonNull TextView tvLog, @NonNull TextView tvPrinterStatus, @NonNull TextView tvScaleData,
      @NonNull TextView tvUsbDevices, @NonNull TextView tvUsbPrinterList) {
    this.rootView = rootView;
    this.btnCheckCashDrawer = btnCheckCashDrawer;
    this.btnCheckCustomerDisplay = btnCheckCustomerDisplay;
    this.btnClearCustomerDisplay = btnClearCustomerDisplay;
    this.btnClearLog = btnClearLog;
    this.btnConnect = btnConnect;
    this.btnConnectPrinter = btnConnectPrinter;
    this.btnDetectAlipay = btnDetectAlipay;
    this.btnDisconnect = btnDisconnect;
    this.btnDisconnectPrinter = btnDisconnectPrinter;
    this.btnInitPrinter = btnInitPrinter;
    this.btnOpenDrawerDiagnosis = btnOpenDrawerDiagnosis;
    this.btnOpenDrawerPrinterTest = btnOpenDrawerPrinterTest;
    this.btnOpenDrawerSerialTest = btnOpenDrawerSerialTest;
    this.btnOpenDrawerViaPrinter = btnOpenDrawerViaPrinter;
    this.btnOpenUsbDiagnosis = btnOpenUsbDiagnosis;
    this.btnRefresh = btnRefresh;
    this.btnScanCashDrawer = btnScanCashDrawer;
    this.btnScanUsbDevices = btnScanUsbDevices;
    this.btnScanUsbPrinters = btnScanUsbPrinters;
    this.btnTestAlipayPayment = btnTestAlipayPayment;
    this.btnTestCashDrawer = btnTestCashDrawer;
    this.btnTestCustomerDisplay = btnTestCustomerDisplay;
    this.btnTestReceipt = btnTestReceipt;
    this.btnTestUsbPrinter = btnTestUsbPrinter;
    this.btnTestVFDScreen = btnTestVFDScreen;
    this.etAlipayAmount = etAlipayAmount;
    this.etCashDrawerBaud = etCashDrawerBaud;
    this.etCashDrawerPort = etCashDrawerPort;
    this.etPrinterIp = etPrinterIp;
    this.etPrinterPort = etPrinterPort;
    this.etVFDDisplay = etVFDDisplay;
    this.rbNative = rbNative;
    this.rbUsb = rbUsb;
    this.rgConnectionType = rgConnectionType;
    this.spDevice = spDevice;
    this.spPort = spPort;
    this.tvAlipayDeviceStatus = tvAlipayDeviceStatus;
    this.tvCashDrawerStatus = tvCashDrawerStatus;
    this.tvConnectionStatus = tvConnectionStatus;
    this.tvCustomerDisplayPreview = tvCustomerDisplayPreview;
    this.tvCustomerDisplayStatus = tvCustomerDisplayStatus;
    this.tvDeviceList = tvDeviceList;
    this.tvLog = tvLog;
    this.tvPrinterStatus = tvPrinterStatus;
    this.tvScaleData = tvScaleData;
    this.tvUsbDevices = tvUsbDevices;
    this.tvUsbPrinterList = tvUsbPrinterList;
  }

  /**
   * Returns the root after the cast in bind, so callers get a ScrollView without casting again.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. The returned root therefore has no LayoutParams
   * from a container, and the caller decides where to add it.
   */
  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only while attachToParent is false. With attachToParent true and a
   * null parent, the addView call below throws NullPointerException.
   */
  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot. With a parent, LayoutInflater then uses it only to
    // build LayoutParams and returns the layout's own root rather than the parent, which is what
    // bind must receive; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_debug, parent, false);
    // Attaching happens only after inflation succeeds, and before bind checks the IDs. A layout
    // missing an ID still ends up added to the parent even though bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    // The inflated root goes straight to bind, so both inflate overloads share the same lookups
    // and the same failure behaviour.
    return bind(root);
  }

  /**
   * rootView must be the root of activity_debug or an equivalent tree. The lookups search the
   * views under it, and the final cast requires the root itself to be a ScrollView.
   */
  @NonNull
  public static ActivityDebugBinding bind(@NonNull View rootView) {
    // Looks up every required view; the first one not found ends the block and is reported by ID.
    int id;
    missingId: {
      // id is assigned before each lookup so that, when a break leaves the block, it still holds
      // the ID that failed. IDs are checked in alphabetical order of their names, so if tvLog and
      // tvScaleData were both absent, the check for tvLog fires first and tvLog is the one
      // reported.
      id = R.id.btnCheckCashDrawer;
      // findChildViewById is generic, and its result type is inferred from this variable. A view
      // that has this ID but is not a Button would fail with ClassCastException at the assignment,
      // not with the missing-view message.
      Button btnCheckCashDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckCashDrawer == null) {
        // Breaking out skips all later lookups, so one failure costs no further searches and
        // leaves id untouched.
        break missingId;
      }

      id = R.id.btnCheckCustomerDisplay;
      Button btnCheckCustomerDisplay = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckCustomerDisplay == null) {
        break missingId;
      }

      id = R.id.btnClearCustomerDisplay;
      Button btnClearCustomerDisplay = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCustomerDisplay == null) {
        break missingId;
      }

      id = R.id.btnClearLog;
      Button btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      Button btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnConnectPrinter;
      Button btnConnectPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectPrinter == null) {
        break missingId;
      }

      id = R.id.btnDetectAlipay;
      Button btnDetectAlipay = ViewBindings.findChildViewById(rootView, id);
      if (btnDetectAlipay == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnDisconnectPrinter;
      Button btnDisconnectPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnectPrinter == null) {
        break missingId;
      }

      id = R.id.btnInitPrinter;
      Button btnInitPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnInitPrinter == null) {
        break missingId;
      }

      id = R.id.btnOpenDrawerDiagnosis;
      Button btnOpenDrawerDiagnosis = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDrawerDiagnosis == null) {
        break missingId;
      }

      id = R.id.btnOpenDrawerPrinterTest;
      Button btnOpenDrawerPrinterTest = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDrawerPrinterTest == null) {
        break missingId;
      }

      id = R.id.btnOpenDrawerSerialTest;
      Button btnOpenDrawerSerialTest = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDrawerSerialTest == null) {
        break missingId;
      }

      id = R.id.btnOpenDrawerViaPrinter;
      Button btnOpenDrawerViaPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDrawerViaPrinter == null) {
        break missingId;
      }

      id = R.id.btnOpenUsbDiagnosis;
      Button btnOpenUsbDiagnosis = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenUsbDiagnosis == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      Button btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnScanCashDrawer;
      Button btnScanCashDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnScanCashDrawer == null) {
        break missingId;
      }

      id = R.id.btnScanUsbDevices;
      Button btnScanUsbDevices = ViewBindings.findChildViewById(rootView, id);
      if (btnScanUsbDevices == null) {
        break missingId;
      }

      id = R.id.btnScanUsbPrinters;
      Button btnScanUsbPrinters = ViewBindings.findChildViewById(rootView, id);
      if (btnScanUsbPrinters == null) {
        break missingId;
      }

      id = R.id.btnTestAlipayPayment;
      Button btnTestAlipayPayment = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAlipayPayment == null) {
        break missingId;
      }

      id = R.id.btnTestCashDrawer;
      Button btnTestCashDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnTestCashDrawer == null) {
        break missingId;
      }

      id = R.id.btnTestCustomerDisplay;
      Button btnTestCustomerDisplay = ViewBindings.findChildViewById(rootView, id);
      if (btnTestCustomerDisplay == null) {
        break missingId;
      }

      id = R.id.btnTestReceipt;
      Button btnTestReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnTestReceipt == null) {
        break missingId;
      }

      id = R.id.btnTestUsbPrinter;
      Button btnTestUsbPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnTestUsbPrinter == null) {
        break missingId;
      }

      id = R.id.btnTestVFDScreen;
      Button btnTestVFDScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnTestVFDScreen == null) {
        break missingId;
      }

      // From here the lookups move on to EditTexts; a missing button has already left the block
      // before this point.
      id = R.id.etAlipayAmount;
      EditText etAlipayAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAlipayAmount == null) {
        break missingId;
      }

      id = R.id.etCashDrawerBaud;
      EditText etCashDrawerBaud = ViewBindings.findChildViewById(rootView, id);
      if (etCashDrawerBaud == null) {
        break missingId;
      }

      id = R.id.etCashDrawerPort;
      EditText etCashDrawerPort = ViewBindings.findChildViewById(rootView, id);
      if (etCashDrawerPort == null) {
        break missingId;
      }

      id = R.id.etPrinterIp;
      EditText etPrinterIp = ViewBindings.findChildViewById(rootView, id);
      if (etPrinterIp == null) {
        break missingId;
      }

      id = R.id.etPrinterPort;
      EditText etPrinterPort = ViewBindings.findChildViewById(rootView, id);
      if (etPrinterPort == null) {
        break missingId;
      }

      id = R.id.etVFDDisplay;
      EditText etVFDDisplay = ViewBindings.findChildViewById(rootView, id);
      if (etVFDDisplay == null) {
        break missingId;
      }

      // The radio buttons are each checked on their own. A missing rbNative is reported even if
      // rgConnectionType is also absent, because rbNative comes first in the order.
      id = R.id.rbNative;
      RadioButton rbNative = ViewBindings.findChildViewById(rootView, id);
      if (rbNative == null) {
        break missingId;
      }

      id = R.id.rbUsb;
      RadioButton rbUsb = ViewBindings.findChildViewById(rootView, id);
      if (rbUsb == null) {
        break missingId;
      }

      // The RadioGroup is looked up by its own ID, and nothing checks that rbNative or rbUsb are
      // its children.
      id = R.id.rgConnectionType;
      RadioGroup rgConnectionType = ViewBindings.findChildViewById(rootView, id);
      if (rgConnectionType == null) {
        break missingId;
      }

      // The Spinners are checked after every radio view, so a missing spDevice is reported only
      // when all earlier IDs are present.
      id = R.id.spDevice;
      Spinner spDevice = ViewBindings.findChildViewById(rootView, id);
      if (spDevice == null) {
        break missingId;
      }

      id = R.id.spPort;
      Spinner spPort = ViewBindings.findChildViewById(rootView, id);
      if (spPort == null) {
        break missingId;
      }

      // The TextViews close the sequence; tvUsbPrinterList is the last ID whose absence can be
      // reported.
      id = R.id.tvAlipayDeviceStatus;
      TextView tvAlipayDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvAlipayDeviceStatus == null) {
        break missingId;
      }

      id = R.id.tvCashDrawerStatus;
      TextView tvCashDrawerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCashDrawerStatus == null) {
        break missingId;
      }

      id = R.id.tvConnectionStatus;
      TextView tvConnectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectionStatus == null) {
        break missingId;
      }

      id = R.id.tvCustomerDisplayPreview;
      TextView tvCustomerDisplayPreview = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerDisplayPreview == null) {
        break missingId;
      }

      id = R.id.tvCustomerDisplayStatus;
      TextView tvCustomerDisplayStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerDisplayStatus == null) {
        break missingId;
      }

      id = R.id.tvDeviceList;
      TextView tvDeviceList = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceList == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvPrinterStatus;
      TextView tvPrinterStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterStatus == null) {
        break missingId;
      }

      id = R.id.tvScaleData;
      TextView tvScaleData = ViewBindings.findChildViewById(rootView, id);
      if (tvScaleData == null) {
        break missingId;
      }

      id = R.id.tvUsbDevices;
      TextView tvUsbDevices = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbDevices == null) {
        break missingId;
      }

      id = R.id.tvUsbPrinterList;
      TextView tvUsbPrinterList = ViewBindings.findChildViewById(rootView, id);
      if (tvUsbPrinterList == null) {
        break missingId;
      }

      // This point is reached only when every lookup returned a view, so each constructor argument
      // is non-null here. The (ScrollView) cast is the one check on the root itself and throws
      // ClassCastException for any other root type.
      return new ActivityDebugBinding((ScrollView) rootView, btnCheckCashDrawer,
          btnCheckCustomerDisplay, btnClearCustomerDisplay, btnClearLog, btnConnect,
          btnConnectPrinter, btnDetectAlipay, btnDisconnect, btnDisconnectPrinter, btnInitPrinter,
          btnOpenDrawerDiagnosis, btnOpenDrawerPrinterTest, btnOpenDrawerSerialTest,
          btnOpenDrawerViaPrinter, btnOpenUsbDiagnosis, btnRefresh, btnScanCashDrawer,
          btnScanUsbDevices, btnScanUsbPrinters, btnTestAlipayPayment, btnTestCashDrawer,
          btnTestCustomerDisplay, btnTestReceipt, btnTestUsbPrinter, btnTestVFDScreen,
          etAlipayAmount, etCashDrawerBaud, etCashDrawerPort, etPrinterIp, etPrinterPort,
          etVFDDisplay, rbNative, rbUsb, rgConnectionType, spDevice, spPort, tvAlipayDeviceStatus,
          tvCashDrawerStatus, tvConnectionStatus, tvCustomerDisplayPreview, tvCustomerDisplayStatus,
          tvDeviceList, tvLog, tvPrinterStatus, tvScaleData, tvUsbDevices, tvUsbPrinterList);
    }
    // Turns the numeric ID into its full resource name for the message, e.g.
    // "com.selvolix.weighingscale:id/tvLog". This runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // The method throws rather than returning null, so bind's @NonNull return holds on every path
    // that returns. The message joins the fixed prefix with the resolved name, giving for example
    // "Missing required view with ID: com.selvolix.weighingscale:id/tvLog".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
