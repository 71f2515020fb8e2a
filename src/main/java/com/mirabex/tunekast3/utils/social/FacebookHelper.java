/*
 * Wraps the Facebook SDK to share links and post messages to a group feed. postToStationWall reads
 * the group id from Config and reports success or failure through a callback posted on the
 * activity's handler. postToGroupWall posts with the current access token or, if there is none,
 * first logs in with publish permission. The login result reaches the registered callback only if
 * the hosting activity forwards its results to onActivityResult, which passes them to the shared
 * CallbackManager.
 */
package com.mirabex.tunekast3.utils.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseAdActivity;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class FacebookHelper {

    /**
     * One manager lasts for the singleton's lifetime, and every login callback registered in
     * postToGroupWall is registered on it.
     */
    private CallbackManager fbCallbackManager = CallbackManager.Factory.create();

    @Inject
    private Config config;

    public void shareLink(Activity activity, String url, String subject, String text, String imagePath) {
        // An empty or null url ends the call without showing anything. Title, description and an
        // optional image URL go into the shared content.
        if (TextUtils.isEmpty(url))
            return;

        ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setContentTitle(subject)
                .setContentDescription(text);
        if (!TextUtils.isEmpty(imagePath))
            linkBuilder.setImageUrl(Uri.parse(imagePath));
        ShareLinkContent content = linkBuilder.build();
        ShareDialog dialog = new ShareDialog(activity);
        dialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Must be called from the activity's own onActivityResult. Otherwise the login started by
     * postToGroupWall never reports success, cancel or error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.fbCallbackManager != null)
            fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void postToGroupWall(final Activity activity, final String message,
                                final String groupId, final Runnable success, final Runnable error) {
        // Builds and sends the feed POST using the token set through setParam, so the token must
        // be set before run; both call paths below do this.
        final RunnableWithParams<AccessToken> hasFbTokenRunnable = new RunnableWithParams<AccessToken>() {
            @Override
            public void run() {

                Bundle parameters = new Bundle();
                String path = "/" + groupId + "/feed/";

                // If the JSON body cannot be built, jsonObject stays null and error runs instead
                // of a request.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject().put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    LogFactory.get().i(FacebookHelper.class, "Fb Login success, receive fbAccess token, post to : "
                            + path + ", data : " + jsonObject);
                    GraphRequest mGraphRequest = GraphRequest.newPostRequest(getParam(),
                            path, jsonObject, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            LogFactory.get().i(FacebookHelper.class, "Post result : " + response.getRawResponse());
                            success.run();
                        }
                    });
                    // The Bundle is empty; the message travels only in the JSON object.
                    mGraphRequest.setParameters(parameters);
                    mGraphRequest.executeAsync();
                } else {
                    error.run();
                }
            }
        };
        AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();
        // Without a token, posting waits for an asynchronous login. The callback then supplies the
        // new token to the same runnable, and cancel or failure runs error.
        if (fbAccessToken == null) {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    AccessToken fbAccessToken = loginResult.getAccessToken();
                    hasFbTokenRunnable.setParam(fbAccessToken);
                    hasFbTokenRunnable.run();
                }

                @Override
                public void onCancel() {
                    LogFactory.get().i(FacebookHelper.class, "Fb Login Canceled");
                    error.run();
                }

                @Override
                public void onError(FacebookException exception) {
                    LogFactory.get().e(FacebookHelper.class, "fb Login error", exception);
                    error.run();
                }
            });

            ArrayList<String> permissionNeeds = new ArrayList<String>(1);
            permissionNeeds.add("publish_actions");
            loginManager.logInWithPublishPermissions(activity, permissionNeeds);
        } else {
            // With a token already present, the request is built and sent at once from the calling
            // thread.
            hasFbTokenRunnable.setParam(AccessToken.getCurrentAccessToken());
            hasFbTokenRunnable.run();
        }
    }

    public void postToStationWall(final BaseAdActivity activity, final String message, final RunnableWithParams<Boolean> onFinish) {
        String stationFbGroup = config.getProperty("fbStationGroupId");
        // A missing group id shows a message box and reports false without any network call.
        if (TextUtils.isEmpty(stationFbGroup)) {
            DialogUtils.showMessageBox(activity, "Facebook", activity.getString(R.string.facebook_no_station_group_id));
            LogFactory.get().e(FacebookHelper.class, "There is no Fb Station Group Id in config. Where to post?");
            onFinish.setParam(false);
            // On every path onFinish is posted through the activity's handler rather than run
            // directly, and its param is set just before each post.
            activity.getHandlerWrapper().post(onFinish);
        } else {
            // Success and error map to true and false on the same onFinish object.
            postToGroupWall(activity, message, stationFbGroup, new Runnable() {
                @Override
                public void run() {
                    LogFactory.get().i(FacebookHelper.class, "Success post");
                    onFinish.setParam(true);
                    activity.getHandlerWrapper().post(onFinish);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    LogFactory.get().e(FacebookHelper.class, "Fail to post message to group wall");
                    onFinish.setParam(false);
                    activity.getHandlerWrapper().post(onFinish);
                }
            });
        }

    }


}
