package com.pelvolix.realtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import tcking.github.com.giraffeplayer2.PlayerManager;

public class PlayerStartTest extends RealTvTestBase {

    @Test
    public void startPlaysFirstChannelOfFirstCategory() throws Exception {
        startPlayer();
        assertEquals("http://tv.test/live/n0", opened);
        assertTrue(PlayerManager.getInstance().getCurrentPlayer().isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.csBottomPanel).getVisibility());
        assertEquals("News Zero", text(R.id.tvChannelName));
        assertEquals("Channel: 0", text(R.id.tvChannelNumber));
        assertEquals("News", text(R.id.tvSelectedCategory));
    }
}
