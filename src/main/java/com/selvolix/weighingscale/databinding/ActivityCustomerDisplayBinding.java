/*
 * Gives typed access to the customer display layout, rooted at a FrameLayout: four LinearLayout
 * containers for the ad banner, its indicator, the main content and payment, a payment QR
 * ImageView, and eleven TextViews for store, welcome, product, weight, price, quantity, totals,
 * change, payment type, member info and banner text. inflate inflates the layout and passes the
 * root to bind. bind resolves the sixteen child views by id in field order, stops at the first
 * absent one and throws an exception naming it, and otherwise builds the binding.
 * customerDisplayRoot and getRoot both return the root FrameLayout itself.
 */
package com.selvolix.weighingscale.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvolix.weighingscale.R;

public final class ActivityCustomerDisplayBinding implements ViewBinding {
  /**
   * Same object as customerDisplayRoot; it is exposed through getRoot.
   */
  private final FrameLayout rootView;

  public final LinearLayout adBannerContainer;

  public final LinearLayout adIndicatorContainer;

  public final LinearLayout contentContainer;

  /**
   * Not found by id: bind fills it with the root itself, so it is always the layout's top-level
   * FrameLayout.
   */
  public final FrameLayout customerDisplayRoot;

  public final ImageView imagePaymentQr;

  public final LinearLayout paymentContainer;

  public final TextView textAdBanner;

  public final TextView textChangeAmount;

  public final TextView textMemberInfo;

  public final TextView textPaymentType;

  public final TextView textPrice;

  public final TextView textProductName;

  public final TextView textQuantity;

  public final TextView textStoreName;

  public final TextView textTotalAmount;

  public final TextView textWeight;

  public final TextView textWelcome;

  private ActivityCustomerDisplayBinding(FrameLayout rootView, LinearLayout adBannerContainer,
      LinearLayout adIndicatorContainer, LinearLayout contentContainer,
      FrameLayout customerDisplayRoot, ImageView imagePaymentQr, LinearLayout paymentContainer,
      TextView textAdBanner, TextView textChangeAmount, TextView textMemberInfo,
      TextView textPaymentType, TextView textPrice, TextView textProductName, TextView textQuantity,
      TextView textStoreName, TextView textTotalAmount, TextView textWeight, TextView textWelcome) {
    this.rootView = rootView;
    this.adBannerContainer = adBannerContainer;
    this.adIndicatorContainer = adIndicatorContainer;
    this.contentContainer = contentContainer;
    this.customerDisplayRoot = customerDisplayRoot;
    this.imagePaymentQr = imagePaymentQr;
    this.paymentContainer = paymentContainer;
    this.textAdBanner = textAdBanner;
    this.textChangeAmount = textChangeAmount;
    this.textMemberInfo = textMemberInfo;
    this.textPaymentType = textPaymentType;
    this.textPrice = textPrice;
    this.textProductName = textProductName;
    this.textQuantity = textQuantity;
    this.textStoreName = textStoreName;
    this.textTotalAmount = textTotalAmount;
    this.textWeight = textWeight;
    this.textWelcome = textWelcome;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static ActivityCustomerDisplayBinding inflate(LayoutInflater inflater) {
    // No parent is given, so the root comes back detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  public static ActivityCustomerDisplayBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; the parent serves only for layout params,
    // and attaching is done by addView below, which throws if parent is null while attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_customer_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCustomerDisplayBinding bind(View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // id is reassigned before each of the sixteen lookups, so a break leaves it on the missing
    // view. If text_price is absent, the nine earlier lookups succeed, id stays at
    // R.id.text_price, the constructor is skipped and the exception names text_price. Only the
    // first missing view is reported, so fixing one can expose the next.
    missingId: {
      id = R.id.ad_banner_container;
      LinearLayout adBannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (adBannerContainer == null) {
        break missingId;
      }

      id = R.id.ad_indicator_container;
      LinearLayout adIndicatorContainer = ViewBindings.findChildViewById(rootView, id);
      if (adIndicatorContainer == null) {
        break missingId;
      }

      id = R.id.content_container;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      // The root, cast rather than looked up; a root of another type throws ClassCastException
      // before any later lookup runs.
      FrameLayout customerDisplayRoot = (FrameLayout) rootView;

      id = R.id.image_payment_qr;
      ImageView imagePaymentQr = ViewBindings.findChildViewById(rootView, id);
      if (imagePaymentQr == null) {
        break missingId;
      }

      id = R.id.payment_container;
      LinearLayout paymentContainer = ViewBindings.findChildViewById(rootView, id);
      if (paymentContainer == null) {
        break missingId;
      }

      id = R.id.text_ad_banner;
      TextView textAdBanner = ViewBindings.findChildViewById(rootView, id);
      if (textAdBanner == null) {
        break missingId;
      }

      id = R.id.text_change_amount;
      TextView textChangeAmount = ViewBindings.findChildViewById(rootView, id);
      if (textChangeAmount == null) {
        break missingId;
      }

      id = R.id.text_member_info;
      TextView textMemberInfo = ViewBindings.findChildViewById(rootView, id);
      if (textMemberInfo == null) {
        break missingId;
      }

      id = R.id.text_payment_type;
      TextView textPaymentType = ViewBindings.findChildViewById(rootView, id);
      if (textPaymentType == null) {
        break missingId;
      }

      id = R.id.text_price;
      TextView textPrice = ViewBindings.findChildViewById(rootView, id);
      if (textPrice == null) {
        break missingId;
      }

      id = R.id.text_product_name;
      TextView textProductName = ViewBindings.findChildViewById(rootView, id);
      if (textProductName == null) {
        break missingId;
      }

      id = R.id.text_quantity;
      TextView textQuantity = ViewBindings.findChildViewById(rootView, id);
      if (textQuantity == null) {
        break missingId;
      }

      id = R.id.text_store_name;
      TextView textStoreName = ViewBindings.findChildViewById(rootView, id);
      if (textStoreName == null) {
        break missingId;
      }

      id = R.id.text_total_amount;
      TextView textTotalAmount = ViewBindings.findChildViewById(rootView, id);
      if (textTotalAmount == null) {
        break missingId;
      }

      id = R.id.text_weight;
      TextView textWeight = ViewBindings.findChildViewById(rootView, id);
      if (textWeight == null) {
        break missingId;
      }

      id = R.id.text_welcome;
      TextView textWelcome = ViewBindings.findChildViewById(rootView, id);
      if (textWelcome == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field, so it and customerDisplayRoot are
      // the same object.
      return new ActivityCustomerDisplayBinding((FrameLayout) rootView, adBannerContainer,
          adIndicatorContainer, contentContainer, customerDisplayRoot, imagePaymentQr,
          paymentContainer, textAdBanner, textChangeAmount, textMemberInfo, textPaymentType,
          textPrice, textProductName, textQuantity, textStoreName, textTotalAmount, textWeight,
          textWelcome);
    }
    // getResourceName gives the package:type/entry form of the id, which makes the
    // NullPointerException message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
