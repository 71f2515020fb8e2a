package com.mirabex.tunekast3.test.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.axhive.logging.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * <p/>
 * Helper class to create simple editors of simple JSON with default values
 */
public class TesterJsonConfigurationEditorBuilder {
    /**
     * Helper class to work with editable fields
     */
    private static class EditableField {
        public static final int TYPE_STRING = 0;
        public static final int TYPE_BOOLEAN = 1;
        public static final int TYPE_INTEGER = 2;
        public static final int TYPE_TITLE = 10;
        public static final int TYPE_DESCRIPTION = 11;

        /**
         * Selects how compile casts view: TYPE_STRING and TYPE_INTEGER hold an EditText,
         * TYPE_BOOLEAN holds a CheckBox.
         */
        int type;
        String name;
        View view;
    }


    private LinearLayout parent;
    /**
     * Kept in call order. compile writes entries in this order, and JSONObject.put replaces an
     * earlier entry with the same name, so a repeated name keeps its last field's value.
     */
    private ArrayList<EditableField> fields = new ArrayList<EditableField>();

    private JSONObject resultJson;

    /**
     * Create configuration editor builder
     *
     * @param context Current context 
     */
    public TesterJsonConfigurationEditorBuilder(Context context) {
        parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.VERTICAL);
        // setBackground exists from API 16. Because the check uses >, API 16 itself takes the
        // older setBackgroundDrawable path, which still works there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            parent.setBackground(new ColorDrawable(Color.WHITE));
        } else {
            parent.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    /**
     * Each field gets its own row appended to parent, so rows appear in call order. compile
     * appends the Ok button, so fields added after compile land below it.
     */
    private LinearLayout addLayout() {
        LinearLayout layout = new LinearLayout(parent.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(params);
        parent.addView(layout);
        return layout;
    }

    private TextView createTitle(String title) {
        TextView textView = new TextView(parent.getContext());
        textView.setText(title);
        textView.setTextColor(Color.BLACK);
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    /**
     * Add string field into configuration
     *
     * @param name        name of the field
     * @param description optional description
     * @param defaultVal  default string value
     * @return Return itself
     */
    public TesterJsonConfigurationEditorBuilder editString(String name, String description, String defaultVal) {
        LinearLayout layout = addLayout();
        // A null or empty description falls back to the field name as the title.
        layout.addView(createTitle(
                TextUtils.isEmpty(description) ? name : description));

        EditText editText = new EditText(parent.getContext());
        editText.setText(defaultVal);
        editText.setTextColor(Color.BLACK);
        editText.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(editText);

        EditableField field = new EditableField();
        field.name = name;
        field.type = EditableField.TYPE_STRING;
        field.view = editText;
        fields.add(field);

        return this;
    }

    /**
     * Add boolean field into configuration
     *
     * @param name        name of the field
     * @param description optional description
     * @param defaultVal  default boolean value
     * @return Return itself
     */
    public TesterJsonConfigurationEditorBuilder editBoolean(String name, String description, boolean defaultVal) {
        LinearLayout layout = addLayout();
        layout.addView(createTitle(
                TextUtils.isEmpty(description) ? name : description));

        CheckBox checkBox = new CheckBox(parent.getContext());
        checkBox.setChecked(defaultVal);
        checkBox.setTextColor(Color.BLACK);
        checkBox.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(checkBox);

        EditableField field = new EditableField();
        field.name = name;
        field.type = EditableField.TYPE_BOOLEAN;
        field.view = checkBox;
        fields.add(field);

        return this;
    }

    /**
     * Add number field into configuration
     *
     * @param name        name of the field
     * @param description optional description
     * @param defaultVal  default number of the field
     * @return Return itself
     */
    public TesterJsonConfigurationEditorBuilder editInteger(String name, String description, int defaultVal) {
        LinearLayout layout = addLayout();
        layout.addView(createTitle(
                TextUtils.isEmpty(description) ? name : description));

        EditText editText = new EditText(parent.getContext());
        editText.setText(Integer.toString(defaultVal));
        editText.setLayoutParams(
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setTextColor(Color.BLACK);
        // Without the signed flag the number keyboard offers no minus sign, though a negative
        // default such as -5 is still shown as "-5".
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(editText);

        EditableField field = new EditableField();
        field.name = name;
        field.type = EditableField.TYPE_INTEGER;
        field.view = editText;
        fields.add(field);

        return this;
    }

    /**
     * Read data from the input json and put it into current editor
     *
     * @param json Json with default data to edit
     * @return Return itself
     */
    public TesterJsonConfigurationEditorBuilder fromJson(JSONObject json) {
        // Only String, Integer and Boolean values become fields. Long, Double, nested objects,
        // arrays and JSONObject.NULL fall through and are skipped, so a value like 3000000000 that
        // parses as Long gets no editor.
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String name = iter.next();
            Object value = json.opt(name);

            if (value == null) continue;

            if (value instanceof String) {
                editString(name, null, (String) value);
            } else if (value instanceof Integer) {
                editInteger(name, null, (Integer) value);
            } else if (value instanceof Boolean) {
                editBoolean(name, null, (Boolean) value);
            }
        }

        return this;
    }


    /**
     * Compile all fields into GUI
     *
     * @return Return itself
     */
    public TesterJsonConfigurationEditorBuilder compile(final Runnable onComplete) {
        // Builds the Ok button. Call it once after all fields are added; each call appends another
        // button.
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        parent.addView(layout);

        Button button = new Button(parent.getContext());
        button.setText("Ok");
        button.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // resultJson is replaced on every click. If parsing throws, for example on
                    // empty text or "99999999999" in an integer field, it keeps only the fields
                    // before the failing one, and onComplete is not run.
                    resultJson = new JSONObject();
                    for (EditableField field : fields) {
                        switch (field.type) {
                            case EditableField.TYPE_STRING:
                                String text = ((EditText) field.view).getText().toString();
                                resultJson.put(field.name, text);
                                break;
                            case EditableField.TYPE_INTEGER:
                                String intValue = ((EditText) field.view).getText().toString();
                                int number = Integer.parseInt(intValue);
                                resultJson.put(field.name, number);
                                break;
                            case EditableField.TYPE_BOOLEAN:
                                boolean value = ((CheckBox) field.view).isChecked();
                                resultJson.put(field.name, value);
                                break;
                        }
                    }
                } catch (Exception ex) {
                    // this refers to the anonymous click listener, so its class is logged here.
                    LogFactory.get().e(this.getClass(), "Fail to parse data", ex);
                    return;
                }
                onComplete.run();
            }
        });

        return this;
    }

    /**
     * Retrieve result JSON, parsed from the input fields
     *
     * @return Result as json object
     */
    public JSONObject getResult() {
        // Null until Ok has been clicked at least once.
        return resultJson;
    }

    /**
     * Retrieve parent view, where all editor fields are listed
     *
     * @return Parent view
     */
    public View getView() {
        return parent;
    }
}
