/*
 * Shows one podcast's episode list, with its header, ad banner and search field, and opens the
 * chosen episode in a video or audio screen. The episode data comes either from a restored
 * snapshot or from an HTTP load whose callback checks a shared request counter, so only the newest
 * response is applied. The callback then posts one of three runnables: the first one builds the
 * header, ads and a fresh list; a second replaces the list after a search or reset; a third
 * appends the next page. Typing is debounced by a timer before a search runs, and the state and
 * episode are saved and restored through storageDAO.
 */
package com.mirabex.tunekast3.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Episode;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.modules.GoogleAnalytics;
import com.mirabex.tunekast3.parsers.AdInterstitialDataParser;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

public class PodcastEpisodeActivity extends BaseAdActivity {

    /**
     * Intent extra key for the URL of the episode list, which onLoad copies into state.
     */
    public static final String SHARED_NEXT_SCREEN_URL = "SHARED_NEXT_SCREEN_URL";

    /**
     * Persistence key under which onSave stores state and onRestore reads it back.
     */
    public static String PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY = "podcast_episode_activity_state";
    @InjectView(R.id.podcast_episode_listview)
    private ListView podcastEpisodeListView;
    @InjectView(R.id.indicator_image_layout)
    private View indicatorImageLayout;
    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;
    @InjectView(R.id.podcast_imageview)
    private ImageView podcastImageView;
    @InjectView(R.id.podcast_title_textview)
    private TextView podcastTitleTextView;
    @InjectView(R.id.podcast_desc_textview)
    private TextView podcastDescTextView;
    @InjectView(R.id.podcast_name_textview)
    private TextView podcastNameTextView;
    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;
    @InjectView(R.id.podcast_episode_titlebar_textview)
    private TextView titleEpisodeTextView;
    @InjectView(R.id.header_back_button)
    private Button headerBackButton;
    @InjectView(R.id.header_back_button_area)
    private View buttonArea;
    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;
    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelConteiner;

    @InjectView(R.id.podcast_episode_layout)
    private ViewGroup podcastEpisodeLayout;

    @InjectView(R.id.podcast_search_icon_layout)
    private View searchHintTextView;
    @InjectView(R.id.podcast_search_edit)
    private EditText searchEdit;
    @InjectView(R.id.podcast_search_clear)
    private Button clearSearchButton;
    @InjectView(R.id.podcast_search_cancel)
    private Button cancelSearchButton;


    @Inject
    @Named("podcasts_playlist")
    private AtlasCache podcastAtlasCache;

    // optinal value
    private PodcastEpisode podcastEpisode;

    @Inject
    private ParserFactory parserFactory;

    private PodcastActivity.PodcastActivityState state;

    /**
     * Search endpoint taken from the first loaded episode. It is written back onto every later
     * result, so searches and pages keep using the URL from the first load.
     */
    private String searchUrl;

    /**
     * Each load or search takes the next id from this counter. Callbacks act only when their id
     * still equals the current value, so a slower, older response is dropped. For example, a page
     * load gets id 1 and a search then gets id 2; if load 1 answers last, 1 != 2 and it is
     * ignored.
     */
    private AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Debounce timer for typing. It is replaced on every text change and cancelled in onDestroy.
     */
    private Timer searchUpdateTextTimer;

    /**
     * Runs once per screen, when the first episode data arrives or is restored. It sets the
     * episode and search URL, fills the header, starts the ad banner, replaces the list and
     * reports the screen name. The banner starts only after podcastEpisode is set, so
     * createAdBannerProperties reads the episode's ad fields.
     */
    private RunnableWithParams<PodcastEpisode> firstRequestRunnable = new RunnableWithParams<PodcastEpisode>() {

        @Override
        public void run() {
            // The episode field is written under the activity's monitor, the same lock the other
            // two runnables use.
            synchronized (PodcastEpisodeActivity.this) {
                PodcastEpisodeActivity.this.podcastEpisode = getParam();
            }


            searchUrl = podcastEpisode.getSearchUrl();

            initializePodcastEpisodesUi();

            initializeAdBanner();

            startAdBannerTimer(0, "loadPodcast");

            listAdapter.updateList(true, getParam());

            GoogleAnalytics.sendScreenName(PodcastEpisodeActivity.this, getParam().getPageName());

            // Runs a search that was entered or restored before the episode data was available.
            searchPodcastEpisodes(searchEdit.getText().toString());
        }
    };

