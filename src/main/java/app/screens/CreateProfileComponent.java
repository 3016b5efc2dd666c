/*
 * Builds the screen for creating a new profile: a scrolling form of PIN fields and selector rows,
 * with a submit button fixed at the bottom. init only builds and lays out the views;
 * setProfileModel must follow, which labels the rows, resolves saved channel IDs and, through
 * populateFromProfile and initOptionLists, fills every row's choices and default. submitProfile
 * validates the form, copies choices into the model, queries the account's profiles, then checks
 * the name and sends the add request, whose response CreateProfileResultRunnable handles on the UI
 * thread. Many rules differ when BackendProxy.isEdsMode() is true.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETEditText;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.ButtonCard;
import ae.quavivik.elifeon.components.PinField;
import ae.quavivik.elifeon.components.ProfileForm;
import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.common.PickerComponent;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.backend.ChannelListManager;
import app.backend.ProfileListManager;
import app.callbacks.JsonObjectCallback;
import com.huawei.phone.elife.R;
import config.Theme;
import app.util2.DateUtils;
import app.reminder.EventBus;
import app.util.AppUtils;
import app.util.PrefsHelper;
import menu.MenuManager;
import menu.ProfileModel;
import app.api.ApiClient;
import util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the ProfileForm image delegate, so taps on the avatar reach onAvatarClicked.
 * Fields are protected and read directly by CreateProfileResultRunnable in the same package
 * (pendingRequest, pendingSubscription, profileModel, defaultUserField).
 */
public class CreateProfileComponent extends UIComponent implements ProfileForm.ProfileImageDelegate {
    protected ProfileForm avatarView;

    protected PinField pinField;
    protected PinField confirmPinField;
    protected ETEditText nameField;
    protected SelectorButton mobileNumberField;
    protected SelectorButton emailField;
    protected SelectorButton typeField;
    protected SelectorButton ageField;
    protected SelectorButton genderField;
    protected SelectorButton lockChannelsField;
    protected SelectorButton editChannelsField;
    protected SelectorButton interestsField;
    protected SelectorButton quotaField;
    protected SelectorButton nationalityField;
    protected SelectorButton cityField;
    protected SelectorButton ratingField;
    protected SelectorButton defaultUserField;
    protected SelectorButton loginPinField;
    protected SelectorButton ondemandPinField;
    protected SelectorButton sendSmsField;
    protected SelectorButton sendEmailField;

    protected SelectorButton uiLanguageField;
    protected SelectorButton infobarTimeoutField;
    protected SelectorButton audioLang1Field;
    protected SelectorButton audioLang2Field;
    protected SelectorButton subtitleLang1Field;
    protected SelectorButton subtitleLang2Field;
    /**
     * Selector rows that receive mNavigationView in viewWillAppear; cityField is listed in every
     * mode, even when it was not added to the form.
     */
    protected ArrayList<SelectorButton> fieldList;

    protected LinearLayout formContainer;
    protected ScrollView scrollView;
    protected ETButton submitButton;

    /**
     * The profile being created, set only through setProfileModel. It must be non-null before
     * initOptionLists or submitProfile run, as both call it directly.
     */
    protected ProfileModel profileModel;

    /**
     * Holds the birthday string copied from the model in bindFieldsToProfile.
     */
    protected String profileIdentifier;
    protected String currentProfileId;
    /**
     * The running profile query or add request; viewWillDisappear cancels it, the query callback
     * clears it, and the failure branches of CreateProfileResultRunnable clear it too.
     */
    protected ApiClient pendingRequest;
    /**
     * The set-default-profile request that CreateProfileResultRunnable starts after a successful
     * create; viewWillDisappear cancels it.
     */
    protected ApiClient pendingSubscription;
    protected UIComponent.KeyboardListener keyboardListener;
    protected JSONArray pendingUpdates;

    /**
     * Option lists built by initOptionLists; each entry is a {"name": localized label, "value":
     * stored code} object, and most are assigned as a SelectorButton's dataArray.
     */
    protected JSONArray typeOptions;
    protected JSONArray genderOptions;
    protected JSONArray languageOptions;
    protected JSONArray subtitle1Options;
    protected JSONArray subtitle2Options;
    protected JSONArray audio1Options;
    protected JSONArray audio2Options;
    protected JSONArray defaultUserOptions;
    protected JSONArray loginPinOptions;
    protected JSONArray ondemandPinOptions;
    protected JSONArray channelSelections;
    protected JSONArray editSelections;
    protected JSONArray quotaOptions;
    protected JSONArray timeoutOptions;
    protected JSONArray sendSmsOptions;
    protected JSONArray sendEmailOptions;

    public CreateProfileComponent(@NonNull Context context) {
        super(context);

    }

