/*
 * Screen where the user enters and confirms a new PIN, which is checked locally and then saved by
 * updating a clone of the account profile. Typing in either field updates a live status label, and
 * the button runs submit, which validates and hands off to changePin. changePin sends at most one
 * request at a time, tracked in pendingRequest. A successful reply pops the screen and a failure
 * shows a popup, and in both cases resultListener hears the outcome; leaving the screen cancels
 * any request still in flight.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.PinField;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;

import menu.ProfileModel;

import config.Theme;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ChangePinView extends UniverseBaseView {

  /**
   * Called on the UI thread after each finished update, with true on success and false on a failed
   * or rejected reply.
   */
  public interface ResultListener { void onResult(boolean ok); }

  protected PinField newPinField, confirmPinField;
  protected ETButton submitButton;
  /**
   * Handle of the in-flight profile update, or null; it blocks a second request and lets
   * viewWillDisappear cancel the current one.
   */
  protected ApiClient pendingRequest;

  public ResultListener resultListener;

  public ChangePinView(@NonNull Context context) {
    super(context);
  }

  /**
   * Both popup exits clear the two fields, so after an error the user retypes the PIN from
   * scratch.
   */
  private void showErrorPopup(String msg) {
    EventBus.publish("CLOSE_KEYBOARD");

    PopupFactory.BasePopup popup = PopupFactory.createBasePopup(getContext())
        .setTexts(msg, localize("ok"))
        .setListener(new PopupFactory.PopupListener() {
          @Override public void onOk (PopupFactory.BasePopup sender) {
            newPinField.clearInput();
            confirmPinField.clearInput();
          }

          @Override public void onCancel(PopupFactory.BasePopup sender) {
            newPinField.clearInput();
            confirmPinField.clearInput();
          }
        });

    PopupManager.getInstance().show(popup.showAnimated());
  }

  protected void changePin(String newPass) {
    EventBus.publish("CLOSE_KEYBOARD");
    EventBus.publish("SHOW_LOADER");

    // Only the clone gets the new password; accountInfo itself is not changed here.
    ProfileModel clone = BackendProxy.getInstance().accountInfo.clone(); clone.setPassword(newPass);

    // While a request is pending, a further submit sends no new request.
    if (pendingRequest == null) {
      pendingRequest = BackendProxy.getInstance().profileListManager.updateProfile(clone, null, new JsonObjectCallback() {
        @Override public void onResult(JSONObject response) {
          pendingRequest = null;
          EventBus.publish("HIDE_LOADER");
          EventBus.publish("CLOSE_KEYBOARD");
          runOnUiThread(new Runnable() {
            @Override public void run() {
              boolean ok = true;
              // A reply counts as success when it is non-null and either lacks "retcode" or has
              // retcode 0; {"retcode":0} and {} both succeed, and a null reply fails.
              if (response != null && (!response.has("retcode") || response.optInt("retcode") == 0)) {
                // Not animated: the listener may push the next screen, which waits for no slide.
                popComponent(false);
              } else {
                ok = false;
                showErrorPopup(localize("pass_change_failed"));
              }
              if (resultListener != null) resultListener.onResult(ok);
            }
          });
        }
      });
    }
  }

  protected void submit() {
    String newPin = newPinField.getPinText(), confirmPin = confirmPinField.getPinText();
    // Empty or null input in either field is reported before any other rule is checked.
    if (newPin == null || newPin.isEmpty() || confirmPin == null || confirmPin.isEmpty()) {
      showErrorPopup(localize("all_fields_required"));
      return;
    }

    // the default PIN may not be chosen as the new one
    String errorMsg = null;
    if (newPin.equals("1111"))
      errorMsg = localize("pin_code_not_default");
    else if (!newPin.equals(confirmPin))
      errorMsg = localize("miss_matched");

    if (errorMsg != null)
      showErrorPopup(errorMsg);
    else
      changePin(newPin);
  }

  protected void layoutFields() {
    // Phones inset the fields 15dp on each side at full width; tablets use a fixed 320dp width,
    // centred, with no side margin.
    int fH = dpToPx(50);
    int x, w;

    if (isTablet()) {
      x = 0;
      w = dpToPx(320);
    } else {
      x = dpToPx(15);
      w = FrameLayout.LayoutParams.MATCH_PARENT;
    }

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, fH);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    params.setMargins(x, dpToPx(Theme.navBarHeight + 15), x, x);
    newPinField.setLayoutParams(params);

    // The confirm field's top is dp(navBarHeight+30) plus fH, which puts it 15dp below the bottom
    // of the new-PIN field.
    int y = dpToPx(Theme.navBarHeight + 15 + 15) + fH + 0;

    params = new FrameLayout.LayoutParams(w, fH); params.gravity = Gravity.CENTER_HORIZONTAL;
    params.setMargins(x, y, x, x); confirmPinField.setLayoutParams(params);

    // The 200dp submit button sits below a larger 30dp gap after the confirm field.
    y += dpToPx(15 + 15) + fH;

    params = new FrameLayout.LayoutParams(dpToPx(200), fH); params.gravity = Gravity.CENTER_HORIZONTAL;
    params.setMargins(x, y, x, x); submitButton.setLayoutParams(params);
  }

  @Override protected void init(Context context) {
    super.init(context);

    newPinField = new PinField(context); newPinField.setPlaceHolder(localize("new_pin_code")); addView(newPinField);

    confirmPinField = new PinField(context); confirmPinField.setPlaceHolder(localize("confirm_new_pin_code")); addView(confirmPinField);

    submitButton = new ETButton(context); submitButton.setOnTapListener(new ETSimpleButton.TapListener() {
      @Override public void onTap(UIComponent sender) { submit(); }
    });
    submitButton.setText(localize("done")); addView(submitButton);

    layoutFields();

    newPinField.listener = new PinField.PinFieldListener() {
      @Override public void onTextChanged(String text) {
        // Editing the new PIN clears any confirmation, so a match status based on an older value
        // is not kept.
        if (!confirmPinField.getPinText().isEmpty()) confirmPinField.clearInput();

        // Status rules: an empty field resets the label; one to three characters shows weak_pass;
        // four or more shows default_pin for exactly "1111" and ok otherwise. For example, "12" is
        // weak and "1234" is ok.
        if (text.length() == 0)
          newPinField.resetStatus();
        else if (newPinField.getPinText().length() >= 4)
          if (newPinField.getPinText().equals("1111")) {
            newPinField.setStatusLabelColor(Theme.colors.errorColor);
            newPinField.setStatusMessage(localize("default_pin"));
          } else {
            newPinField.setStatusLabelColor(Theme.colors.okColor);
            newPinField.setStatusMessage(localize("ok"));
          }
        else {
          newPinField.setStatusLabelColor(Theme.colors.errorColor);
          newPinField.setStatusMessage(localize("weak_pass"));
        }
      }

      @Override public void onEditorDone(PinField sender) {}

      @Override public void onFocusChanged(PinField sender, boolean focused) { }
    };

    confirmPinField.listener = new PinField.PinFieldListener() {
      @Override public void onTextChanged(String text) {
        // The match is checked on every keystroke against the current new PIN, so "123" against
        // "1234" shows mismatch until the last digit is typed.
        if (text.length() == 0)
          confirmPinField.resetStatus();
        else if (confirmPinField.getPinText().equals(newPinField.getPinText())) {
          confirmPinField.setStatusLabelColor(Theme.colors.successColor);
          confirmPinField.setStatusMessage(localize("ok"));
        } else {
          confirmPinField.setStatusLabelColor(Theme.colors.errorColor);
          confirmPinField.setStatusMessage(localize("mismatch"));
        }
      }

      @Override public void onEditorDone(PinField sender) {}

      @Override public void onFocusChanged(PinField sender, boolean focused) {}
    };
  }

  @Override public void onNavBarClick(int index, JSONObject data) {
    super.onNavBarClick(index, data);
    // Index 0 pops this screen with animation, unlike the non-animated pop after a successful
    // save.
    if (index == 0) popComponent(true);
  }

  @Override public void viewWillAppear(Boolean animated) {
    super.viewWillAppear(animated);

    // Phones are locked to portrait and tablets to landscape while this screen shows.
    if (!isTablet()) requestPortraitOnly(); else requestLandscapeOnly();

    mNavigationView.reset(); mNavigationView.showBackButton();
    mNavigationView.setTitle(localize("change_pin_code"));
  }

  @Override public void viewWillDisappear(Boolean animated) {
    super.viewWillDisappear(animated);

    EventBus.publish("CLOSE_KEYBOARD");

    // Cancelling the request and clearing the handle lets a later visit send a fresh update.
    if (pendingRequest != null) {
      pendingRequest.cancel();
      pendingRequest = null;
    }
  }
}
