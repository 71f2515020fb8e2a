package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's answer to an upload: {"result_code": 0, "result_description": "..."}, where
 * code 0 is success. The callers use the result without a null check, so an empty or unreadable
 * answer gives a failed result (code -1) that carries the answer text as its description.
 */
public class UploadAudioResultParser implements Parser<UploadAudioResultParser.UploadAudioResult> {

    @Override
    public UploadAudioResult parse(String data) {
        UploadAudioResult result;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                result = new UploadAudioResult(jsonObject.optInt("result_code", -1),
                        jsonObject.optString("result_description", ""));
            } catch (JSONException e) {
                LogFactory.get().e(getClass(), "Parser error ", e);
                result = new UploadAudioResult(-1, data);
            }
        } else {
            LogFactory.get().e(getClass(), "Parser error: Input data is empty!");
            result = new UploadAudioResult(-1, "");
        }
        return result;
    }

    public static class UploadAudioResult {
        private final int resultCode;
        private final String resultDescription;

        public UploadAudioResult(int resultCode, String resultDescription) {
            this.resultCode = resultCode;
            this.resultDescription = resultDescription;
        }

        public boolean isSuccess() {
            return resultCode == 0;
        }

        public int getResultCode() {
            return resultCode;
        }

        public String getResultDescription() {
            return resultDescription;
        }
    }
}
