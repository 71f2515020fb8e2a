/*
 * Fetches the song info of extra nxt_scrn_url and fills the title and artist fields. Only when the
 * song has a lyrics url does it make a second request through loadLyrics; otherwise it shows the
 * no-lyrics text. Both requests send errors, timeouts and a null song result to showError, which
 * logs every case but toasts only while the screen is open. Each onReady checks isClosed first, so
 * a late answer never touches the views of a closed screen.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Lyrics;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;
import com.axhive.utils.CustomToast;

import java.net.SocketTimeoutException;

/**
 * The song of extra nxt_scrn_url: title, artist and album, then its lyrics when the song names a
 * lyrics url.
 */
public class SongInfoActivity extends BaseActivity {

    private TextView titleTextView;
    private TextView artistTextView;
    private TextView lyricsTextView;

    @Override
    protected void onLoad() {

    }

    @Override
    protected void onRestore() {

    }

    @Override
    protected void onSave() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.song_info_activity);

        setupHeader(R.string.screens_song_info_title);
        titleTextView = (TextView) findViewById(R.id.song_info_title);
        artistTextView = (TextView) findViewById(R.id.song_info_artist);
        lyricsTextView = (TextView) findViewById(R.id.song_info_lyrics);

        mirabexHttpUtils.getSongInfo(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, new DataCallback<SongInfo>() {
            @Override
            public void onReady(SongInfo songInfo) {
                if (isClosed()) {
                    return;
                }
                if (songInfo == null) {
                    showError(null);
                    return;
                }
                titleTextView.setText(songInfo.getLine1());
                // line3 is added on a new line only when present: line2 "Artist" and line3 "Album"
                // give "Artist\nAlbum", while an empty line3 gives "Artist".
                artistTextView.setText(songInfo.getLine2() + (TextUtils.isEmpty(songInfo.getLine3()) ? "" : "\n" + songInfo.getLine3()));
                if (!TextUtils.isEmpty(songInfo.getLyricsUrl())) {
                    loadLyrics(songInfo.getLyricsUrl());
                } else {
                    lyricsTextView.setText(R.string.screens_no_lyrics);
                }
            }

            @Override
            public void onError(Exception e) {
                showError(e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                showError(e);
            }
        });
    }

    private void loadLyrics(String url) {
        mirabexHttpUtils.getLyrics(url, handlerWrapper, new DataCallback<Lyrics>() {
            @Override
            public void onReady(Lyrics lyrics) {
                if (isClosed()) {
                    return;
                }
                // A null Lyrics or an empty lyrics text both show the no-lyrics text instead of a
                // blank field.
                if (lyrics == null || TextUtils.isEmpty(lyrics.getLyrics())) {
                    lyricsTextView.setText(R.string.screens_no_lyrics);
                } else {
                    lyricsTextView.setText(lyrics.getLyrics());
                }
            }

            @Override
            public void onError(Exception e) {
                // A lyrics failure only toasts; the title and artist already shown stay.
                showError(e);
            }

            @Override
            public void onTimeout(SocketTimeoutException e) {
                showError(e);
            }
        });
    }

    /**
     * e is null when the song info itself came back null, and it is logged all the same.
     */
    private void showError(Exception e) {
        LogFactory.get().e(SongInfoActivity.class, "fail to load song info", e);
        if (!isClosed()) {
            CustomToast.showToast(this, R.string.connection_error);
        }
    }
}
