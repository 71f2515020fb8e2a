/*
 * Shows a registration form, checks what the user typed, and sends it to the station's
 * registration URL, returning a result code to the calling activity. onCreate reads a form
 * description from an asset file named in the launching intent, parses it into RegistrationData,
 * and hands it to setupActivity. setupActivity builds one input row per configured field and wires
 * the continue and Facebook buttons. Both buttons end in onContinueButtonPressed, which validates
 * every row and uploads the values as key/value pairs. The static gender list is filled by
 * createRegistrationItems, and the gender picker and Facebook gender mapping both read it
 * afterwards.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.RegistrationData;
import com.mirabex.tunekast3.parsers.Parser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.Pair;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * The caller gets RESULT_SUCCESS only after the server reports success, RESULT_ERROR when the
 * config path is empty or the config does not parse, and RESULT_CANCELED when the user backs out.
 */
public class RegistrationActivity extends BaseActivity {

    public static final int REQUEST_CODE = 228;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_CANCELED = 2;
    public static final String SHARED_REGISTRATION_RESULT = "SHARED_REGISTRATION_RESULT";
    public static final String SHARED_REGISTRATION_WAS_SHOWN = "SHARED_REGISTRATION_WAS_SHOWN";
    public static final String SHARED_REGISTRATION_DATA = "SHARED_REGISTRATION_DATA";

    /**
     * The value is a path inside the app's assets; if it is missing or empty, the activity
     * finishes at once with RESULT_ERROR.
     */
    public static final String EXTRA_PATH_TO_CONFIG = "EXTRA_PATH_TO_REGISTRATION_CONFIG";

    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;
    @Inject
    private ParserFactory parserFactory;

    @InjectView(R.id.station_logo)
    private ImageView logoImageView;

    @InjectView(R.id.text_description_view)
    private TextView introductionTextView;

    @InjectView(R.id.text_privacy_view)
    private TextView privacyTextView;

    @InjectView(R.id.continue_button)
    private Button continueButton;

    @InjectView(R.id.fb_continue_button)
    private Button fbContinueButton;

    @InjectView(R.id.content_layout)
    private LinearLayout itemsLayout;

    private RegistrationData registrationData;
    /**
     * Static and shared by every instance and every row holder; createRegistrationItems rebuilds
     * it from resources each time it runs, so it reflects the current locale's strings.
     */
    private static List<String> genders;
    /**
     * Maps each lowercased gender label to its position in genders, so a Facebook value is matched
     * without regard to case.
     */
    private static HashMap<String, Integer> genderSearchIndex;
    /**
     * Keyed by field type, so there is one holder per type: if the config repeats a type, the
     * later row replaces the earlier one here, and both validation and Facebook prefill only see
     * that later row.
     */
    private HashMap<Integer, RegistrationItemViewHolder> fields = new HashMap<>();
    /**
     * Created in setupActivity; onActivityResult forwards every result to it, which is how the
     * Facebook login outcome reaches the callback registered on the button.
     */
    private CallbackManager fbCallbackManager;

    /**
     * Facebook birthdays are read as month/day/year; only the year is kept, by
     * appYearOfBirthFromFbValue.
     */
    private static final SimpleDateFormat fbBirthDateFormat = new SimpleDateFormat ("MM/dd/yyyy", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);