    /**
     * Applies a search result or a reset to the unfiltered list. It replaces the episode and the
     * list but leaves the header and the banner as they are.
     */
    private RunnableWithParams<PodcastEpisode> nonFirstRequestRunnable = new RunnableWithParams<PodcastEpisode>() {

        @Override
        public void run() {
            synchronized (PodcastEpisodeActivity.this) {
                PodcastEpisodeActivity.this.podcastEpisode = getParam();
                PodcastEpisodeActivity.this.podcastEpisode.setSearchUrl(searchUrl);
            }
            listAdapter.updateList(true, getParam());
        }
    };

    /**
     * Appends a further page. copyFrom merges the page into the existing episode, so the podcast's
     * fields stay, and updateList(false) adds only the new episodes below the current rows.
     */
    private RunnableWithParams<PodcastEpisode> loadNextRequestRunnable = new RunnableWithParams<PodcastEpisode>() {

        @Override
        public void run() {

            synchronized (PodcastEpisodeActivity.this) {
                PodcastEpisodeActivity.this.podcastEpisode.copyFrom(getParam());
                PodcastEpisodeActivity.this.podcastEpisode.setSearchUrl(searchUrl);
            }

            // getParam() is the new page alone, so only its episodes are added and none of them
            // are doubled.
            listAdapter.updateList(false, getParam());
        }
    };