    /**
     * Creates every field, stacks the rows in formContainer inside scrollView, adds the submit
     * button beside it, applies layout params and wires the keyboard and tap listeners. The form
     * holds no profile data yet: labels, choices and defaults arrive later through
     * setProfileModel.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        fieldList = new ArrayList<>();

        avatarView = new ProfileForm(context);

        pinField = new PinField(context);
        confirmPinField = new PinField(context);
        nameField = new ETEditText(context);
        mobileNumberField = new SelectorButton(context);
        emailField = new SelectorButton(context);
        typeField = new SelectorButton(context);
        genderField = new SelectorButton(context);
        ageField = new SelectorButton(context);
        submitButton =new ETButton(context);

        // Makes avatar taps call onAvatarClicked on this screen.
        avatarView.setProfileImageDelegate(this);
        pinField.setLineVisibility(true, true);
        confirmPinField.setLineVisibility(false, true);
        nameField.showTopLine = false; 
        nameField.showBottomLine = true;
        nameField.setIsRequired(true);
        nameField.setPlaceHolder(localize("ott_login_name"));
        // Hint text is drawn in opaque white (ARGB 0xFFFFFFFF).
        nameField.getInputText().setHintTextColor(0xFFFFFFFF);
        nameField.getInputText().setAllCaps(false);

        mobileNumberField.setDividers(true, false);
        emailField.setDividers(true, true);
        typeField.setDividers(true, true);
        genderField.setDividers(false, true);
        ageField.setDividers(false, true);

        // The age row is mandatory and tagged "age"; its only choice is the profile's own
        // birthday, set in initOptionLists.
        ageField.setIsMandatoryField(true);
        ageField.setTag("age");

        lockChannelsField = new SelectorButton(context);
        editChannelsField = new SelectorButton(context);
        interestsField = new SelectorButton(context);
        quotaField = new SelectorButton(context);
        nationalityField = new SelectorButton(context);
        nationalityField.setIsMandatoryField(true);
        cityField = new SelectorButton(context);
        cityField.setIsMandatoryField(true);
        ratingField = new SelectorButton(context);
        defaultUserField = new SelectorButton(context);
        loginPinField = new SelectorButton(context);
        ondemandPinField = new SelectorButton(context);
        sendSmsField = new SelectorButton(context);
        sendEmailField = new SelectorButton(context);

        sendSmsField.setDividers(true, false);
        sendEmailField.setDividers(true, true);
        lockChannelsField.setDividers(true, true);
        editChannelsField.setDividers(false, true);
        quotaField.setDividers(false, true);
        nationalityField.setDividers(false, true);
        cityField.setDividers(false, true);
        ratingField.setDividers(false, true);
        defaultUserField.setDividers(false, true);
        loginPinField.setDividers(false, true);
        ondemandPinField.setDividers(false, true);

        uiLanguageField = new SelectorButton(context);
        uiLanguageField.setDividers(true, true);
        infobarTimeoutField = new SelectorButton(context);
        infobarTimeoutField.setDividers(false, true);
        subtitleLang1Field = new SelectorButton(context);
        subtitleLang2Field = new SelectorButton(context);

        subtitleLang1Field.setDividers(true, false);
        subtitleLang2Field.setDividers(true, true);

        audioLang1Field = new SelectorButton(context);
        audioLang2Field = new SelectorButton(context);
        audioLang1Field.setDividers(true, false);
        audioLang2Field.setDividers(true, true);

        formContainer = new LinearLayout(context);
        formContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(context);

        // Row order in formContainer is the on-screen order. avatarView sits at index 0, and
        // setupPinFields, called after all rows below are added, inserts the two PIN fields at
        // indexes 1 and 2, pushing typeField and the rest down.
        formContainer.addView(avatarView);
        // Add form fields to content layout
        formContainer.addView(typeField);
        formContainer.addView(genderField);
        formContainer.addView(ageField);
        formContainer.addView(lockChannelsField);
        formContainer.addView(editChannelsField);
        formContainer.addView(quotaField);
        formContainer.addView(nationalityField);
        // The city row is shown only in EDS mode, which matches submitProfile requiring a city
        // only there.
        if (BackendProxy.isEdsMode()){
            formContainer.addView(cityField);
        }
        formContainer.addView(ratingField);
        formContainer.addView(defaultUserField);
        formContainer.addView(loginPinField);
        formContainer.addView(ondemandPinField);
        formContainer.addView(sendSmsField);
        formContainer.addView(sendEmailField);

        // Language & Audio Section
        formContainer.addView(uiLanguageField);
        formContainer.addView(infobarTimeoutField);
        formContainer.addView(audioLang1Field);
        formContainer.addView(audioLang2Field);
        formContainer.addView(subtitleLang1Field);
        formContainer.addView(subtitleLang2Field);

        // Pin Section
        setupPinFields();

        // Add content to scroll view
        scrollView.addView(formContainer);
        scrollView.setScrollContainer(false);

        // Add components to main layout
        addView(scrollView);
        // submitButton is a sibling of scrollView, not inside it, so it stays at the bottom while
        // the form scrolls; applyLayoutParams gives scrollView an 80dp bottom margin to keep the
        // last rows clear of it.
        addView(submitButton);
        // Fields that receive the navigation view in viewWillAppear
        fieldList.add(sendSmsField);
        fieldList.add(sendEmailField);
        fieldList.add(typeField);
        fieldList.add(genderField);
        fieldList.add(ageField);
        fieldList.add(lockChannelsField);
        fieldList.add(editChannelsField);
        fieldList.add(quotaField);
        fieldList.add(nationalityField);
        fieldList.add(cityField);
        fieldList.add(ratingField);
        fieldList.add(defaultUserField);
        fieldList.add(loginPinField);
        fieldList.add(ondemandPinField);
        fieldList.add(uiLanguageField);
        fieldList.add(infobarTimeoutField);
        fieldList.add(audioLang1Field);
        fieldList.add(audioLang2Field);
        fieldList.add(subtitleLang1Field);
        fieldList.add(subtitleLang2Field);


        // Runs after every view is added, and also replaces the dividers set above for quotaField
        // and defaultUserField.
        applyLayoutParams();

        
        // With FOCUS_BEFORE_DESCENDANTS and focusable-in-touch-mode, this container can take focus
        // itself before any of its input children.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setFocusableInTouchMode(true);
        // currentProfileId holds the signed-in account's language (ProfileUpdateTask compares it
        // with the saved profile's language); it stays null when there is no account info.
        if (BackendProxy.getInstance().accountInfo != null) {
            currentProfileId = BackendProxy.getInstance().accountInfo.getLanguageCode();
        }

        pendingUpdates = new JSONArray();

        // While the keyboard is up, the form loses its 50dp bottom margin, scrollView fills the
        // screen with no 80dp gap, and the submit button is hidden; onKeyboardHidden puts back the
        // applyLayoutParams values through showPanelWithButton.
        keyboardListener = new UIComponent.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                parentParams.setMargins(dpToPx(15), dpToPx(50), dpToPx(15), 0);
                formContainer.setLayoutParams(parentParams);                
                FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                contentParams.setMargins(0, 0, 0, 0);
                scrollView.setLayoutParams(contentParams);
                submitButton.hide(); 
            }

            @Override
            public void onKeyboardHidden() {
                // Restore the layout and show the submit button after a short delay
                showPanelWithButton();
            }
        };
        setKeyboardListener(keyboardListener);
        
        // Taps on the mobile number and email rows are ignored.
        mobileNumberField.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent component) {
            }
        });

        emailField.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent component) {
            }
        });


        // Attaches no-op selection listeners to the type and gender rows.
        setDefaultPickerListeners();
    }    

    /**
     * Opens a picker of avatar images from MenuManager's resource menu, preselected with the
     * current logo or the default image, and pushes it as a new component. On done, the first
     * chosen item's "resource" becomes the model's logo URL, and its "value" plus the drawable
     * named by "placeholder" reload avatarView; cancel changes nothing.
     */
    @Override
    public void onAvatarClicked(View view) {
        PickerComponent picker = new PickerComponent(getContext());
        JSONArray items = MenuManager.getInstance().buildResourceMenu();

        picker.listener = new PickerComponent.PickerListener() {
            @Override
            public void onDone(JSONArray selectedItems) {
                // Nothing changes if the picker returns no items or no model is set yet; only the
                // first returned item is used.
                if (selectedItems != null && selectedItems.length() > 0 && profileModel != null) {
                    JSONObject selectedItem = selectedItems.optJSONObject(0);
                    profileModel.setLogoUrl(selectedItem.optString("resource"));
                    int sourceId = App.instance.getDrawableId(selectedItem.optString("placeholder"));
                    avatarView.loadAvatar(selectedItem.optString("value"), sourceId);
                }
            }

            @Override
            public void onCancel() {

            }
        };

        JSONArray selectedItems = new JSONArray();
        JSONObject selectedItem = null;

        // A null logo URL, or no model, falls back to the default profile image path; if
        // MenuManager finds no resource for the path, the picker opens with nothing preselected.
        if (profileModel != null && profileModel.getLogoUrl() != null) {
            String logoUrl = profileModel.getLogoUrl();
            selectedItem = MenuManager.getInstance().getResource(logoUrl);
        } else {
            // Use default image
            selectedItem = MenuManager.getInstance().getResource("resources/images/profile/default.png");
        }
        if (selectedItem != null) {
            selectedItems.put(selectedItem);
        }

        picker.setPickerTitle(localize("select_photo"));
        picker.setItems(items, selectedItems , false, false);
        pushComponent(picker, true);

    }
    /**
     * Position 0 of the navigation bar closes this screen with animation and asks for the keyboard
     * to close; other positions only get the UIComponent handling.
     */
    @Override
    public void onNavBarClick(int pos, JSONObject navBar) {
        super.onNavBarClick(pos, navBar);

        if (pos == 0) {
            popComponent(true);
            EventBus.publish("CLOSE_KEYBOARD");

        }
    }

