/*
 * Full-screen car mode player controller: createView inflates the layout, and setupView builds its
 * exit, ad panel, icons and state controls, stretches the view to fill its parent and routes
 * touches on the background through a gesture detector. Gestures drive the shared audioController:
 * a horizontal drag changes volume, a confirmed single tap toggles radio or episode playback
 * according to stationType, and a double tap asks for the location and starts weather audio. While
 * the player is shown it takes over touch handling from MainActivity, whose previous listener is
 * saved in setupView and put back in finalize. setMainActivity and createView must run before
 * setupView, which uses both the main activity and the inflated view.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.ui.controls.CarModeAdPannelControl;
import com.mirabex.tunekast3.ui.controls.CarModeExitButton;
import com.mirabex.tunekast3.ui.controls.CarModeIconsControl;
import com.mirabex.tunekast3.ui.controls.CarModeStateControl;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

public class CarModePlayer extends UiController {
    /**
     * Ids for the child controls; each id is also the key under which setupView stores that
     * control in controls.
     */
    public static class Controls {
        public static final int EXIT_BUTTON = 8001;
        public static final int STATUS_LABEL = 8002;
        public static final int ICONS = 8003;
        public static final int AD_PANEL = 8004;
    }

    private RelativeLayout playerView;
    private RelativeLayout parentView;
    private MainActivity mainActivity;
    /**
     * Chooses tap behaviour and category: 0 selects radio playback and 3 selects episodes; with
     * any other value a single tap does nothing.
     */
    private int stationType = 0;

    private MainActivity.MotionEventListener mainActivityMotionEventListener;
    private SharedPreferences preferences;
    private GestureDetectorCompat gestureDetector;

    public void setStationType(int stationType) {
        this.stationType = stationType;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public View getView() {
        return playerView;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void setView(View view) {
        playerView = (RelativeLayout) view;
    }

    @Override
    public boolean isMyContext(int context) {
        // Accepts only contexts 0, 2, 4 and 9.
        return context == 0 ||
                context == 2 ||
                context == 4 ||
                context == 9;
    }

    @Override
    public int getCategory() {
        // Category 25 for station type 3, and 10 for every other type.
        return stationType == 3 ? 25 : 10;
    }

    @Override
    public View createView(View parent) {
        parentView = (RelativeLayout) parent;
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout parameters of the XML root are not applied;
        // setupView later sets MATCH_PARENT parameters on playerView instead. parentView is kept
        // so finalize can detach the view from it.
        playerView = (RelativeLayout) inflater.inflate(R.layout.car_mode_activity, null);
        return playerView;
    }

    @Override
    public void setupView() {
        super.setupView();

        preferences = PreferenceManager.getDefaultSharedPreferences(getView().getContext());

        // Each control follows the same order: construct with this controller and its id,
        // initialize, lay out inside playerView using uiCalculations, then store in controls under
        // its id.
        CarModeExitButton exitButton = new CarModeExitButton(this, Controls.EXIT_BUTTON);
        exitButton.initialize();
        exitButton.setupView(uiCalculations, playerView);
        controls.put(exitButton.getId(), exitButton);

        CarModeAdPannelControl adPannel = new CarModeAdPannelControl(this, Controls.AD_PANEL);
        adPannel.initialize();
        adPannel.setupView(uiCalculations, playerView);
        controls.put(adPannel.getId(), adPannel);

        CarModeIconsControl iconsControl = new CarModeIconsControl(this, Controls.ICONS);
        iconsControl.initialize();
        iconsControl.setupView(uiCalculations, playerView);
        controls.put(iconsControl.getId(), iconsControl);

        CarModeStateControl stateControl = new CarModeStateControl(this, Controls.STATUS_LABEL);
        stateControl.initialize();
        stateControl.setupView(uiCalculations, playerView);
        registerListener(stateControl,
                10, 30,
                20, 50,
                40, 25);
        controls.put(stateControl.getId(), stateControl);

        playerView.setVisibility(View.VISIBLE);


        View clickableBackground = playerView.findViewById(R.id.car_mode_background);
        // The listener reads gestureDetector only when a touch arrives, which is why the detector
        // can be assigned further down in this method.
        clickableBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Return result of gesture detector
                return gestureDetector.onTouchEvent(event);
            }
        });


        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(params);

        gestureDetector = new GestureDetectorCompat(context(), new CustomGestureDetector());

        // Saves and clears MainActivity's active touch listener while car mode is shown; finalize
        // puts the saved listener back.
        mainActivityMotionEventListener = mainActivity.getActiveTouchListener();
        mainActivity.setActiveTouchListener(null);
    }

    @Override
    public void finalize() {
        // Reverses setupView: restores the saved touch listener, detaches playerView from the
        // parent passed to createView and hides that parent.
        super.finalize();
        mainActivity.setActiveTouchListener(mainActivityMotionEventListener);
        parentView.removeView(playerView);
        parentView.setVisibility(View.GONE);
    }

    private Context context() {
        return getView().getContext();
    }

    private class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener
            implements GestureDetector.OnGestureListener {
        /**
         * Fraction of a volume step left over from earlier scroll events; it lives as long as this
         * listener object, so it also carries over between separate drags.
         */
        private float volumeRemainder;

        /**
         * False from onDown becomes the touch listener's result for the down event, so the
         * listener does not report that event as consumed.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Horizontal drag sets volume. distanceX is the previous minus the current X, so
            // dragging right gives a positive val. Example: width 1080, distanceX -54 gives val
            // 0.05. With max volume 15, that is 0.75; the fractional part carries over to later
            // steps until it adds up to a whole volume step.
            float val = -(distanceX / uiCalculations.getScreenWidth());
            volumeRemainder += audioController.getMaxVolume() * val;
            // The cast truncates toward zero, so a leftward drag gives a negative step and keeps a
            // negative remainder; for example -1.3 gives step -1 and leaves -0.3.
            int step = (int) volumeRemainder;
            volumeRemainder -= step;
            int newVolume = audioController.getVolume() + step;

            LogFactory.get().i(CarModePlayer.class, "Volume changed, on: " + val + ", now:" + newVolume);

            // Called on every scroll event, even when step is 0 and the volume does not change.
            audioController.setVolume(newVolume);
            // Returning false reports the scroll as not consumed to the touch listener.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * Asks the location provider for the last location, showing the current-location prompt;
         * the callback below acts on the result code later, while this method returns false
         * straight away.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Add weather service
            mainActivity.getLocationProvider().getLastLocation(
                    mainActivity, null,
                    mainActivity.getString(R.string.use_your_current_location_message),
                    true,
                    new RunnableWithParams<LocationProvider.RequestResult>() {
                        @Override
                        public void run() {
                            // Result 0 with a location starts weather audio unless it is already
                            // playing; result 0 without a location and result 3 both show the
                            // location-problem message; any other result is ignored.
                            switch (getParam().result) {
                                case 0:
                                    if (getParam().location != null) {
                                        if (!audioController.isWeatherAudioPlay()) {
                                            audioController.startWeatherAudio(new WeatherAudioListener() {
                                                // Holds the audio state handed over through
                                                // setStoredAudioServiceState so onAudioStopped can
                                                // pass it to restoreCurrent.
                                                private Object audioServiceStoreData;

                                                @Override
                                                public void setStoredAudioServiceState(Object storedData) {
                                                    audioServiceStoreData = storedData;
                                                }

                                                @Override
                                                public void onFailReceiveWeather() {
                                                    // Dialogs from this listener are posted through
                                                    // handler so they run on that handler's thread
                                                    // rather than on the thread that calls the listener.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DialogUtils.showMessageBox(context(),
                                                                    context().getString(R.string.weather_service_unavalable));
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailReceiveLocation(final int error) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Error 0 shows the GPS-disallowed message and error
                                                            // 1 the location-problem message; any other code
                                                            // shows nothing.
                                                            if (error == 0) {
                                                                DialogUtils.showMessageBox(context(),
                                                                        context().getString(R.string.gps_disallowed));
                                                            } else if (error == 1) {
                                                                DialogUtils.showMessageBox(context(),
                                                                        context().getString(R.string.gps_get_location_problems));
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onAudioStopped() {
                                                    audioController.restoreCurrent(audioServiceStoreData);
                                                }

                                                @Override
                                                public void onErrorFromService(String message) {
                                                    // The service's own message is not shown; the user
                                                    // always sees the incorrect-location text.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            DialogUtils.showMessageBox(context(),
                                                                    context().getString(R.string.weather_incorrect_location));
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    } else {
                                        DialogUtils.showMessageBox(context(),
                                                context().getString(R.string.gps_get_location_problems));
                                    }
                                    break;
                                case 3:
                                    DialogUtils.showMessageBox(context(),
                                            context().getString(R.string.gps_get_location_problems));
                                    break;
                                default:
                                    // Do nothing
                                    break;
                            }
                        }
                    }
            );
            return false;
        }

        /**
         * The detector calls this only once it is sure no second tap follows, so a double tap does
         * not also toggle playback. Type 0 pauses or plays the radio; type 3 pauses a playing
         * episode or otherwise calls runNextPlay; other types do nothing.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (stationType == 0) {
                if (audioController.isRadioPlaying()) {
                    audioController.pauseRadio();
                    LogFactory.get().i(CarModePlayer.class, "Pause");
                } else {
                    audioController.playRadio();
                    LogFactory.get().i(CarModePlayer.class, "Play");
                }
            } else if (stationType == 3) {
                if (audioController.isEpisodePlaying()) {
                    audioController.pauseEpisode();
                    LogFactory.get().i(CarModePlayer.class, "Pause");
                } else {
                    audioController.runNextPlay();
                    LogFactory.get().i(CarModePlayer.class, "Play");
                }
            }

            return false;
        }
    }
}
