/*
 * Builds, signs and sends one HMAC-SHA1 signed OAuth 1.0 HTTP request over HttpURLConnection
 * through a fluent chain. The constructor fixes the nonce and timestamp, and the with* methods
 * collect the token, callback and URL or body parameters. openConnection signs all of these into
 * an Authorization header and opens the connection, then the write and handle methods send the
 * body and pass the response code, headers and body to caller callbacks. The connection field is
 * the shared state: a failure reports a code from Errors to the optional ErrorHandler and nulls
 * the connection (disconnecting it once opened), and each step after openConnection does nothing
 * while it is null.
 */
package com.mirabex.tunekast3.utils.social;

import android.text.TextUtils;
import android.util.Base64;

import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance stands for one request: its nonce and timestamp never change, and openConnection
 * throws if a connection is still held.
 */
public class OAuthHelper {

    public static final String HMAC_SHA1 = "HMAC-SHA1";

    public static final String OAUTH_CALLBACK_HEADER = "oauth_callback";

    public static final String OAUTH_VERSION = "1.0";

    /**
     * Nonce length in characters; each position is drawn from the 36 entries of symbols.
     */
    public static final int NONCE_LENGTH = 32;

    /**
     * Alphabet for nonces and random strings: indices 0 to 9 hold the digits and 10 to 35 the
     * lowercase letters, so the two loops below fill all 36 entries exactly.
     */
    private static char[] symbols = new char[36];
    static {
        int i = 0;
        for (char c = '0'; c <= '9'; c++)
            symbols[i++] = c;
        for (char c = 'a'; c <= 'z'; c++)
            symbols[i++] = c;
    }

    /**
     * Only ASCII letters, digits and '_', '-', '.', '~' are left as they are; every other byte is
     * percent-escaped.
     */
    private static final BitSet URLENCODER = new BitSet(256);
    static {
        // unreserved chars
        // alpha characters
        BitSet UNRESERVED = new BitSet(256);
        for (int i = 'a'; i <= 'z'; i++) {
            UNRESERVED.set(i);
        }
        for (int i = 'A'; i <= 'Z'; i++) {
            UNRESERVED.set(i);
        }
        // numeric characters
        for (int i = '0'; i <= '9'; i++) {
            UNRESERVED.set(i);
        }
        UNRESERVED.set('_'); // these are the charactes of the "mark" list
        UNRESERVED.set('-');
        UNRESERVED.set('.');
        UNRESERVED.set('~');
        // The OR copies the unreserved set into URLENCODER, which percentUrlEncode passes as the
        // set of bytes left unescaped.
        URLENCODER.or(UNRESERVED);
    }

    /**
     * Fixed at construction, so the signature and the Authorization header, both built in
     * openConnection, carry the same nonce and timestamp.
     */
    private String nonce; // generated at new()
    private String requestTime; // generated at new()

    public static final String CONTENT_URL_ENCODED = "application/x-www-form-urlencoded";

    private String baseUrl;
    private String callbackUrl;
    private String method;
    private String contentType;
    private String token;
    private String tokenSecret;
    private String consumerKey;
    private String consumerSecret;

    /**
     * urlParameters hold all parameters that pass as url parameters.
     */
    private HashMap<String, String> urlParameters = new HashMap<String, String>();
    /**
     * dataParameters hold all parameters that pass through socket post data.
     */
    private HashMap<String, String> dataParameters = new HashMap<String, String>();

    /**
     * Null before openConnection and after any failure or handler stop; the write and handle steps
     * check it and do nothing while it is null.
     */
    private HttpURLConnection urlConnection = null;
    /**
     * Optional; when null, errors are only logged.
     */
    private ErrorHandler errorHandler;