    /**
     * Appends one {"name", "value"} object per pair to dest, in order. For names {"Adult",
     * "Child"} and values {"1", "4"}, dest gains [{"name":"Adult","value":"1"},
     * {"name":"Child","value":"4"}]. Null arrays or arrays of different lengths add nothing and
     * raise no error; a JSONException is printed and stops the loop, leaving the pairs already
     * added in dest.
     */
    protected void addOptions(JSONArray dest, String[] names, String[] values) {
        if (names != null && values != null && names.length == values.length) {
            try {
                for (int i = 0; i < names.length; i++) {
                    JSONObject option = new JSONObject();
                    option.put("name", names[i]);
                    option.put("value", values[i]);
                    dest.put(option);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Rebuilds every option list from new arrays, so calling it again does not duplicate entries,
     * then assigns them to the rows and sets each row's errorMessage from the account state. It
     * reads profileModel directly, so it only works after setProfileModel; populateFromProfile
     * calls it before choosing defaults.
     */
    protected void initOptionLists() {
        typeOptions = new JSONArray();
        genderOptions = new JSONArray();
        languageOptions = new JSONArray();
        subtitle1Options = new JSONArray();
        subtitle2Options = new JSONArray();
        audio1Options = new JSONArray();
        audio2Options = new JSONArray();
        defaultUserOptions = new JSONArray();
        loginPinOptions = new JSONArray();
        ondemandPinOptions = new JSONArray();
        quotaOptions = new JSONArray();
        timeoutOptions = new JSONArray();
        sendSmsOptions = new JSONArray();
        sendEmailOptions = new JSONArray();

        // Type codes: adult is "1", child is "4"; submitProfile checks for "4" to switch the logo
        // to its kid variant.
        addOptions(typeOptions, new String[]{localize("adult"), localize("child")}, new String[]{"1", "4"});

        // Gender codes swap between modes: male is "1" in EDS mode and "0" otherwise, so the same
        // stored gender value maps to different labels depending on the mode.
        if (BackendProxy.isEdsMode()) {
            addOptions(genderOptions, new String[]{localize("male"), localize("female")}, new String[]{"1", "0"});
        } else
            addOptions(genderOptions, new String[]{localize("male"), localize("female")}, new String[]{"0", "1"});

        addOptions(languageOptions, 
                new String[]{localize("english_ui"), localize("arabic_ui")}, 
                new String[]{"1", "2"});
        addOptions(timeoutOptions, 
                new String[]{localize("5s"), localize("10s"), localize("15s")},
                new String[]{"5", "10", "15"});
        // Quota values are whole amounts, with "-1" meaning unlimited; submitProfile multiplies
        // every value except -1 by 100 before saving, so "50" is stored as "5000".
        addOptions(quotaOptions,
                 new String[]{localize("aed_0"), localize("aed_50"), localize("aed_100"), localize("aed_200"), localize("aed_500"), localize("aed_1000"), localize("aed_unlimited")},
                 new String[]{"0", "50", "100", "200", "500", "1000", "-1"});

        String[] subtitle_titles = {localize("none"), localize("english"), localize("arabic")};
        String[] subtitle_values = {"NONE", "ENGLISH", "ARABIC"};

        // In EDS mode the same three codes are listed with NONE last instead of first.
        if (BackendProxy.isEdsMode()) {
            subtitle_titles = new String[] { localize("english"), localize("arabic"), localize("none") };
            subtitle_values = new String[] { "ENGLISH", "ARABIC", "NONE" };
        }

        addOptions(subtitle1Options, subtitle_titles, subtitle_values);
        addOptions(subtitle2Options, subtitle_titles, subtitle_values);

        // The audio rows reuse the subtitle titles and codes, but each row gets its own JSONArray
        // instance.
        addOptions(audio1Options, subtitle_titles, subtitle_values);
        addOptions(audio2Options, subtitle_titles, subtitle_values);
                                
        addOptions(defaultUserOptions, new String[]{localize("yes"), localize("no")}, new String[]{"1", "0"});
        addOptions(loginPinOptions, new String[]{localize("yes"), localize("no")}, new String[]{"1", "0"});
        addOptions(ondemandPinOptions, new String[]{localize("yes"), localize("no")}, new String[]{"1", "0"});
        addOptions(sendSmsOptions, new String[]{localize("yes"), localize("no")}, new String[]{"1", "0"});    
        addOptions(sendEmailOptions, new String[]{localize("yes"), localize("no")}, new String[]{"1", "0"});

        typeField.dataArray = typeOptions;
        genderField.dataArray = genderOptions;
        uiLanguageField.dataArray =  languageOptions ;
        infobarTimeoutField.dataArray =  timeoutOptions ;
        quotaField.dataArray = quotaOptions;
        sendEmailField.dataArray =  sendEmailOptions ;
        sendSmsField.dataArray =  sendSmsOptions ;

        subtitleLang1Field.dataArray = subtitle1Options;
        subtitleLang2Field.dataArray = subtitle2Options;
        audioLang1Field.dataArray = audio1Options;
        audioLang2Field.dataArray = audio2Options;

        // RESTRICT USER FROM EDITING MAIN PROFILE FIELDS
        if (profileModel.isMainProfile()) {
            quotaField.errorMessage = localize("admin_quota_restriction");
            typeField.errorMessage = localize("admin_type_restriction");
        }
        else {
            quotaField.errorMessage = null;
            ratingField.errorMessage = null;
            typeField.errorMessage = null;
        }
        // Both channel rows accept several choices and may be left empty.
        lockChannelsField.allowEmpty = true;
        lockChannelsField.multiSelect = true;
        editChannelsField.allowEmpty = true;
        editChannelsField.multiSelect = true;
        // Channel rows get choices only in kids mode for a VIP account. When the profile has no
        // saved channels, bindData receives an empty JSONArray as its second argument; otherwise
        // only dataArray is replaced, keeping the selections loadSelectedChannels set just before
        // this method runs.
        if (MenuManager.getInstance().isKidsMode() && BackendProxy.getInstance().accountInfo != null
                && BackendProxy.getInstance().accountInfo.isVipAccount()) {
            if(profileModel.getLockedChannels() == null || profileModel.getLockedChannels().length() == 0){
                lockChannelsField.bindData(BackendProxy.getInstance().channelService.visibleChannels, new JSONArray());
            }else{
                lockChannelsField.dataArray = BackendProxy.getInstance().channelService.visibleChannels;
            }
            if(profileModel.getDisabledChannels() == null || profileModel.getDisabledChannels().length() == 0){
                editChannelsField.bindData(BackendProxy.getInstance().channelService.visibleChannels, new JSONArray());
            }else{
                editChannelsField.dataArray = BackendProxy.getInstance().channelService.visibleChannels;
            }
            editChannelsField.errorMessage = null;
            lockChannelsField.errorMessage = null;
        } else {
            // Outside kids-mode VIP the channel and interest rows only carry messages; in kids
            // mode the rating, quota and both send rows get the admin restriction message as well.
            lockChannelsField.errorMessage = localize("no_channels_to_lock");
            editChannelsField.errorMessage = localize("no_channels_to_edit");
            interestsField.errorMessage = localize("no_interests_to_edit");

            if(MenuManager.getInstance().isKidsMode()){
                ratingField.errorMessage = localize("admin_restriction");
                quotaField.errorMessage = localize("admin_restriction");
                sendSmsField.errorMessage = localize("admin_restriction");
                sendEmailField.errorMessage = localize("admin_restriction");
            }
        }
        // Runs after the blocks above so that, in EDS mode, its lock message replaces any lock
        // message set there.
        setupLockRestriction();

        // The age row's single choice is the model's birthday, with the formatted date as its name
        // and the raw birthday as its value. The same one-element array is both dataArray and
        // selectedItems, so the birthday starts out as the selection.
        JSONObject item = new JSONObject();
        JsonUtils.putString(item, "name", profileModel.getFormattedBirthday());
        JsonUtils.putString(item, "value",  profileModel.getBirthday());
        JSONArray items = new JSONArray();
        JsonUtils.appendObject(items, item);    
        
        ageField.dataArray = items;
        ageField.selectedItems = items;
        
        // Cities are localized before being read, and only in EDS mode, the only mode that shows
        // the city row.
        if (BackendProxy.isEdsMode()) {
            MenuManager.getInstance().localizeCities();
            cityField.dataArray = MenuManager.getInstance().getCities();
        }

        // Nationality choices are the ISO codes from BackendProxy; rating choices come from its
        // authorizationManager.
        nationalityField.dataArray = BackendProxy.getInstance().getIsoCodes(); 

        ratingField.dataArray = BackendProxy.getInstance().authorizationManager.getRatingOptions();

        defaultUserField.dataArray = defaultUserOptions;
        loginPinField.dataArray = loginPinOptions;
        ondemandPinField.dataArray = ondemandPinOptions;
        
    }

    /**
     * Turns the model's locked and disabled channel ID lists into channel objects through the
     * channel service and makes them the selections of the lock and edit rows. IDs the service
     * cannot find are dropped, so the counts shown can be lower than the stored lists: three
     * locked IDs with one unknown give channelSelections of length 2 and the "x_selected" text
     * with $count replaced by "2". bindFieldsToProfile calls it before populateFromProfile, whose
     * initOptionLists relies on these selections.
     */
    protected void loadSelectedChannels() {
        JSONArray lockedChannels = profileModel.getLockedChannels();
        JSONArray disabledChannels = profileModel.getDisabledChannels();
        editSelections = new JSONArray();
        channelSelections = new JSONArray();
        
        final ChannelListManager channelMgr = BackendProxy.getInstance().channelService;

        String selectFormat = localize("x_selected");
        if (lockedChannels != null && lockedChannels.length() > 0) {
            int count = lockedChannels.length();
            
            for (int i = 0; i < count; i++) {
                JSONObject channel = channelMgr.getChannelById(lockedChannels.optString(i));
                if (channel != null) {
                    JsonUtils.appendObject(channelSelections, channel);                
                }
            }
        }
        if (disabledChannels != null && disabledChannels.length() > 0) {
            int count = disabledChannels.length();
            
            for (int i = 0; i < count; i++) {
                JSONObject channel = channelMgr.getChannelById(disabledChannels.optString(i));
                if (channel != null) {
                    JsonUtils.appendObject(editSelections, channel);                
                }
            }
        }        
        lockChannelsField.selectedItems = channelSelections;
        editChannelsField.selectedItems = editSelections;

        String channelsText = selectFormat.replace("$count", String.valueOf(channelSelections.length()));
        String editText = selectFormat.replace("$count", String.valueOf(editSelections.length()));

        lockChannelsField.setLabel("locked_channels",channelsText);
        editChannelsField.setLabel("edit_channels",editText);
        
    }
    /**
     * Puts the PIN and confirm fields at indexes 1 and 2 of formContainer, right under the avatar,
     * and attaches listeners that show live strength and match hints. The hints only label the
     * fields; submitProfile repeats the checks and is what blocks a bad PIN.
     */
    protected void setupPinFields() {
        formContainer.addView(pinField,1);
        formContainer.addView(confirmPinField, 2);

        BackendProxy.isEdsMode();
        pinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onTextChanged(String text) {
                // Any change to the first PIN clears the confirm field, so a confirmation typed
                // for an older PIN cannot stay marked as matching.
                if (!confirmPinField.getPinText().isEmpty())
                    confirmPinField.clearInput();
                        
                if (text.length() == 0) {
                    pinField.resetStatus();
                }
                // With four or more characters: a default PIN ("1111" outside EDS mode, or any
                // entry in Theme.defaultPins in either mode) shows default_pin; in EDS mode a PIN
                // with non-digits shows weak; anything else shows ok. With EDS on, "12ab" shows
                // weak and "4829" shows ok unless it is in Theme.defaultPins.
                if (text.length() >= 4) {
                    String enteredPin = pinField.getPinText();
                    boolean isEds = BackendProxy.isEdsMode();
                    if ((!isEds && enteredPin.equals("1111")) || Theme.defaultPins.contains(enteredPin)) {
                        pinField.setStatusMessage(localize("default_pin"));
                    } else if (isEds && !AppUtils.isNumericOnly(enteredPin)) {
                        pinField.setStatusMessage(localize("weak"));
                    } else {
                        pinField.setStatusMessage(localize("ok"));
                    }
                } else if (text.length() > 0 && text.length() < 4) {
                    // One to three characters always show weak; an empty field was reset above.
                    pinField.setStatusMessage(localize("weak"));
                }
            }

            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
                if (hasFocus) {
                    // pinField here is the listener's parameter, the field that got focus; the
                    // view scrolls so it sits 30dp below the top of the visible area.
                    scrollView.smoothScrollTo(0, (int)pinField.getY() - dpToPx(30));
                }
            }

            @Override
            public void onEditorDone(PinField e) {
            }
        };

        confirmPinField.listener = new PinField.PinFieldListener() {
            @Override
            public void onTextChanged(String text) {
                // The confirm hint compares with the first field's current text: empty resets the
                // status, equal shows ok, anything else not_matching.
                if (text.length() == 0) {
                    confirmPinField.resetStatus();
                } else if (text.equals(pinField.getPinText())) {
                    confirmPinField.setStatusMessage(localize("ok"));
                } else {
                    confirmPinField.setStatusMessage(localize("not_matching"));
                }
            }

            @Override
            public void onFocusChanged(PinField pinField, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.smoothScrollTo(0, (int)pinField.getY() - dpToPx(30));
                }
            }

            @Override
            public void onEditorDone(PinField e) {
                // Done on the confirm field drops its focus and asks for the keyboard to close,
                // ending PIN entry.
                confirmPinField.clearFocus();
                EventBus.publish("CLOSE_KEYBOARD");
            }
        };
    }


    /**
     * Sets every view's layout params, using offSet as dp for both the 50dp row height and the
     * 50dp gap above each section. Rows given paramsTop open a new section with that gap;
     * subtitleLang2Field ends the form with a 50dp bottom gap. Several rows share one LayoutParams
     * object, so changing its margins later would move all of them.
     */
    protected void applyLayoutParams() {
        int offSet = 50;
        int sideMargin = dpToPx(15);

        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Form margins are 15dp at the sides and 50dp above and below; showPanelWithButton
        // restores exactly these values after the keyboard closes.
        parentParams.setMargins(sideMargin, dpToPx(offSet), sideMargin, dpToPx(offSet));
        formContainer.setLayoutParams(parentParams);

        LinearLayout.LayoutParams pinParams = new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(offSet));
        pinParams.setMargins(0, dpToPx(offSet), 0, 0);
        pinField.setLayoutParams(pinParams);

        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(offSet));
        confirmParams.setMargins(0, 0, 0, 0);
        confirmPinField.setLayoutParams(confirmParams);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        nameField.setLayoutParams(inputParams);