        final String pathToCongig = getIntent().getStringExtra(EXTRA_PATH_TO_CONFIG);
        if (TextUtils.isEmpty(pathToCongig)) {
            setResult(RESULT_ERROR);
            finish();
        } else {
            // The config comes from the local assets, not from the network; the parser is looked
            // up by the model class it produces.
            String fileContent = MirabexHttpUtils.loadStringFromFileInAssets(this, pathToCongig);
            Parser parser = parserFactory.getParser(RegistrationData.class);
            registrationData = (RegistrationData)parser.parse(fileContent);

            // A null parse result means the config could not be read, so the form is never built
            // and the caller gets RESULT_ERROR.
            if (registrationData != null) {
                setupActivity();
            }else {
                setResult(RESULT_ERROR);
                finish();
            }
        }
    }

    /**
     * Order matters: rows are created before the Facebook button is set up, and fbCallbackManager
     * exists before any click can start a login.
     */
    private void setupActivity() {
        // Load logo image
        loadLogoImage();

        // Set introduction text
        if (TextUtils.isEmpty(registrationData.getIntroductionText())) {
            introductionTextView.setVisibility(View.GONE);
        } else {
            introductionTextView.setText(registrationData.getIntroductionText());
        }

        // Set privacy
        if (TextUtils.isEmpty(registrationData.getIntroductionUrl())) {
            privacyTextView.setVisibility(View.GONE);
        } else {
            privacyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPrivacy(registrationData.getIntroductionUrl());
                }
            });
        }

        // Set continue button
        createRegistrationItems();
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContinueButtonPressed();
            }
        });

        fbCallbackManager = CallbackManager.Factory.create();

        setupFbContinueButton();

    }

    /**
     * Builds the comma-separated Graph field list from each field's fbStrType, skipping fields
     * without one; for example, two fields mapped to names a and b give "a,b". It also picks the
     * read permissions the login must ask for.
     */
    private void setupFbContinueButton() {
        boolean requestProfile = false;
        boolean requestEamil = false;
        StringBuilder requestedFields = new StringBuilder();
        boolean isFirst = true;

        for (RegistrationData.RegistrationField field : registrationData.getFields()) {
            // Type 5 is the field validated as an email address; it turns on the "email"
            // permission.
            if (!requestEamil && field.getType() == 5) {
                requestEamil = true;
            }else if(!requestProfile && field.getType() == 3 || field.getType() == 4 || field.getType() == 1 || field.getType() == 0) {
                requestProfile = true;
            }

            String fbField = RegistrationData.RegistrationField.getConst(field.getType()).fbStrType;
            if(fbField != null) {
                if(isFirst) {
                    isFirst = false;
                }else {
                    requestedFields.append(",");
                }
                requestedFields.append(fbField);
            }
        }

        // If no field needs either permission, Facebook cannot fill anything, so the button is
        // hidden rather than left to do nothing.
        final boolean canRequestInformationFromFB = (requestProfile || requestEamil);
        if(!canRequestInformationFromFB) {
            LogFactory.get().i(RegistrationActivity.class, "Can't get no one field from FB, hide FB login button");
            fbContinueButton.setVisibility(View.GONE);
        }else {
            final ArrayList<String> permissions = new ArrayList<>();
            if(requestProfile) {
                permissions.add("public_profile");
            }
            if(requestEamil) {
                permissions.add("email");
            }

            LogFactory.get().i(RegistrationActivity.class, "fb - start, request permissions for : " + permissions);
            // Each click registers the callback again before starting the login; the outcome
            // arrives through onActivityResult and fbCallbackManager.
            fbContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginManager loginManager = LoginManager.getInstance();
                    loginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Bundle parameters = new Bundle();
                            // After login, a "me" request asks only for the collected fields; it
                            // runs asynchronously and its callback passes the returned JSON to
                            // receiveDataFromFb.
                            LogFactory.get().i(RegistrationActivity.class, "fb Login success, receive fbAccess token, GraphRequest fields : " + requestedFields.toString());
                            parameters.putString("fields", requestedFields.toString());

                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResult.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            LogFactory.get().i(RegistrationActivity.class, "fb Graph request finish. Request is : " + response.toString() + ", json : " + object.toString());
                                            receiveDataFromFb(object);
                                        }
                                    });
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            LogFactory.get().i(RegistrationActivity.class, "Fb Login Canceled");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            LogFactory.get().e(RegistrationActivity.class, "fb Login error", exception);
                            DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.registration_not_set_title), getString(R.string.registration_fb_error_message));
                        }
                    });
                    loginManager.logInWithReadPermissions(RegistrationActivity.this, permissions);
                }
            });
        }
    }

    /**
     * Converts a Facebook gender string to the app's own label by a case-insensitive lookup; an
     * unknown value gives "", which receiveDataFromFb treats as nothing to fill.
     */
    private String appGenderFromFbValue(String value) {
        int appGenderIndex = genderIndexForValue(value);
        return appGenderIndex >= 0 ? genders.get(appGenderIndex) : "";
    }

    /**
     * Returns the year as text; a value that does not match the month/day/year format is logged
     * and gives null, so the field is left untouched.
     */
    private String appYearOfBirthFromFbValue(String value) {
        String result;

        try{
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(fbBirthDateFormat.parse(value));
            result = Integer.toString(calendar.get(Calendar.YEAR));
        } catch (ParseException e) {
            LogFactory.get().e(RegistrationActivity.class, "Fb: fail to parse fb birth, value :" + value, e);
            result = null;
        }

        return result;
    }

    /**
     * Walks every row that has a Facebook name and fills it from the Graph JSON. optString returns
     * an empty string for missing keys, so absent data never overwrites what the user typed.
     * Gender (type 1) and year of birth (type 0) are converted first. The form is then submitted
     * right away, so missing or invalid values show up in the usual "not set" dialog.
     */
    private void receiveDataFromFb(JSONObject dataFromFb) {
        for (Map.Entry<Integer, RegistrationItemViewHolder> entry : fields.entrySet()) {
            int fieldType = entry.getKey();
            String fbFieldName = RegistrationData.RegistrationField.getConst(fieldType).fbStrType;
            if (!TextUtils.isEmpty(fbFieldName)) {
                String fbValue = dataFromFb.optString(fbFieldName);
                String appValue = null;
                if (!TextUtils.isEmpty(fbValue)) {
                    if (fieldType == 1) {
                        appValue = appGenderFromFbValue(fbValue);
                    } else if(fieldType == 0) {
                        appValue = appYearOfBirthFromFbValue(fbValue);
                    } else {
                        appValue = fbValue;
                    }
                }
                if (!TextUtils.isEmpty(appValue)) {
                    entry.getValue().setValue(appValue);
                }
            }
        }
        onContinueButtonPressed();
    }

    /**
     * Joins messages with a newline between them: appending "A" and then "B" gives "A\nB", with no
     * leading newline.
     */
    private void toBuilder(StringBuilder builder, String notSetMessage) {
        if(builder.length() != 0) {
            builder.append('\n');
        }
        builder.append(notSetMessage);
    }

    /**
     * Goes through the fields in config order, using the field's getValue as the request key and
     * the row's text as the value. Every problem is collected rather than stopping at the first,
     * and nothing is uploaded unless all fields pass.
     */
    private void onContinueButtonPressed() {
        String url = dataManager.getStationProfile().getRegistrationUrl();
        ArrayList<Pair<String,String>> params = new ArrayList<>();
        boolean allFieldSet = true;
        final StringBuilder messages = new StringBuilder();

        for(RegistrationData.RegistrationField field : registrationData.getFields()) {
            String key = field.getValue();
            // For the gender row this reads the hidden EditText, which the picker dialog fills, so
            // all field types are read the same way.
            String value = fields.get(field.getType()).editText.getText().toString();
            if(TextUtils.isEmpty(value)) {
                LogFactory.get().w(RegistrationActivity.class, "Continue: field not set: " + field.getValue());
                allFieldSet = false;
                String notSetMessage = getString(RegistrationData.RegistrationField.getConst(field.getType()).notSetMessage);
                toBuilder(messages, notSetMessage);
            }else if(field.getType() == 5 && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                LogFactory.get().w(RegistrationActivity.class, "Continue: incorrect email: " + field.getValue());
                allFieldSet = false;
                toBuilder(messages, getString(R.string.registration_not_correct_email));
            }else if(field.getType() == 6 && !Patterns.PHONE.matcher(value).matches()) {
                LogFactory.get().w(RegistrationActivity.class, "Continue: incorrect phone: " + field.getValue());
                allFieldSet = false;
                toBuilder(messages, getString(R.string.registration_not_correct_phone));
            }else {
                params.add(new Pair<>(key, value));
            }
        }

        // The success callback parses the server reply with the upload-result parser; only a
        // successful result finishes with RESULT_SUCCESS, and any other reply leaves the form open
        // with a connection error. A transport failure posts the same message through
        // handlerWrapper.
        if(allFieldSet) {
            mirabexHttpUtils.uploadString(url, params, new RunnableWithParams<String>() {
                @Override
                public void run() {
                    LogFactory.get().i(RegistrationActivity.class, "Upload complete, result : " + getParam());
                    String result = getParam();
                    Parser parser = parserFactory.getParser(UploadAudioResultParser.UploadAudioResult.class);
                    UploadAudioResultParser.UploadAudioResult uploadResult = (UploadAudioResultParser.UploadAudioResult)parser.parse(result);
                    if(uploadResult.isSuccess()) {
                        setResult(RESULT_SUCCESS);
                        finish();
                    }else {
                        DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.connection_error));
                    }
                }
            },  new Runnable() {
                @Override
                public void run() {
                    handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                            DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.connection_error));
                    }
                    });
                }
            });
        }else {
            // The general "not set" text always follows the list of specific problems.
            messages.append("\n").append(getString(R.string.registration_not_set_text));
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showMessageBox(RegistrationActivity.this, getString(R.string.registration_not_set_title), messages.toString());
                }
            });
        }
    }

    /**
     * Rebuilds the form from scratch: the gender list is reloaded first because the gender rows'
     * picker reads it, and both the layout and the map are cleared so that running it again does
     * not duplicate rows.
     */
    private void createRegistrationItems() {
        createGendersFromResources(this);
        itemsLayout.removeAllViews();
        fields.clear();

        LayoutInflater inflater = getLayoutInflater();
        for(int i = 0; i < registrationData.getFields().size(); ++i) {
            RegistrationData.RegistrationField field = registrationData.getFields().get(i);
            // Rows are inflated without a parent and added to itemsLayout at the end of each pass.
            View itemView = inflater.inflate(R.layout.registration_input_item, null);
            RegistrationItemViewHolder itemViewHolder = new RegistrationItemViewHolder();
            itemViewHolder.initialize(itemView, field.getType());

            // The backgrounds give the list rounded ends: with three fields the rows get top,
            // middle and bottom. A lone field gets the middle background with no divider. The last
            // row's keyboard action is Done, and the others keep the layout default.
            if (i == 0) {
                if (registrationData.getFields().size() == 1) {
                    itemView.setBackgroundResource(R.drawable.registration_middle_drawable);
                    itemView.findViewById(R.id.line_view).setVisibility(View.GONE);
                    itemViewHolder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    itemView.setBackgroundResource(R.drawable.registration_top_drawable);
                }
            } else if (i == registrationData.getFields().size() - 1) {
                itemView.setBackgroundResource(R.drawable.registration_bottom_drawable);
                itemView.findViewById(R.id.line_view).setVisibility(View.GONE);
                itemViewHolder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            } else {
                itemView.setBackgroundResource(R.drawable.registration_middle_drawable);
            }
            fields.put(field.getType(), itemViewHolder);

            itemsLayout.addView(itemView);
        }
    }

    /**
     * Fetches the station logo by URL and MD5 under the "logo-icon" key. The decoded bitmap gets a
     * glow from highlightImage before it is posted to the UI through handlerWrapper; a failed load
     * is only logged and the view keeps its layout image.
     */
    private void loadLogoImage() {
        String imageUrl = dataManager.getStationProfile().getLogoUrl();
        String imageMd5 = dataManager.getStationProfile().getLogoMd5();
        imageLoader.asyncLoadImage(imageUrl, "logo-icon", imageMd5, true, new ImageLoader.LoadedCallback() {
            @java.lang.Override
            public void loaded(ImageLoader.ImageLoaderResult image) {
                if (image != null) {
                    LogFactory.get().i(RegistrationActivity.class, "Logo image loaded");

                    // Make bitmap
                    Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(image.getRawImage());

                    if (bitmap != null) {
                        final Bitmap finalBitmap = highlightImage(bitmap);

                        // Update UI
                        handlerWrapper.post(new Runnable() {
                            @Override
                            public void run() {
                                logoImageView.setImageBitmap(finalBitmap);
                            }
                        });
                    }
                } else {
                    LogFactory.get().i(RegistrationActivity.class, "Fail to load Logo image");
                }
            }
        }, handlerWrapper);
    }

    /**
     * Opens the page in the app's own WebContentActivity, passing the URL and a fixed "Privacy"
     * title as extras.
     */
    private void openPrivacy (String url) {
        Intent intent = new Intent();
        intent.setClass(this, WebContentActivity.class);
        intent.putExtra("content_url", url);
        intent.putExtra("content_title", "Privacy");
        intent.setPackage(getPackageName());
        startActivity(intent);
    }

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onRestore() {

    }

    /**
     * Highlight image.
     *
     * @param src the source
     * @return the bitmap
     */
    public Bitmap highlightImage(Bitmap src) {
        // The output is 96 pixels larger than the source in each direction; a 100x50 logo gives a
        // 196x146 bitmap. The blur radius sets how far the white glow spreads.
        int highlightRadius = 15;
        int highlightColor = Color.WHITE;

        int width = src.getWidth() + 96,
                height = src.getHeight() + 96;
        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(outBitmap);
        // Starts from fully transparent pixels so only the glow and the logo are visible.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Paint ptBlur = new Paint();
        ptBlur.setMaskFilter(new BlurMaskFilter(highlightRadius, BlurMaskFilter.Blur.NORMAL));
        int[] offsetXY = new int[2];
        // extractAlpha returns a blurred copy of the source's alpha channel and writes into
        // offsetXY where that copy must be placed relative to the source.
        Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);

        Paint ptAlphaColor = new Paint();
        ptAlphaColor.setColor(highlightColor);
        // The alpha-only bitmap is painted with the paint's color, so the silhouette comes out
        // white.
        canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);
        // The temporary alpha bitmap is released once drawn; only src and outBitmap remain in use.
        bmAlpha.recycle();

        // Draw the source image in canvas
        canvas.drawBitmap(src, 0, 0, null);

        return outBitmap;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super, because super finishes the activity and the caller reads
        // the result set by then.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result would never reach the registered
        // callback.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Labels come from R.array.registration_gender; if two labels differ only in case, the later
     * one's index is kept in the search map.
     */
    private static void createGendersFromResources(Context context) {
        genders = Arrays.asList(context.getResources().getStringArray(R.array.registration_gender));
        genderSearchIndex = new HashMap<>();
        for(int i = 0; i < genders.size(); ++i) {
            genderSearchIndex.put(genders.get(i).toLowerCase(), i);
        }
    }

    /**
     * Returns -1 when the value matches no label; the value must not be null, and
     * receiveDataFromFb only calls this with non-empty text.
     */
    static private int genderIndexForValue(String value) {
        Integer result = genderSearchIndex.get(value.toLowerCase());
        return result == null ? -1 : result;
    }

    /**
     * Keeps the hint label visible only while the field is empty, so the hint acts as an overlay
     * placeholder.
     */
    private static class HideHintTextWatcher implements TextWatcher {

        private View hintView;

        public HideHintTextWatcher(View hintView) {
            this.hintView = hintView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if(s != null && s.length() > 0) {
                hintView.setVisibility(View.GONE);
            }else {
                hintView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds the widgets of one form row and the field type it was built for; the row view carries
     * the holder as its tag.
     */
    private static class RegistrationItemViewHolder {
        public EditText editText;
        public TextView hintTextView;
        public int type;

        public void initialize(View parent, int type) {
            parent.setTag(this);

            this.type = type;

            ImageView imageView = (ImageView) parent.findViewById(R.id.icon);
            hintTextView = (TextView) parent.findViewById(R.id.hint_text);
            editText = (EditText) parent.findViewById(R.id.edit_text);
            editText.setText("");

            // Icon, hint and input type all come from the per-type constants; a missing icon or
            // hint clears the widget, and a missing input type falls back to plain text.
            Integer icon = RegistrationData.RegistrationField.getConst(type).icon;
            if (icon != null) {
                imageView.setImageResource(icon);
            } else {
                imageView.setImageDrawable(null);
            }

            Integer hint = RegistrationData.RegistrationField.getConst(type).hint;
            if (hint != null) {
                hintTextView.setText(hint);
            } else {
                hintTextView.setText(null);
            }

            Integer inputMethodType = RegistrationData.RegistrationField.getConst(type).inputMethodType;
            if (inputMethodType != null) {
                editText.setInputType(inputMethodType);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }

            // A gender row (type 1) uses no keyboard: the EditText is hidden and the hint label
            // becomes the focusable control that opens the picker on focus or click. The choice is
            // stored in the hidden EditText so validation and upload read it like any other field.
            if(type == 1) {
                hintTextView.setClickable(true);
                hintTextView.setFocusable(true);
                hintTextView.setFocusableInTouchMode(true);
                editText.setVisibility(View.GONE);
                hintTextView.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                hintTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus) {
                            showGenderList();
                        }
                    }
                });
                hintTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showGenderList();
                    }
                });
            }else {
                editText.addTextChangedListener(new HideHintTextWatcher(hintTextView));
            }
        }

        /**
         * Shows a single-choice dialog of gender labels. The hint's current text is saved in its
         * tag so Cancel can restore it, and the current value, if it appears in the list, is
         * preselected.
         */
        public void showGenderList() {
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(editText.getContext());
            builderSingle.setTitle(R.string.registration_select_gender);

            hintTextView.setTag(hintTextView.getText());
            // The adapter is only used to map between labels and positions; the dialog's items
            // come from the same resource array, so position which in the dialog matches the
            // adapter's item which.
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(editText.getContext(), R.layout.registration_spinner_dropdown_view, genders);

            builderSingle.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    hintTextView.setText((String)hintTextView.getTag());
                }
            });

            // -1 tells the dialog that no item is checked, which is the case for an empty or
            // unknown value.
            int selected = -1;
            try {
                selected = adapter.getPosition(editText.getText().toString());
            } catch (Exception e) {
            }

            builderSingle.setSingleChoiceItems(R.array.registration_gender, selected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On a pick, both the hidden value and the visible label are set, and focus
                    // moves down to the next row before the dialog closes.
                    hintTextView.setTag(hintTextView.getText());
                    editText.setText(adapter.getItem(which));
                    hintTextView.setText(adapter.getItem(which));
                    View nextFocusView = hintTextView.focusSearch(View.FOCUS_DOWN);
                    if (nextFocusView != null) {
                        nextFocusView.requestFocusFromTouch();
                    }
                    dialog.dismiss();
                }
            });

            builderSingle.show();
        }

        /**
         * Used by the Facebook prefill; on a gender row this sets only the hidden EditText, which
         * is what validation reads, while the label keeps its current text.
         */
        public void setValue(String value) {
            editText.setText(value);
        }
    }

}