    /**
     * The method string goes upper-cased into the signature base but unchanged into
     * setRequestMethod, so it should already be the upper-case HTTP verb.
     */
    public OAuthHelper(String url, String method, String consumerKey, String consumerSecret) {
        this.baseUrl = url;
        this.method = method;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;

        this.nonce = calculateNonce();
        // Whole seconds since the epoch; the division truncates, for example 5999 ms gives "5".
        this.requestTime = Long.toString(Calendar.getInstance().getTimeInMillis() / 1000);
        this.nonce = getNonce();
    }

    private String calculateNonce() {
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder(NONCE_LENGTH);
        char[] charwrap;
        // Character.toChars on one of these ASCII symbols returns a one-element array, so each
        // pass adds one character and the loop runs NONCE_LENGTH times.
        for (int i = 0; i < NONCE_LENGTH; i += charwrap.length) {
            charwrap = Character.toChars(symbols[random.nextInt(symbols.length)]);
            stringBuilder.append(charwrap);
        }
        return stringBuilder.toString();
    }

    private String calculateSignature() {
        TreeMap<String, String> params = new TreeMap<String, String>();
        // Keys and values are percent-encoded before insertion, so the TreeMap compares only ASCII
        // strings and its order matches byte order.
        putAllAndEncode(urlParameters, params);
        // Added after the URL parameters, so a data parameter with the same encoded name replaces
        // the URL one in the signature input.
        putAllAndEncode(dataParameters, params);
        putOAuthParamerers(params);

        // Parameters are sorted by name, by key, using ascending byte value ordering.
        // Parameter names and values are escaped, separated by an '=' and in turn separated by an '&'
        String argumentString = paramsToString(params, "", "", "", "", "=", "&", false);

        // The parameter string is encoded a second time as a whole, for example a=b&c=d becomes
        // a%3Db%26c%3Dd.
        String signatureBase;
        // Escape
        signatureBase = getMethod().toUpperCase() +
                "&" +
                percentUrlEncode(getBaseUrl()) +
                "&" +
                percentUrlEncode(argumentString);

        // The key is the encoded consumer secret, '&', then the encoded token secret; without a
        // token secret the key ends with the bare '&'.
        StringBuilder secretKeyBuilder = new StringBuilder()
                .append(percentUrlEncode(getConsumerSecret()))
                .append('&');

        if (!TextUtils.isEmpty(getTokenSecret())) {
            secretKeyBuilder.append(percentUrlEncode(getTokenSecret()));
        }

        String secretKey = secretKeyBuilder.toString();
        String signature = null;

        // On failure the error is reported and null is returned, which makes
        // getAuthorizationHeader return null and openConnection open nothing.
        try {
            signature = encodeToHmacSHA1(signatureBase, secretKey);
        } catch (NoSuchAlgorithmException e) {
            handleError(Errors.CREATE_SIGNATURE_FAIL, "calculate signature: HMAC-SHA1 algorithm not supported", e);
        } catch (InvalidKeyException e) {
            handleError(Errors.CREATE_SIGNATURE_FAIL, "calculate signature: Invalid signature key", e);
        }

        return signature;
    }

    /**
     * Values are percent-encoded here, and the names contain only unreserved characters;
     * calculateSignature and getAuthorizationHeader both call this, so the signed values equal the
     * sent ones.
     */
    private void putOAuthParamerers(Map<String, String> OAuthHeaderParameters) {
        OAuthHeaderParameters.put("oauth_consumer_key", percentUrlEncode(getConsumerKey()));
        OAuthHeaderParameters.put("oauth_nonce", percentUrlEncode(getNonce()));
        OAuthHeaderParameters.put("oauth_signature_method", percentUrlEncode(getSignatureMethod()));
        OAuthHeaderParameters.put("oauth_timestamp", percentUrlEncode(getTimestamp()));
        OAuthHeaderParameters.put("oauth_version", percentUrlEncode(OAUTH_VERSION));

        if (!TextUtils.isEmpty(token)) {
            OAuthHeaderParameters.put("oauth_token", percentUrlEncode(token));
        }
        if (!TextUtils.isEmpty(callbackUrl)) {
            OAuthHeaderParameters.put("oauth_callback", percentUrlEncode(callbackUrl));
        }
    }