        FrameLayout.LayoutParams internalParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        nameField.getInputText().setLayoutParams(internalParams);

        // A fresh object, so the rows below do not share nameField's params.
        inputParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(offSet));
        genderField.setLayoutParams(inputParams);
        ageField.setLayoutParams(inputParams);
        editChannelsField.setLayoutParams(inputParams);
        nationalityField.setLayoutParams(inputParams);
        cityField.setLayoutParams(inputParams);
        ratingField.setLayoutParams(inputParams);
        loginPinField.setLayoutParams(inputParams);
        ondemandPinField.setLayoutParams(inputParams);
        infobarTimeoutField.setLayoutParams(inputParams);
        audioLang2Field.setLayoutParams(inputParams);
        mobileNumberField.setLayoutParams(inputParams);
        emailField.setLayoutParams(inputParams);
        sendEmailField.setLayoutParams(inputParams);

        LinearLayout.LayoutParams paramsTop = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(offSet));
        paramsTop.setMargins(0, dpToPx(offSet), 0, 0);
        // mobileNumberField was given inputParams above; this later call replaces them with the
        // section-opening params.
        mobileNumberField.setLayoutParams(paramsTop);
        typeField.setLayoutParams(paramsTop);
        lockChannelsField.setLayoutParams(paramsTop);
        quotaField.setLayoutParams(paramsTop);
        defaultUserField.setLayoutParams(paramsTop);
        uiLanguageField.setLayoutParams(paramsTop);
        audioLang1Field.setLayoutParams(paramsTop);
        subtitleLang1Field.setLayoutParams(paramsTop);    
        sendSmsField.setLayoutParams(paramsTop);

        // Replaces the (false, true) dividers set on these rows in init, since this method runs
        // after those calls.
        quotaField.setDividers(true, true);
        defaultUserField.setDividers(true, true);

        paramsTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(offSet));
        paramsTop.setMargins(0, 0, 0, dpToPx(offSet));
        subtitleLang2Field.setLayoutParams(paramsTop);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 80dp bottom margin keeps the end of the form clear of the submit button, which is
        // 50dp tall with a 15dp bottom margin, 65dp in all.
        contentParams.setMargins(0, 0, 0, dpToPx(80));
        scrollView.setLayoutParams(contentParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(offSet));
        buttonParams.setMargins(sideMargin,0, sideMargin, sideMargin);
        // The button is pinned to the bottom centre of this container, spanning the width less
        // 15dp on each side.
        buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        submitButton.setLayoutParams(buttonParams);
    }

    /**
     * Undoes onKeyboardShown: restores the 15/50/15/50dp form margins and the 80dp scroll gap,
     * then shows the submit button 100ms later through postDelayed. viewWillAppear also calls it,
     * so each appearance starts from this layout.
     */
    private void showPanelWithButton() {
            FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            parentParams.setMargins(dpToPx(15), dpToPx(50), dpToPx(15), dpToPx(50));
            formContainer.setLayoutParams(parentParams);

            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            contentParams.setMargins(0, 0, 0, dpToPx(80));
            scrollView.setLayoutParams(contentParams);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitButton.show();
                }
            }, 100);
    }
    /**
     * Selecting a type or gender has no immediate effect; the choice is only read when
     * submitProfile runs.
     */
    protected void setDefaultPickerListeners() {
        typeField.selectionListener = new SelectorButton.SelectionListener() {
            @Override
            public void onClosed() {
                
            }
            @Override
            public void onSelected(JSONArray selectedItems) {               

            }
        };

        genderField.selectionListener = new SelectorButton.SelectionListener() {
            @Override
            public void onClosed() {
                
            }
            @Override
            public void onSelected(JSONArray selectedItems) {               
               

            }
        };
    }
    /**
     * Shows a thank-you card, only in EDS mode; completing picks the completing title key, false
     * the creating one. Its action publishes OPEN_UNIVERSE with "watchlist" and dismisses the
     * card, while close only dismisses it. CreateProfileResultRunnable calls it with false right
     * after popping this screen.
     */
    protected void showCompletionPopup(boolean completing) {
        if (!BackendProxy.isEdsMode())
            return;
        String title = completing ? "thanks_completing_profile" : "thanks_creating_profile";
        final ButtonCard church = new ButtonCard(getContext());
        
        church.setContent(localize(title),localize("profile_popup_description"),localize("go_to_my_list"),
                new ButtonCard.ActionListener() {
                    @Override
                    public void onClose(UIComponent source) {
                        PopupManager.getInstance().dismiss(church);
                    }
                    @Override
                    public void onAction(UIComponent source) {
                        EventBus.publishWithData("OPEN_UNIVERSE", "watchlist");
                        PopupManager.getInstance().dismiss(church);
                    }
                });
        PopupManager.getInstance().show(church);
    }
    /**
     * In EDS mode the lock row loses its arrow and carries the add_locks_restriction message.
     */
    protected void setupLockRestriction() {
        if(BackendProxy.isEdsMode()){
            lockChannelsField.hideArrow();
            lockChannelsField.errorMessage = localize("add_locks_restriction");
        }
    }

    /**
     * Sets the PIN placeholders and, only when a model is present, labels each row from it, wires
     * the submit button and both channel pickers, then calls loadSelectedChannels and
     * populateFromProfile in that order. With a null model the submit button gets no tap listener
     * and no row is filled.
     */
    protected void bindFieldsToProfile() {
        pinField.setIsRequired(true);
        confirmPinField.setIsRequired(true);

        pinField.setPlaceHolder(localize("choose_pin_code"));
        confirmPinField.setPlaceHolder(localize("confirm_pin_code"));       
        // The pass code placeholders overwrite the PIN ones just set.
        if (BackendProxy.isEdsMode()) {
            pinField.setPlaceHolder(localize("choose_pass_code"));
            confirmPinField.setPlaceHolder(localize("confirm_pass_code"));
        }

        if (profileModel != null) {
            mobileNumberField.setLabel("mobile_number", "");
            emailField.setLabel("email_address", "");
            typeField.setLabel("type",profileModel.getAgeGroupLabel());
            genderField.setLabel("gender",profileModel.getGenderText());

            profileIdentifier = profileModel.getBirthday();
            ageField.setLabel("age", profileModel.getBirthdayDisplay());

            quotaField.setLabel("quota", profileModel.getQuotaText());
            nationalityField.setLabel("nationality",profileModel.getNationality());

            cityField.setLabel("city",profileModel.getLocationName());
            
            ratingField.setLabel("rating",profileModel.getLevelsName());
            defaultUserField.setLabel("default_user",profileModel.getCurrentProfileText());
            loginPinField.setLabel("login_pin",profileModel.getProfilePinText());
            ondemandPinField.setLabel("ondemand_pin",profileModel.getSubscriberConfirmText());
            sendSmsField.setLabel("send_sms",profileModel.getSendSmsText());
            sendEmailField.setLabel("send_email",profileModel.getSendEmailText());
            uiLanguageField.setLabel("ui_language",profileModel.getLanguageLabel());
            infobarTimeoutField.setLabel("infobar_timeout", profileModel.getInfobarText());
            audioLang1Field.setLabel("audio_lang_1",profileModel.getAudio1Label());
            audioLang2Field.setLabel("audio_lang_2", profileModel.getAudio2Label());
            subtitleLang1Field.setLabel("subtitle_lang_1",profileModel.getSubtitles1Label());
            subtitleLang2Field.setLabel("subtitle_lang_2",profileModel.getSubtitles2Label());

            // A submit tap runs the whole validation and creation chain in submitProfile.
            submitButton.setText(localize("create_profile"));
            submitButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent component) {
                    submitProfile();
                }
            });
            
            // Both channel rows use sortable, clearable pickers that start closed and are marked
            // dirty, with a padlock icon for locks and a check icon for hidden channels.
            lockChannelsField.pickerIcon = R.drawable.padlock;
            lockChannelsField.sortable = true;
            lockChannelsField.closePicker();
            lockChannelsField.clearable = true;
            lockChannelsField.setPickerDirty();
            lockChannelsField.selectionListener = new SelectorButton.SelectionListener() {
                @Override
                public void onClosed() {
                    
                }

                @Override
                public void onSelected(JSONArray selectedItems) {
                    // More than 300 chosen channels shows reached_max_lock and returns before
                    // closePickerPopup, so the picker stays open; 300 or fewer, or none, closes
                    // it. submitProfile checks the same limit again.
                    if(selectedItems != null && selectedItems.length() > 0){
                        int count = selectedItems.length();  
                        if (count > 300) {
                            showErrorPopup("reached_max_lock"); 
                            return;
                        }
                    }
                    lockChannelsField.closePickerPopup();
                }               
            };

            editChannelsField.pickerIcon = R.drawable.check;
            editChannelsField.sortable = true;
            editChannelsField.closePicker();
            editChannelsField.clearable = true;
            editChannelsField.setPickerDirty();
            editChannelsField.selectionListener = new SelectorButton.SelectionListener() {
                @Override
                public void onClosed() {
                    
                }

                @Override
                public void onSelected(JSONArray selectedItems) {
                    // Same 300-channel limit for hidden channels, with the reached_max_hide
                    // message.
                    if(selectedItems != null && selectedItems.length() > 0){
                        int count = selectedItems.length();        
                        if(count > 300) { 
                            showErrorPopup("reached_max_hide");
                            return;
                        }
                    }
                    editChannelsField.closePickerPopup();
                }               
            };
            // loadSelectedChannels must come first: initOptionLists, run from populateFromProfile,
            // keeps its selections when the profile already has channels.
            loadSelectedChannels();
            populateFromProfile();  
        }
    }
    /**
     * Fills the option lists, sets the avatar image and status label, then points each row at the
     * model's stored value through setupDefaultValueIndex. initOptionLists runs first so every
     * dataArray is in place before a default is set on it.
     */
    protected void populateFromProfile() {
        initOptionLists();
        if (profileModel != null) {
            avatarView.setUserProfile(profileModel.getResolvedLogoUrl());
            avatarView.setStatusLabel(localize("status_standard_user"));

            typeField.setupDefaultValueIndex(profileModel.getFamilyRole());
            genderField.setupDefaultValueIndex(profileModel.getGender());      
            uiLanguageField.setupDefaultValueIndex(profileModel.getLanguage());
            ondemandPinField.setupDefaultValueIndex(profileModel.getNeedSubscriberConfirmFlag());
            audioLang1Field.setupDefaultValueIndex(profileModel.getAudio1());
            audioLang2Field.setupDefaultValueIndex(profileModel.getAudio2());
            subtitleLang1Field.setupDefaultValueIndex(profileModel.getSubtitles1Value());
            subtitleLang2Field.setupDefaultValueIndex(profileModel.getSubtitles2Value());
            loginPinField.setupDefaultValueIndex(profileModel.getProfilePinEnable());
            ratingField.setupDefaultValueIndex(profileModel.getLevels());
            defaultUserField.setupDefaultValueIndex(profileModel.getCurrentProfileFlag());
            infobarTimeoutField.setupDefaultValueIndex(profileModel.getInfobar());
            nationalityField.setupDefaultValueIndex(profileModel.getNationalityOrNull());
            cityField.setupDefaultValueIndex(profileModel.getLocation());
            try{quotaField.setupDefaultValueIndex(profileModel.getQuota());}
            catch (Exception e){
                e.printStackTrace();
                quotaField.setupDefaultValueIndex(profileModel.getQuota());

            }
            sendEmailField.setupDefaultValueIndex(profileModel.getSendEmailFlag());
            sendSmsField.setupDefaultValueIndex(profileModel.getSendSmsFlag());           
        }      
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();

    }
    /**
     * The screen's entry point for data: stores the model and binds every field to it. It has to
     * run before the form is submitted, since submitProfile uses the model directly.
     */
    public void setProfileModel(ProfileModel profile) {
        profileModel = profile;
        bindFieldsToProfile();
    }

    /**
     * On each appearance: locks orientation (landscape on tablets, portrait otherwise), resets the
     * navigation bar with the new_profile title, hands mNavigationView to every row in fieldList,
     * restores the keyboard-closed layout, and registers keyboardListener again after removing the
     * current one.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        if (isTablet()) {
            requestLandscapeOnly();
        } else {
            requestPortraitOnly();
        }        
        mNavigationView.reset();
        mNavigationView.clearItems();
        mNavigationView.setTitle(localize("new_profile"));
        for (int i = 0; i < fieldList.size(); i++)
            fieldList.get(i).mNavigationView = mNavigationView;

          showPanelWithButton();
        removeKeyboardListener();
        setKeyboardListener(keyboardListener);
    }

    @Override   
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // Both pending requests are cancelled and their fields cleared, so a later appearance
        // starts with none.
        ApiClient request = pendingRequest;
        if (request != null) {
            request.cancel();
            pendingRequest = null;
        }
        if (pendingSubscription != null) {
            pendingSubscription.cancel();
            pendingSubscription = null;
        }
        if (animated) {
            setKeyboardListener(keyboardListener);
        }
        removeKeyboardListener();        
    }

    @Override
    public void onProfileNameSubmitted(String name) {

    }

    /**
     * Shows a popup with the localized key text and an ok button. It publishes HIDE_LOADER first
     * because it is called from submit and response failures while the loader may be showing; both
     * popup callbacks are empty.
     */
    protected void showErrorPopup(String key) {
        EventBus.publish("HIDE_LOADER");
        PopupFactory.BasePopup errorPopup = PopupFactory.createBasePopup(getContext())
                .setTexts(localize(key), localize("ok"))
                .setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onPositive(PopupFactory.BasePopup popup) {
                    }

                    @Override
                    public void onNegative(PopupFactory.BasePopup popup) {

                    }
                });
        PopupManager.getInstance().show(errorPopup.showAnimated());
    }

    /**
     * Validates in a fixed order and stops at the first failure with an error popup: name, PIN
     * rules, then birthday, gender, nationality, city and channel counts. Values are copied into
     * profileModel as they pass, so a later failure leaves earlier values already written to the
     * model. Only when every check passes does it show the loader and start the profile query.
     */
    protected void submitProfile() {
        // Validate input fields
        String name = avatarView.getProfileName();
        String pin = pinField.getPinText();

        ProfileListManager pm = BackendProxy.getInstance().profileListManager;
        boolean isVip = BackendProxy.getInstance().isVipUser();

        // The name comes from avatarView; null or empty stops here. In EDS mode it must also be 4
        // to 64 characters long, so "Ann" fails and "Anna" passes.
        if (name == null || name.isEmpty()) {

            showErrorPopup("name_required");
            return;
        }
        if (BackendProxy.isEdsMode() && (name.length() < 4 || name.length() > 64)) {
            showErrorPopup("profile_name_desc");
            return;            
        }

        if (pin == null || pin.isEmpty()) {
            showErrorPopup("pincode_required");
            return;
        }

        // PIN rules in order: required, at least 4 characters, digits only in EDS mode, equal to
        // the confirm field, not a default PIN.
        if (pin.length() < 4) {
            showErrorPopup("short_pincode");
            return;
        }

        if (BackendProxy.isEdsMode() && !AppUtils.isNumericOnly(pin)) {
            showErrorPopup("numeric_pin_only");
            return;
        }


        if (!pinField.getPinText().equals(confirmPinField.getPinText())) {
            showErrorPopup("miss_matched");
            return;
        }

        // Check for default PIN
        if (pinField.getPinText().equals("1111") || (BackendProxy.isEdsMode() && Theme.defaultPins.contains(pinField.getPinText()))) {
            // Submission rejects "1111" in every mode but Theme.defaultPins only in EDS mode,
            // while the live hint flags Theme.defaultPins in both modes.
            showErrorPopup("pin_code_not_default");
            return;
        }

        BackendProxy.isEdsMode();

        // Set form data to model
        profileModel.setName(name);
        // Name and PIN reach the model only after every PIN check has passed.
        profileModel.setPassword(pin);

        // Each selector below is optional unless stated: a null first value leaves the model's
        // current value as it is.
        String lang = uiLanguageField.getFirstSelectedValue();
        if (lang != null) {
            profileModel.setLanguageCode(lang);
        }

        // Get and validate age
        String age = null;
        // A VIP account must have a birthday in both modes. In EDS mode a value DateUtils does not
        // accept as a real date removes "birthday" from accountData instead of saving it; outside
        // EDS mode any value is saved.
        if (BackendProxy.isEdsMode()) {
            age = ageField.getFirstSelectedValue();
            if (age == null) {
                if (isVip) {
                    showErrorPopup("dob_is_required");
                    return;
                }
            } else {
                if (!DateUtils.isRealDate(age)) {
                    profileModel.accountData.remove("birthday");
                } else {
                    profileModel.setBirthday(age);
                }
            }
        } else {
            age = ageField.getFirstSelectedValue();
            if (age == null) {
                if (isVip) {
                    showErrorPopup("dob_is_required");
                    return;
                }
            } else {
                profileModel.setBirthday(age);
            }
        }

        // Gender is optional except for VIP accounts.
        String gender = genderField.getFirstSelectedValue();
        if (gender != null) {
            profileModel.setGender(gender);
        } else if (isVip) {
            showErrorPopup("gender_is_required");
            return;
        }

        String type = typeField.getFirstSelectedValue();
        if (type != null) {
            profileModel.setFamilyRole(type);
        }
        // For a child type ("4"), "_kid" is inserted before ".png" in the logo URL:
        // "resources/images/profile/default.png" becomes
        // "resources/images/profile/default_kid.png". Other types keep the URL as chosen.
        String logoUrl = profileModel.getLogoUrl();
        if (logoUrl != null) {
           if (type != null && type.equals("4")) {
                StringBuilder sb = new StringBuilder(logoUrl);
                int pngIndex = logoUrl.indexOf(".png");
                sb.insert(pngIndex, "_kid");
                logoUrl = sb.toString();
            }
            profileModel.setLogoUrl(logoUrl);
        }

        // The quota choice is scaled by 100 except for -1, unlimited: "200" is saved as "20000",
        // "-1" stays "-1" and "0" stays "0".
        String quota = quotaField.getFirstSelectedValue();
        if (quota != null) {
            int intQuota = Integer.parseInt(quota);
            if (intQuota != -1) { // it is not unlimited 
                intQuota *= 100;
            }
            profileModel.setQuota(String.valueOf(intQuota));
        }

        // Nationality is required for VIP accounts and in EDS mode; an empty string counts as
        // missing.
        String nationality = nationalityField.getFirstSelectedValue();
        if(nationality != null && !nationality.isEmpty()){
            profileModel.setNationality(nationality);
        }else if(isVip || BackendProxy.isEdsMode()){
            showErrorPopup("nationality_is_required");
            return;
        } 
        // City is required only in EDS mode, the only mode that shows the row.
        String cityId = cityField.getFirstSelectedValue();
        
        if(cityId != null && !cityId.isEmpty())
            profileModel.setLocation(cityId);
        else if(BackendProxy.isEdsMode()){
            showErrorPopup("location_is_required");
            return;
        }
        String rating = ratingField.getFirstSelectedValue();
        if (rating != null) {
            profileModel.setLevels(rating);
        }

        String loginPin = loginPinField.getFirstSelectedValue();
        if (loginPin != null) {
            profileModel.setProfilePinEnable(loginPin);
        }

        String ondemandPin = ondemandPinField.getFirstSelectedValue();
        if (ondemandPin != null) {
            profileModel.setNeedSubscriberConfirmFlag(ondemandPin);
        }

        String infobar = infobarTimeoutField.getFirstSelectedValue();
        if (infobar != null) {
            profileModel.setInfobar(infobar);
        }

        String audio1 = audioLang1Field.getFirstSelectedValue();
        if (audio1 != null) {
            profileModel.setAudio1(audio1);
        }

        String audio2 = audioLang2Field.getFirstSelectedValue();
        if (audio2 != null) {
            profileModel.setAudio2(audio2);
        }

        String subtitles1 = subtitleLang1Field.getFirstSelectedValue();
        if (subtitles1 != null) {
            profileModel.setSubtitles1(subtitles1);
        }

        String subtitles2 = subtitleLang2Field.getFirstSelectedValue();
        if (subtitles2 != null) {
            profileModel.setSubtitles2(subtitles2);
        }

        String sendSms = sendSmsField.getFirstSelectedValue();
        // The SMS and email flags are saved only when they parse as integers, as the "1" and "0"
        // codes from their option lists do.
        if (sendSms != null && JsonUtils.isInteger(sendSms)) {
            profileModel.setSendSmsToAdmin(Integer.valueOf(sendSms));
        }

        String sendEmail = sendEmailField.getFirstSelectedValue();
        if (sendEmail != null && JsonUtils.isInteger(sendEmail)) {
            profileModel.setSendEmailToAdmin(Integer.valueOf(sendEmail));
        }
        // Channel lists are saved only when non-empty, so clearing every selection leaves the
        // model's previous lists untouched; more than 300 stops the submit.
        JSONArray lockedChannels = lockChannelsField.getSelectedItems();
                
        if (lockedChannels != null && lockedChannels.length() > 0) {
            int count = lockedChannels.length();     
                     
            if (count > 300) {
                showErrorPopup("reached_max_lock");
                return;
            }
            profileModel.setLockedChannels(lockedChannels);
        }

        JSONArray disabledChannels = editChannelsField.getSelectedItems();

        if (disabledChannels != null && disabledChannels.length() > 0) {
            int count = disabledChannels.length(); 

            if (count > 300) {
                showErrorPopup("reached_max_hide");
                return;
            }
            profileModel.setDisabledChannels(disabledChannels);
        }

        // Show loading indicator
        EventBus.publish("SHOW_LOADER");
        // The loader stays up until showErrorPopup or a successful create publishes HIDE_LOADER.
        EventBus.publish("CLOSE_KEYBOARD");

        // Query profiles of the current account; the result is handled on the UI thread
        pendingRequest = pm.queryProfiles( new JsonObjectCallback() {
            // A non-empty profilelist in the response leads on to the name check and add request;
            // a null response or a missing or empty list is treated as a failed create.
            private void handleResult(JSONObject response) { 
                if (response != null && response.has("profilelist") 
                        && response.optJSONArray("profilelist") != null 
                        && response.optJSONArray("profilelist").length() > 0) {
                    checkNameAndCreate();
                } else {    // create failed
                    showErrorPopup("create_profile_failed");
                }
            }
        
            @Override
            public void onResult(final JSONObject response) {
                // Cleared before switching threads, since this request has finished;
                // checkNameAndCreate stores the next one.
                pendingRequest = null;
                runOnUiThread(() -> handleResult(response));
            }
        });
    }


    /**
     * Refuses a name the profile manager already knows with username_taken; otherwise sends the
     * add request with the model and stores it as pendingRequest. The response goes through
     * CreateProfileCallback to CreateProfileResultRunnable on the UI thread.
     */
    protected void checkNameAndCreate() {
        ProfileListManager pm = BackendProxy.getInstance().profileListManager;
        if (pm.hasProfileName(avatarView.getProfileName())) {
            showErrorPopup("username_taken");
            return;
        }
        pendingRequest = pm.addProfile(profileModel, new CreateProfileCallback(this, pm));
    }

    /**
     * Appends profileId to the JSON array kept in the "recentProfiles" preference and writes it
     * back. A missing or empty preference starts a new array, and the ID is appended even if
     * already present: with ["p1"] stored and id "p2", the preference becomes ["p1","p2"]. Null or
     * empty IDs are ignored.
     */
    protected void saveRecentProfile(String profileId) {
        if (profileId == null || profileId.isEmpty())
            return;
        String recentProfilesJson = PrefsHelper.getStringPref("recentProfiles");
        JSONArray recentProfiles = null;
        if (recentProfilesJson == null || recentProfilesJson.isEmpty()) {
            recentProfiles = new JSONArray();
        } else {
            recentProfiles = JsonUtils.parseArray(recentProfilesJson);
        }
        recentProfiles.put(profileId);

        PrefsHelper.putString("recentProfiles", recentProfiles.toString());
    }

    /**
     * Lets the opener learn of a successful create; CreateProfileResultRunnable calls
     * createListener, when set, before popping this screen.
     */
    public interface ProfileCreateListener {
        void onProfileCreated();
    }

    public ProfileCreateListener createListener;
}
