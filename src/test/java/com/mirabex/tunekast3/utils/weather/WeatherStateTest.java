/*
 * Drives WeatherState's next() through a pre-roll followed by two weather items, the second with
 * an empty URL, and also through a state with no parts at all. next() returns whether there is a
 * part to play, and finished becomes true once the parts run out.
 */
package com.mirabex.tunekast3.utils.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherItem;
import com.mirabex.tunekast3.models.WeatherMaster;

import org.junit.Test;

/**
 * The weather sequence: pre-roll first, then each item; an empty part is passed over without
 * moving, and the end of the parts finishes it.
 */
public class WeatherStateTest {

	private static WeatherItem item(String url) {
		WeatherItem item = new WeatherItem();
		item.setAudioUrl(url);
		return item;
	}

	@Test
	public void partsPlayInOrderThenFinish() {
		WeatherMaster weather = new WeatherMaster();
		weather.getItems().add(item("http://localhost/today.mp3"));
		weather.getItems().add(item(""));
		PrerollAudio preroll = new PrerollAudio();
		preroll.setAudioUrl("http://localhost/preroll.mp3");

		WeatherState state = new WeatherState();
		state.reset();
		state.setWeather(weather);
		// The pre-roll is set on the field directly and plays before the items.
		state.prerollAudio = preroll;
		// START returns true because parts exist; the first NEXT after it moves to the pre-roll.
		assertTrue(state.next(WeatherState.STEP_START));

		assertTrue(state.next(WeatherState.STEP_NEXT));
		assertEquals("http://localhost/preroll.mp3", state.currentUrl());
		assertTrue(state.next(WeatherState.STEP_NEXT));
		assertEquals("http://localhost/today.mp3", state.currentUrl());
		assertTrue(state.next(WeatherState.STEP_NEXT));
		assertEquals("", state.currentUrl());
		// SKIP on the empty part returns false, stays on that part and does not finish.
		assertFalse(state.next(WeatherState.STEP_SKIP));
		assertFalse(state.finished);
		// NEXT past the last item returns false and finishes.
		assertFalse(state.next(WeatherState.STEP_NEXT));
		assertTrue(state.finished);
	}

	@Test
	public void noPartsFinishesAtStart() {
		WeatherState state = new WeatherState();
		state.reset();
		state.setWeather(new WeatherMaster());
		// With no items and no pre-roll, START already returns false and finishes.
		assertFalse(state.next(WeatherState.STEP_START));
		assertTrue(state.finished);
	}
}