    private String getAuthorizationHeader() {
        TreeMap<String, String> OAuthHeaderParameters = new TreeMap<String, String>();

        putOAuthParamerers(OAuthHeaderParameters);

        String signature = calculateSignature();
        String header = null;
        if (!TextUtils.isEmpty(signature)) {
            // The Base64 signature can contain '+', '/' and '=', so it is percent-encoded before
            // going into the header.
            OAuthHeaderParameters.put("oauth_signature", percentUrlEncode(signature));
            // Produces, in key order, OAuth oauth_consumer_key="k",oauth_nonce="n",... with each
            // value in double quotes and commas between fields.
            header = "OAuth " + paramsToString(OAuthHeaderParameters, "", "", "\"", "\"", "=", ",", false);
        }
        //all parameters are sorted in tree map. Don't worry about it.
        return header;
    }

    /**
     * Must come first in the chain. Data parameters only enter the signature here; the body itself
     * is sent later by writeUrlEncodedPostData.
     */
    public OAuthHelper openConnection() {
        if (urlConnection != null) {
            throw new IllegalStateException("Connection is not null. Can't reuse connection, create new request.");
        }
        String header = getAuthorizationHeader();
        // An empty header means signing failed; that error was already reported, so the connection
        // stays null and later steps skip.
        if (!TextUtils.isEmpty(header)) {
            String url;
            if (urlParameters.size() > 0) {
                TreeMap<String, String> params = new TreeMap<String, String>();

                putAllAndEncode(urlParameters, params);
                // Encoded parameters in key order, for example {q: "a b"} gives baseUrl?q=a%20b.
                url = baseUrl + "?" + paramsToString(params, "", "", "", "", "=", "&", false);
            } else {
                url = baseUrl;
            }

            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
            } catch (MalformedURLException e) {
                urlConnection = null;
                handleError(Errors.INVALID_URL, "openConnection: invalid url = " + url, e);
            } catch (IOException e) {
                urlConnection = null;
                handleError(Errors.IO_OPEN_CONNECTION, "openConnection: open error, url = " + url, e);
            }

            if (urlConnection != null) {
                try {
                    urlConnection.setRequestMethod(getMethod());
                } catch (ProtocolException e) {
                    urlConnection = null;
                    handleError(Errors.IO_INVALID_REQUEST_METHOD, "openConnection: incorrect method = " + getMethod(), e);
                }

                if (urlConnection != null) {
                    if (!TextUtils.isEmpty(getContentType())) {
                        urlConnection.setRequestProperty("Content-Type", getContentType());
                    }
                    urlConnection.setRequestProperty("Authorization", header);
                    urlConnection.setRequestProperty("Charset", "utf-8");
                }
            }
        }
        return this;
    }

    /**
     * Call after openConnection and before reading the response. The signature used a sorted copy
     * of these parameters, so the HashMap order of the body does not change it.
     */
    public OAuthHelper writeUrlEncodedPostData() {
        if (urlConnection != null) {
            // encodeNeeded is true because dataParameters holds raw values; the output is a=1&b=2
            // with every byte outside the unreserved set escaped.
            String postData = paramsToString(dataParameters, "", "", "", "", "=", "&", true);

            urlConnection.setDoOutput(true);

            try {
                urlConnection.connect();
            } catch (IOException e) {
                urlConnection.disconnect();
                urlConnection = null;
                handleError(Errors.IO_CONNECT_ERROR, "writePostData: IO Error: Connect", e);
            }

            if (urlConnection == null) {
                return this;
            }

            OutputStream writer = null;
            try {
                writer = urlConnection.getOutputStream();

                if (!TextUtils.isEmpty(postData)) {
                    // The encoded body is pure ASCII, so the default charset used by getBytes
                    // gives the same bytes as UTF-8.
                    writer.write(postData.getBytes());
                }

                writer.flush();
            } catch (IOException e) {
                urlConnection.disconnect();
                urlConnection = null;
                handleError(Errors.IO_WRITE_POST_DATA_ERROR, "writePostData: IO Error: Write data", e);
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return this;
    }

    /**
     * If reading the code fails, the handler is not called; if the handler returns true the
     * connection is closed and later steps skip.
     */
    public OAuthHelper handleResponseCode(DataHandler<Integer> onReceiveCode) {
        if (urlConnection != null) {
            int code = 0;
            boolean exception = false;
            try {
                code = urlConnection.getResponseCode();
            } catch (IOException e) {
                exception = true;
                urlConnection.disconnect();
                urlConnection = null;
                handleError(Errors.IO_GET_RESPONSE_CODE_ERROR, "getResponseCode: IO Error", e);
            }

            if (!exception) {
                if (onReceiveCode.stopAfterDataHandled(this, code)) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }
        }
        return this;
    }

    public OAuthHelper handleResponseCodeBytOnlySuccess() {
        handleResponseCode(new DataHandler<Integer>() {
            @Override
            public boolean stopAfterDataHandled(OAuthHelper helper, Integer data) {
                boolean needExit = false;
                // Any code other than 200, including other 2xx codes such as 201, is reported and
                // ends the chain; 200 leaves the connection open for the next step.
                if (data != 200) {
                    handleError(Errors.HTTP_RESPONSE_CODE_NOT_SUCCESS, "Responce code is not success : " + data, null);
                    needExit = true;
                }
                return needExit;
            }
        });
        return this;
    }

    /**
     * The whole header map goes to the handler; returning true closes the connection.
     */
    public OAuthHelper handleResponseHeaders(DataHandler<Map<String, List<String>>> onHasHeader) {
        if (urlConnection != null) {
            if (onHasHeader.stopAfterDataHandled(this, urlConnection.getHeaderFields())) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }
        return this;
    }

    /**
     * Reads the full body into memory in chunks of up to 1024 characters with the reader's default
     * charset. The nested try blocks report read, stream-open and close failures separately, all
     * with IO_READ_DATA_ERROR.
     */
    public OAuthHelper handleStringData(DataHandler<String> onReceiveData) {
        if (urlConnection != null) {
            boolean hasError = false;
            StringBuilder data = new StringBuilder();
            try {
                InputStream in = urlConnection.getInputStream();
                try {
                    InputStreamReader reader = new InputStreamReader(in);
                    try {
                        int iReadChars;
                        char[] buf = new char[1024];
                        try {
                            while ((iReadChars = reader.read(buf)) != -1) {
                                data.append(buf, 0, iReadChars);
                            }
                        } catch (Exception e) {
                            hasError = true;
                            handleError(Errors.IO_READ_DATA_ERROR, "Read error", e);
                        }
                    } finally {
                        reader.close();
                    }
                } catch (Exception e) {
                    hasError = true;
                    handleError(Errors.IO_READ_DATA_ERROR, "open input stream error", e);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                hasError = true;
                handleError(Errors.IO_READ_DATA_ERROR, "Open / close read stream error", e);
            }

            // After a read failure the handler is not called, and the connection is closed and
            // dropped.
            if (hasError) {
                urlConnection.disconnect();
                urlConnection = null;
            } else {
                if (onReceiveData.stopAfterDataHandled(this, data.toString())) {
                    urlConnection.disconnect();
                    urlConnection = null;
                }
            }
        }
        return this;
    }

    /**
     * An empty body reaches the handler as null. An unparsable body is reported as DATA_JSON_ERROR
     * and ends the chain without calling the handler.
     */
    public OAuthHelper handleJSONData(final DataHandler<JSONObject> onReceiveData) {
        return handleStringData(new DataHandler<String>() {
            public boolean stopAfterDataHandled(OAuthHelper client, String data) {
                boolean stop;
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject json = new JSONObject(data);
                        stop = onReceiveData.stopAfterDataHandled(OAuthHelper.this, json);
                    } catch (JSONException e) {
                        stop = true;
                        handleError(Errors.DATA_JSON_ERROR, "Fail to parse json = " + data, e);
                    }
                } else {
                    stop = onReceiveData.stopAfterDataHandled(OAuthHelper.this, null);
                }
                return stop;
            }
        });
    }

    /**
     * Ends a chain whose handlers all returned false; a second call finds null and does nothing.
     */
    public void closeConnection() {
        if (urlConnection != null) {
            urlConnection.disconnect();
            urlConnection = null;
        }
    }

    /**
     * Logs only when msg is non-empty, then passes the code to the error handler if one is set.
     */
    private void handleError(int error, String msg, Throwable throwable) {
        if (!TextUtils.isEmpty(msg)) {
            if (throwable != null) {
                LogFactory.get().e(OAuthHelper.class, msg, throwable);
            } else {
                LogFactory.get().e(OAuthHelper.class, msg);
            }
        }

        if (errorHandler != null) {
            errorHandler.onError(this, error);
        }
    }

    public OAuthHelper andContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public OAuthHelper withErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    public OAuthHelper withCallback(String callback) {
        this.callbackUrl = callback;
        return this;
    }

    public OAuthHelper withToken(String token) {
        this.token = token;
        return this;
    }

    public OAuthHelper withTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
        return this;
    }

    /**
     * Method add parameter into url. This parameter will be used in signature base calculation.
     */
    public OAuthHelper withUrlParameter(String name, String value) {
        // A later value for the same name replaces the earlier one, so each name appears once in
        // the query and in the signature.
        urlParameters.put(name, value);
        return this;
    }

    /**
     * Method used for add parameters for post and put request.
     *
     * @param name  parameter key
     * @param value key value
     */
    public OAuthHelper withDataParameter(String name, String value) {
        dataParameters.put(name, value);
        return this;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return this.tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }

    public String getConsumerSecret() {
        return this.consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public void setUrl(String url) {
        this.baseUrl = url;
    }

    public String getContentType() {
        return this.contentType;
    }

    public OAuthHelper setConsumerKey(String key) {
        this.consumerKey = key;
        return this;
    }

    public String getConsumerKey() {
        return this.consumerKey;
    }

    public String getNonce() {
        return this.nonce;
    }

    public String getMethod() {
        return this.method;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getSignatureMethod() {
        return HMAC_SHA1;
    }

    public String getTimestamp() {
        return requestTime;
    }

    /**
     * Both strings become bytes in the platform default charset; the 20-byte MAC is returned as 28
     * Base64 characters without line breaks.
     */
    public static String encodeToHmacSHA1(String baseString, String keyString) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA1");
        SecretKeySpec secret = new SecretKeySpec(keyString.getBytes(), mac.getAlgorithm());
        mac.init(secret);
        byte[] sig = mac.doFinal(baseString.getBytes());
        return Base64.encodeToString(sig, Base64.NO_WRAP);
    }

    /**
     * Same drawing as calculateNonce: numChars characters, each a digit or lowercase letter.
     */
    public static String randomAlphaNumericString(int numChars) {
        Random rand = new Random();
        StringBuilder buffer = new StringBuilder(numChars);

        char[] chars;
        for (int i = 0; i < numChars; i += chars.length) {
            chars = Character.toChars(symbols[rand.nextInt(symbols.length)]);
            buffer.append(chars);
        }
        return buffer.toString();
    }

    /**
     * For example {a:1,b:2} with "=" and "&" gives a=1&b=2, and with "\"" around values and ","
     * between entries gives a="1",b="2". An empty map gives "", and order is the map's iteration
     * order.
     */
    public static String paramsToString(Map<String, String> elems, String beforeKey, String afterKey, String beforePar, String afterPar, String pairDelim, String elemDelim, boolean encodeNeeded) {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> i = elems.entrySet().iterator();
        if (!i.hasNext()) return sb.toString();
        Map.Entry<String, String> elem;
        String key;
        String value;
        while (true) {
            elem = i.next();
            if (encodeNeeded) {
                key = percentUrlEncode(elem.getKey());
                value = percentUrlEncode(elem.getValue());
            } else {
                key = elem.getKey();
                value = elem.getValue();
            }
            sb.append(beforeKey).append(key).append(afterKey)
                    .append(pairDelim)
                    .append(beforePar).append(value).append(afterPar);
            if (!i.hasNext()) {
                return sb.toString();
            } else {
                sb.append(elemDelim);
            }
        }
    }

    private static void putAllAndEncode(Map<String, String> source, Map<String, String> dest) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            dest.put(percentUrlEncode(entry.getKey()), percentUrlEncode(entry.getValue()));
        }
    }

    /**
     * Splits a&-separated reply into pairs, for example "t=abc&s=def" gives {t: abc, s: def}.
     * Values are not decoded; pieces like "a=b=c" or "a=" do not split into exactly two fields and
     * are dropped. Empty or null input returns null.
     */
    public static HashMap<String, String> resultToList(String info) {
        HashMap<String, String> params = null;
        if (!TextUtils.isEmpty(info)) {
            params = new HashMap<String, String>();
            String[] byVar = info.split("&");
            String[] byFields;
            String key, val;
            for (String var : byVar) {
                byFields = var.split("=");
                if (byFields.length == 2) {
                    key = byFields[0];
                    val = byFields[1];
                    params.put(key, val);
                }
            }
        }

        return params;
    }

    /**
     * Apache java url encoding
     */
    private static String apacheHttpUrlEncode(
            final String content,
            final Charset charset,
            final BitSet safechars,
            final boolean blankAsPlus) {

        String result;

        if (content == null) {
            result = null;
        } else {
            StringBuilder buf = new StringBuilder();
            ByteBuffer bb = charset.encode(content);
            while (bb.hasRemaining()) {
                // The mask turns the signed byte into 0 to 255, for example byte -61 becomes 195,
                // which is written as %C3.
                int b = bb.get() & 0xff;
                if (safechars.get(b)) {
                    buf.append((char) b);
                } else if (blankAsPlus && b == ' ') {
                    buf.append('+');
                } else {
                    buf.append("%");
                    // Hex digits are upper case, so the encoded strings fed into the signature use
                    // upper-case escapes.
                    char hex1 = Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16));
                    char hex2 = Character.toUpperCase(Character.forDigit(b & 0xF, 16));
                    buf.append(hex1);
                    buf.append(hex2);
                }
            }
            result = buf.toString();
        }
        return result;
    }

    /**
     * Encodes the UTF-8 bytes, for example "é" gives %C3%A9; null input returns null.
     */
    public static String percentUrlEncode(String content) {
        return apacheHttpUrlEncode(content, Charset.forName("UTF-8"), URLENCODER, false);
    }

    /**
     * Each response step calls it at most once, only after its own read succeeded.
     */
    public interface DataHandler<T> {
        boolean stopAfterDataHandled(OAuthHelper client, T data); // return true if it's required to break handle operation. Connection will be closed.
    }

    public interface ErrorHandler {
        void onError(OAuthHelper client, int errorCode);
    }

    /**
     * Codes passed to ErrorHandler.onError, one per failing step.
     */
    public static class Errors {
        public static final int CREATE_SIGNATURE_FAIL = 0;
        public static final int INVALID_URL = 1;
        public static final int IO_OPEN_CONNECTION = 2;
        public static final int IO_INVALID_REQUEST_METHOD = 3;
        public static final int IO_CONNECT_ERROR = 4;
        public static final int IO_WRITE_POST_DATA_ERROR = 5;
        public static final int IO_GET_RESPONSE_CODE_ERROR = 6;
        public static final int IO_READ_DATA_ERROR = 7;

        public static final int DATA_JSON_ERROR = 10;


        public static final int HTTP_RESPONSE_CODE_NOT_SUCCESS = 20;
    }
}