    /**
     * Created in onCreate before any runnable can run, because firstRequestRunnable may run
     * synchronously there.
     */
    private PodcastEpisodeListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_activity);

        headerBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        expandTouchArea(buttonArea, headerBackButton);

        // state must already have been set by onLoad or onRestore; this is its first use here.
        if (state.isVideo()) {
            titleTextView.setText(R.string.video_episodes);
            titleEpisodeTextView.setText(R.string.video_episodes);
        } else {
            titleTextView.setText(R.string.podcast_episodes);
            titleEpisodeTextView.setText(R.string.podcast_episodes);
        }

        listAdapter = new PodcastEpisodeListAdapter();


        // An episode that is already restored is shown directly, without a network request.
        // Otherwise the podcast URL is loaded from scratch, and a saved search is rerun once it arrives.
        if (!TextUtils.isEmpty(state.getSearchText())) {
            // The restored episode is shown as it is. The search box is still empty at this point,
            // so the search call at the end of firstRequestRunnable returns without a request.
            if (podcastEpisode != null) {
                // podcast episodes already loaded.. so no need parse
                firstRequestRunnable.setParam(podcastEpisode);
                firstRequestRunnable.run();
            } else {
                // The saved text is put back into the box and then cleared from state. Otherwise
                // searchPodcastEpisodes would see it as equal to state's text and skip the rerun
                // after the load. setText also fires the TextWatcher, but by the time its timer
                // runs, the text usually matches state again and nothing is repeated.
                searchEdit.setText(state.getSearchText());
                state.setSearchText("");
                loadPodcastsEpisodes(state.getUrl(), firstRequestRunnable);
            }
        } else if (podcastEpisode != null) {
            // podcast episodes already loaded.. so no need parse
            firstRequestRunnable.setParam(podcastEpisode);
            firstRequestRunnable.run();
        } else {
            loadPodcastsEpisodes(state.getUrl(), firstRequestRunnable);
        }

        setupEditorListeners();

        setupList();

        // Keeps the ad view out of focus and stops it from expanding unless clicked.
        adMarvelView.setFocusable(false);
        adMarvelView.setDisableAnimation(true);
        adMarvelView.setFocusableInTouchMode(false);
        adMarvelView.allowAdsToExpandOrOpenWithoutClick(false);
    }

    /**
     * Debounces typing. Each call cancels the pending timer and schedules a search 1500 ms later,
     * so only a pause of 1.5 seconds after the last keystroke triggers one. Timer runs on its own
     * thread, so the EditText is read inside a post to handlerWrapper.
     */
    private void startSearchTextChangedListener() {
        cancelSearchTextChangedListener();

        searchUpdateTextTimer = new Timer("PodcastEpisodesSearchTimer");
        searchUpdateTextTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        String searchText = searchEdit.getText().toString();

                        searchPodcastEpisodes(searchText);
                    }
                });
            }

        }, 1500);
    }

    /**
     * Safe to call when no timer is pending; it also runs at the start of
     * startSearchTextChangedListener.
     */
    private void cancelSearchTextChangedListener() {
        if (searchUpdateTextTimer != null) {
            searchUpdateTextTimer.cancel();
            searchUpdateTextTimer = null;
        }
    }

    private void setupEditorListeners() {

        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == searchEdit) {
                    if (hasFocus) {
                        showSearchButton(true);
                    } else {
                        showSearchButton(false);
                    }
                }
            }
        });

        searchEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.requestFocus();
                showSearchButton(true);
            }
        });

        // Every change restarts the debounce and toggles the hint and clear button by whether the
        // box is empty. Clearing the box also fires this, but the later search returns early on
        // empty text.
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                startSearchTextChangedListener();

                if (s.length() > 0) {
                    searchHintTextView.setVisibility(View.GONE);
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    searchHintTextView.setVisibility(View.VISIBLE);
                    clearSearchButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // The keyboard search key searches at once instead of waiting for the debounce.
                // The timer started by typing still fires, but by then state holds the same text
                // and the search is skipped.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchPodcastEpisodes(v.getText().toString());

                    showSearchButton(false);

                    hideKeyboard();

                    // Moves focus away from the search box so its focus listener collapses the
                    // cancel button.
                    podcastEpisodeLayout.requestFocus();

                    handled = true;
                }

                // Returning true consumes only the search action; other actions go on to the
                // default handling.
                return handled;
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEdit.getText().clear();
                searchEdit.requestFocus();
            }
        });

        cancelSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-empty search text in state means a filtered list is on screen, so the
                // unfiltered URL is loaded again through nonFirstRequestRunnable. With no applied
                // search, only the field is reset.
                if (!TextUtils.isEmpty(state.getSearchText())) {
                    state.setSearchText("");
                    loadPodcastsEpisodes(state.getUrl(), nonFirstRequestRunnable);
                }

                showSearchButton(false);
                clearSearchButton.setVisibility(View.GONE);
                searchEdit.getText().clear();
                podcastEpisodeLayout.requestFocus();
                hideKeyboard();
            }
        });


        // The layout is made focusable, including in touch mode, with every D-pad direction
        // pointing to itself. This lets it hold focus away from the search box when the screen
        // opens and after a search or cancel.
        podcastEpisodeLayout.setFocusable(true);

        podcastEpisodeLayout.setNextFocusDownId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusUpId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusLeftId(podcastEpisodeLayout.getId());
        podcastEpisodeLayout.setNextFocusRightId(podcastEpisodeLayout.getId());

        podcastEpisodeLayout.setFocusableInTouchMode(true);
        podcastEpisodeLayout.requestFocus();
    }

    /**
     * Width 0 collapses the cancel button while it stays in the layout; WRAP_CONTENT shows it
     * again.
     */
    private void showSearchButton(boolean show) {

        if (show) {
            cancelSearchButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            cancelSearchButton.getLayoutParams().width = 0;
        }

    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    /**
     * Shows the progress indicator and starts a load under a new request id. The callback hands
     * the parsed data to onSuccess only if no newer request has started in the meantime.
     */
    private void loadPodcastsEpisodes(String url, RunnableWithParams<PodcastEpisode> onSuccess) {
        // show progress indicator
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);
        makeTransparentListOnMotorola(podcastEpisodeListView);

        int startRequestId = requestCounter.incrementAndGet();
        mirabexHttpUtils.getPodcastEpisodes(url, handlerWrapper, new PodcastEpisodeListItemProviderDataCallback(startRequestId, onSuccess));
    }

    /**
     * Skipped when the text is empty, equals the search already applied, or no episode has loaded
     * yet, since the search URL comes from that episode. State records the text before the
     * request, so repeats of the same text are dropped even while it is in flight.
     */
    private void searchPodcastEpisodes(String searchText) {

        if (StringUtils.isEmpty(searchText) || searchText.equals(state.getSearchText()) || podcastEpisode == null) {
            return;
        }

        state.setSearchText(searchText);

        // show progress indicator
        showIndicator(indicatorImageView);
        indicatorImageLayout.setVisibility(View.VISIBLE);
        makeTransparentListOnMotorola(podcastEpisodeListView);

        int startRequestId = requestCounter.incrementAndGet();
        mirabexHttpUtils.serachPodcastsEpisodes(podcastEpisode.getSearchUrl(), searchText, handlerWrapper, new PodcastEpisodeListItemProviderDataCallback(startRequestId, nonFirstRequestRunnable));
    }

    private void setupList() {

        // The list and its rows have drawing caches turned off (see also getView).
        podcastEpisodeListView.setScrollingCacheEnabled(false);

        podcastEpisodeListView.setAdapter(listAdapter);

        // this is dummy action for reset some caches of the adapter view
        listAdapter.notifyDataSetChanged();

        podcastEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position maps one to one onto the adapter's episodes; the extra paging
                // row is hidden, so the item here is an Episode.
                Episode item = (Episode) parent.getItemAtPosition(position);

                if (item != null) {
                    Intent activityIntent = new Intent();

                    // Video episodes open VideoActivity with the stream URI and preroll settings.
                    // The preroll ad data is serialized to a string with its parser, because the
                    // intent carries it as a string extra.
                    if (state.isVideo()) {
                        activityIntent.putExtra("uri", item.getNxtScrnUrl());
                        activityIntent.putExtra("finish_on_completion", true);
                        
                        activityIntent.putExtra("PREROLL_VIDEO_TYPE", podcastEpisode.getPreRollVideoPreRollAudio());
                        activityIntent.putExtra("PREROLL_VIDEO_RESET_TIMEOUT", podcastEpisode.getPreRollVideoRestartTimeout());
                        AdInterstitialData prerollVideoData = podcastEpisode.extractPreRollVideoData();
                        if (prerollVideoData != null) {
	                        AdInterstitialDataParser adInterstitialDataParser = (AdInterstitialDataParser) parserFactory.getParser(AdInterstitialData.class);
	                        String strPreRollAdInterstitialData = adInterstitialDataParser.serialize(prerollVideoData, null)
	                                .toString();
	                        activityIntent.putExtra("PREROLL_VIDEO_PARAMETERS", strPreRollAdInterstitialData);
                        }

                        activityIntent.setClass(PodcastEpisodeActivity.this, VideoActivity.class);
                        activityIntent.setPackage(PodcastEpisodeActivity.this.getPackageName());

                        MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, VideoActivity.class, activityIntent);
                    } else {
                        // Audio episodes are wrapped in a DownloadItem holding the podcast's
                        // image, name, id and preroll settings, since EpisodeActivity receives
                        // everything through this one object.
                        DownloadItem downloadItem = new DownloadItem();
                        downloadItem.setEpisode(item);

                        downloadItem.setPodcastImgUrl(podcastEpisode.getImgUrl());
                        downloadItem.setPodcastId(podcastEpisode.getPodcastId());
                        downloadItem.setPodcastImgMd5(podcastEpisode.getImgUrlMd5());
                        downloadItem.setPodcastImgHeight(podcastEpisode.getImgHeight());
                        downloadItem.setPodcastImgWidth(podcastEpisode.getImgWidth());
                        downloadItem.setPodcastName(podcastEpisode.getPodcastName());
                        
                        // set preroll video properties
                        AdInterstitialData prerollVideoData = podcastEpisode.extractPreRollVideoData();
                        if (prerollVideoData != null) {
                        	downloadItem.setAdInterstitialData(prerollVideoData);
                        }
                        downloadItem.setPodcastPreRollAudioUrl(podcastEpisode.getPreRollAudioUrl());
                        downloadItem.setPodcastPreRollAudioVideoState(podcastEpisode.getPreRollVideoPreRollAudio());
                        downloadItem.setPodcastPreRollVideoPeriod(podcastEpisode.getPreRollVideoRestartTimeout());

                        String desc = podcastEpisode.getPodcastDescription();

                        // The description falls back to the intent extra and then to "", so the
                        // DownloadItem never holds null here.
                        if (TextUtils.isEmpty(desc)) {
                            desc = getIntent().getStringExtra("EXTRA_PODCAST_DESCRIPTION");

                            if (TextUtils.isEmpty(desc)) {
                                desc = "";
                            }
                        }

                        downloadItem.setPodcastDescription(desc);


                        // here trackName is podcast name in another words
                        downloadItem.setTrackName(state.getSubtitle());

                        // on this stage we always dont use downloads here
                        activityIntent.putExtra("EXTRA_USE_DOWNLOADS", false);

                        activityIntent.setClass(PodcastEpisodeActivity.this, EpisodeActivity.class);

                        DownloadItemParser downloadItemParser = (DownloadItemParser) parserFactory
                                .getParser(DownloadItem.class);

                        // Serialized to a string and stored under the class's simple name as the
                        // extra key.
                        String strDownloadItem = downloadItemParser.serialize(downloadItem, null).toString();

                        activityIntent.putExtra(DownloadItem.class.getSimpleName(), strDownloadItem);

                        MirabexAppUtils.openActivity(PodcastEpisodeActivity.this, EpisodeActivity.class, activityIntent);
                    }
                }

            }
        });

    }

    @Override
    protected ViewGroup getAdBannerContainer() {
        return adMarvelConteiner;
    }

    @Override
    protected AdMarvelView getAdMarvelView() {
        return adMarvelView;
    }

    /**
     * Once the episode has loaded, the banner uses the ad list parameters, size, partner, site and
     * poll time it carries. Before that, the base class defaults are used.
     */
    @Override
    protected AdRequestProperties createAdBannerProperties() {
    	AdRequestProperties properties;
    	
        if (podcastEpisode != null) {
            properties = new AdRequestProperties();
            
	        properties.setAdParameters(podcastEpisode.getAdListParameters());
	        properties.setHeightFromString(podcastEpisode.getAdListHeight());
	        properties.setWidthFromString(podcastEpisode.getAdListWidth());
	
	        properties.setPartnerId(podcastEpisode.getAdListPartnerId());
	        properties.setSiteId(podcastEpisode.getAdListSiteId());
	        properties.setPollTimeFromString(podcastEpisode.getAdListPollTime());
        } else {
        	properties = super.createAdBannerProperties();
        }

        return properties;
    }

    /**
     * Rebuilds state from the intent: the list URL, the video flag and a subtitle that is shown as
     * the podcast name and passed on as the track name.
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        state = new PodcastActivity.PodcastActivityState();
        state.setUrl(getIntent().getStringExtra(SHARED_NEXT_SCREEN_URL));
        state.setVideo(getIntent().getBooleanExtra("isVideo", false));

        state.setSubtitle(getIntent().getStringExtra("EXTRA_PODCAST_ADDITONAL_DESCRIPTION"));
    }

    /**
     * Saves the current episode, which may be null or a search result, together with state, so
     * onRestore can show the list again without a network request.
     */
    @Override
    protected void onSave() {
        super.onSave();
        storageDAO.backupData(PodcastEpisode.class, podcastEpisode);
        storageDAO.backupSerializableToPersistence(PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY, state);
    }

    @Override
    protected void onRestore() {
        super.onRestore();
        podcastEpisode = storageDAO.restoreData(PodcastEpisode.class);
        // searchUrl is derived from the restored episode, because the field itself is not saved.
        searchUrl = podcastEpisode != null ? podcastEpisode.getSearchUrl() : null;
        state = (PodcastActivity.PodcastActivityState) storageDAO.restoreSerialazableFromPersistence(PODCAST_EPISODE_ACTIVITY_STATE_STORAGE_KEY);
    }


    /**
     * The podcast image is requested only when its URL, MD5 and name are all non-empty. It is
     * fetched square at podcast_image_width, with the URL-encoded name passed to the cache. A null
     * drawable leaves the image view unchanged.
     */
    private void initializePodcastEpisodesUi() {
        int imageWidth = (int) getResources().getDimension(R.dimen.podcast_image_width);

        if (!TextUtils.isEmpty(podcastEpisode.getImgUrl()) && !TextUtils.isEmpty(podcastEpisode.getImgUrlMd5()) && !TextUtils.isEmpty(podcastEpisode.getPodcastName())) {

            podcastAtlasCache.loadOrGetDrawable(podcastEpisode.getImgUrl(), URLEncoder.encode(podcastEpisode.getPodcastName()), podcastEpisode.getImgUrlMd5(), imageWidth, imageWidth, true,
                    null, new AtlasCache.LoadDrawableCallback() {

                        @Override
                        public void loaded(Drawable drawable, Object context) {
                            if (drawable != null) {
                                podcastImageView.setImageDrawable(drawable);
                            }
                        }

                    }, handlerWrapper.getHandler());
        }

        podcastTitleTextView.setText(podcastEpisode.getPodcastName());
        podcastDescTextView.setText(podcastEpisode.getPodcastDescription());
        podcastNameTextView.setText(state.getSubtitle());

    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected void onResume() {
        super.onResume();

        // Paired with cancelAll in onPause: the image cache is reactivated and the rows are
        // redrawn on return.
        podcastAtlasCache.activate();

        if (podcastEpisodeListView.getAdapter() != null) {
            ((ArrayAdapter) podcastEpisodeListView.getAdapter()).notifyDataSetChanged();
        }

        // Every key and touch event resets this auto-close timer through the two dispatch
        // overrides below.
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        autoCloseController.reset();

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        podcastAtlasCache.cancelAll();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending debounce so it cannot post a search after the activity is gone.
        cancelSearchTextChangedListener();

        super.onDestroy();
    }

    /**
     * Tags one request with the counter value it started with. Timeout, error and success each act
     * only if that value is still current; a stale failure does not hide the indicator of a newer
     * request or show a toast.
     */
    private class PodcastEpisodeListItemProviderDataCallback implements DataCallback<PodcastEpisode> {

        private int startRequestId;
        private RunnableWithParams<PodcastEpisode> onSuccess;

        public PodcastEpisodeListItemProviderDataCallback(int startRequestId, RunnableWithParams<PodcastEpisode> onSuccess) {
            this.startRequestId = startRequestId;
            this.onSuccess = onSuccess;
        }

        @Override
        public void onTimeout(SocketTimeoutException exception) {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - timeout exception, url:" + state.getUrl(),
                    exception);

            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);
                CustomToast.showToast(PodcastEpisodeActivity.this, R.string.connection_error);
            }
        }

        @Override
        public void onReady(PodcastEpisode data) {
            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                // The runnable instance is shared between requests; its parameter is set just
                // before posting, so the run uses this response.
                onSuccess.setParam(data);

                // Posted through handlerWrapper rather than run inline.
                handlerWrapper.post(onSuccess);
            }
        }

        @Override
        public void onError(Exception exception) {
            Log.e(PodcastEpisodeActivity.class.getSimpleName(), "getPodcast - error, url:" + state.getUrl(), exception);

            if (startRequestId == requestCounter.get()) {
                hideIndicator(indicatorImageView);
                indicatorImageLayout.setVisibility(View.GONE);

                CustomToast.showToast(PodcastEpisodeActivity.this, R.string.connection_error);
            }
        }

    }

    /**
     * Caches the two text views of a row so recycled views skip findViewById.
     */
    private static class ListViewHolder {

        public TextView lineName;
        public TextView lineDescription;

        public ListViewHolder(View view) {
            super();

            this.lineName = (TextView) view.findViewById(R.id.podcast_episode_title_textview);
            this.lineDescription = (TextView) view.findViewById(R.id.podcast_episode_desc_textview);
        }
    }

    private class PodcastEpisodeListAdapter extends ArrayAdapter<Episode> {

        /**
         * URL of the next page, read from the last data applied.
         */
        private String nextListUrl;
        /**
         * Starts true so no paging row appears before the first data arrives.
         */
        private boolean isItemsListEnd = true;
        /**
         * Set once the next page has been requested, so redrawing the paging row does not start
         * another request. updateList resets it.
         */
        private boolean nextListRequested;

        public PodcastEpisodeListAdapter() {
            super(PodcastEpisodeActivity.this, R.layout.podcast_episode, new ArrayList<Episode>());
        }

        /**
         * Sets the end flag, next URL and request guard from the data, optionally empties the
         * list, and appends its episodes. On API levels older than Honeycomb, addAll is
         * unavailable, so they are added one by one.
         */
        public void updateList(boolean clear, PodcastEpisode podcastsEpisodes) {

            isItemsListEnd = podcastsEpisodes.isEol();
            nextListUrl = podcastsEpisodes.getNextListUrl();
            nextListRequested = false;

            if (clear) {
                clear();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                addAll(podcastsEpisodes.getEpisodes());
            } else {
                for (Episode episode : podcastsEpisodes.getEpisodes()) {
                    add(episode);
                }
            }

            notifyDataSetChanged();
        }

        /**
         * Adds one row for paging while the server says more episodes remain. For example, 20
         * episodes with eol false give a count of 21, and position 20 is the paging row.
         */
        @Override
        public int getCount() {
            int size = super.getCount();

            if (!isItemsListEnd) {
                size++;
            }

            return size;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            ListViewHolder viewHolder;

            if (convertView == null) {
                // A recycled view already carries its holder in the tag; a new one is inflated,
                // tagged and has drawing caches disabled.
                view = getLayoutInflater().inflate(R.layout.podcast_episode, null);

                viewHolder = new ListViewHolder(view);

                view.setTag(viewHolder);

                VerticalViewAdapter.disableDrawingCaches(view);
            } else {
                view = convertView;
                viewHolder = (ListViewHolder) view.getTag();
            }

            // The paging row has no Episode behind it, so it must not reach getItem. It is hidden
            // and starts loading nextListUrl once, and the result is appended through
            // loadNextRequestRunnable. Drawn again before that page arrives, it starts no second
            // request.
            if (position == (getCount() - 1) && !isItemsListEnd) {

                view.setVisibility(View.GONE);

                if (!nextListRequested) {
                    nextListRequested = true;
                    loadPodcastsEpisodes(nextListUrl, loadNextRequestRunnable);
                }
            } else {

                // Recycled views may have been hidden as the paging row, so visibility is restored
                // here.
                view.setVisibility(View.VISIBLE);

                final Episode item = getItem(position);

                viewHolder.lineName.setText(item.getEpisodeTitle());
                viewHolder.lineDescription.setText(item.getEpisodeDescription());
            }

            return view;
        }
    }

}
