/*
 * Podcast variant of the play/pause control: pause maps to pauseEpisode and play to callNextPlay
 * on the player's audio controller; everything else is inherited.
 */
package com.mirabex.tunekast3.ui.controls;

import com.mirabex.tunekast3.ui.UiController;

public class PodcastAppPlayPauseControl extends MainPlayPauseControl
{

    public PodcastAppPlayPauseControl(UiController player, int ui_subiteM_id)
    {
        super(player, ui_subiteM_id);
    }

    @Override
    protected void pauseOrStopAudio()
    {
        player.getAudioController().pauseEpisode();
    }

    @Override
    protected void playOrResumeAudio()
    {
        player.getAudioController().callNextPlay();
    }

}
