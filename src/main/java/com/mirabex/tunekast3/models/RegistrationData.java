package com.mirabex.tunekast3.models;

import android.text.InputType;

import com.mirabex.tunekast3.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user registration form: an introduction, a privacy link and the fields to fill in. Each field
 * value from the configuration is also the name of the POST parameter that carries it.
 */
public class RegistrationData {

    private String introductionText;
    private String introductionUrl;
    private List<RegistrationField> fields = new ArrayList<RegistrationField>();

    public String getIntroductionText() {
        return introductionText;
    }

    public void setIntroductionText(String introductionText) {
        this.introductionText = introductionText;
    }

    public String getIntroductionUrl() {
        return introductionUrl;
    }

    public void setIntroductionUrl(String introductionUrl) {
        this.introductionUrl = introductionUrl;
    }

    public List<RegistrationField> getFields() {
        return fields;
    }

    public void add(String value) {
        fields.add(new RegistrationField(value));
    }

    /**
     * One form field. Its type follows from its value: year_of_birth 0, gender 1, zip 2,
     * first_name 3, last_name 4, email 5, phone 6; any other value is a plain text field (-1).
     */
    public static class RegistrationField {

        private static final String[] VALUES = {"year_of_birth", "gender", "zip", "first_name", "last_name", "email", "phone"};

        private static final Const[] CONSTS = {
                new Const("birthday", R.string.models_registration_not_set_year_of_birth, null, R.string.models_registration_hint_year_of_birth, InputType.TYPE_CLASS_NUMBER),
                new Const("gender", R.string.models_registration_not_set_gender, null, R.string.models_registration_hint_gender, null),
                new Const(null, R.string.models_registration_not_set_zip, null, R.string.models_registration_hint_zip, InputType.TYPE_CLASS_NUMBER),
                new Const("first_name", R.string.models_registration_not_set_first_name, null, R.string.models_registration_hint_first_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME),
                new Const("last_name", R.string.models_registration_not_set_last_name, null, R.string.models_registration_hint_last_name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME),
                new Const("email", R.string.models_registration_not_set_email, null, R.string.models_registration_hint_email, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
                new Const(null, R.string.models_registration_not_set_phone, null, R.string.models_registration_hint_phone, InputType.TYPE_CLASS_PHONE)
        };

        private static final Const OTHER = new Const(null, R.string.models_registration_not_set_other, null, null, null);

        private final String value;
        private final int type;

        public RegistrationField(String value) {
            this.value = value;
            int found = -1;
            for (int i = 0; i < VALUES.length; i++) {
                if (VALUES[i].equalsIgnoreCase(value)) {
                    found = i;
                    break;
                }
            }
            this.type = found;
        }

        public String getValue() {
            return value;
        }

        public int getType() {
            return type;
        }

        public static Const getConst(int type) {
            return type >= 0 && type < CONSTS.length ? CONSTS[type] : OTHER;
        }

        /**
         * How a field type is shown and checked: the Facebook profile key that fills it (or null),
         * the message when it is left empty, its icon, hint and keyboard.
         */
        public static class Const {
            public final String fbStrType;
            public final int notSetMessage;
            public final Integer icon;
            public final Integer hint;
            public final Integer inputMethodType;

            Const(String fbStrType, int notSetMessage, Integer icon, Integer hint, Integer inputMethodType) {
                this.fbStrType = fbStrType;
                this.notSetMessage = notSetMessage;
                this.icon = icon;
                this.hint = hint;
                this.inputMethodType = inputMethodType;
            }
        }
    }
}
