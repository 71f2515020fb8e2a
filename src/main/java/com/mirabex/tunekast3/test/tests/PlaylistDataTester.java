/*
 * Runs a test that opens the playlist screen from the main activity and trims the playlist data
 * each time that screen is shown. The host delivers numbered points to executeTest and
 * prepareTestData. Point 5400 opens the playlist after a delay, and point 100 records the created
 * activity and lowers maxItemsNow. Points 2076 and 5210 then cut the playlist down to that size.
 * The int field state gates these steps in the order OPEN_PLAYLIST, WAIT_OPEN_PLAYLIST,
 * INITIALIZATION. Nested types form a small state machine: a StateProcessor holds State objects by
 * id, and each State maps a point to a next, error or continue outcome for its listener.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.MenuItemParser;
import com.mirabex.tunekast3.test.utils.DataGenerators;
import com.mirabex.tunekast3.test.utils.TesterJsonConfigurationEditorBuilder;
import com.mirabex.tunekast3.test.utils.TesterWithTimeout;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.logging.ToFileLogger;
import com.axhive.utils.CustomToast;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test from 'Playlist' menu item click, to onPause() event of 'Playlist' activity
 * during test playlist data will be changed.
 */
public class PlaylistDataTester 
 extends TesterWithTimeout 
{
	/**
	 * Delay in milliseconds between point 5400 and the start of the playlist activity, so the main
	 * activity has 5 seconds to settle.
	 */
	public static final int OPEN_PLAYLIST_FROM_MAIN_ACTIVTIY_DELAY = 5000;
	
	/**
	 * No-op StateListener; subclass it and override only the callbacks that are needed.
	 */
	public static class SimpleStateListener implements StateListener {
		
		public SimpleStateListener() {
		}
		
		@Override
		public void onStarted(State state, Object... args) {
			
		}
		
		@Override
		public void onSwitch(State state, int fromPoint, Object... args) {
			
		}
		
		@Override
		public void onContinue(State state, int point, Object... args) {
			
		}
		
		@Override
		public void onUnknow(State state, int point, Object... args) {
			
		}
		
		@Override
		public void onError(State state, int errorPoint, Object... args) {
		}
		
	}
	
	/**
	 * Callbacks from State: onStarted when a state starts with no predecessor, onSwitch when it is
	 * entered from another state id, and otherwise one of continue, error or unknown for a checked
	 * point.
	 */
	public static interface StateListener {
		void onStarted(State state, Object... args);
		void onSwitch(State state, int fromPoint, Object... args);
		void onContinue(State state, int point, Object... args);
		void onUnknow(State state, int point, Object... args);
		void onError(State state, int errorPoint, Object... args);
	}
	
	/**
	 * Counter whose first next() after construction or reset() returns 1, then 2, 3 and so on.
	 */
	public static class IdGenerator {
		private int id = 0;
		
		public int next() {
			id++;
			return id;
		}
		
		public void reset() {
			id = 0;
		}
		
		public void setTo(int id) {
			this.id = id;
		}
		
	}
	
	/**
	 * Maps a test point to a target state id, returning -1 when the point is not covered.
	 */
	public static interface StatePoints {
		public int getStateId(int point);
	}
	
	/**
	 * Set of points that all lead to one state id; membership is tested by binary search, so the
	 * array is kept sorted.
	 */
	public static class ArrayStatePoints implements StatePoints {
		private int[] points;
		private int stateId;
		
		/**
		 * Sorts the caller's array in place, so the caller's ordering changes too.
		 */
		public ArrayStatePoints(int[] points, int stateId) {
			this.stateId = stateId;
			this.points = points;
			Arrays.sort(points);
		}
		
		/**
		 * Copies the list into a new array before sorting, leaving the list untouched.
		 */
		public ArrayStatePoints(ArrayList<Integer> points, int stateId) {
			this.stateId = stateId;
			this.points = new int[points.size()];
			for (int i = 0; i < points.size(); i++) {
				this.points[i] = points.get(i);
			}
			Arrays.sort(this.points);
		}
		
		/**
		 * For points {7,3,5} and stateId 2, the sorted array is {3,5,7}, so getStateId(5) gives 2
		 * and getStateId(4) gives -1.
		 */
		public int getStateId(int point) {
			int stateId = -1;
			int index = Arrays.binarySearch(points, point);
			if (index >= 0) {
				stateId = this.stateId;
			}
			return stateId;
		}
		
	}
	
	/**
	 * Per-point state ids kept in a SparseArray, so different points can lead to different states.
	 */
	public static class HashedStatePoints implements StatePoints {
		private SparseArray<Integer> stateIds;
		
		public HashedStatePoints() {
			this.stateIds = new SparseArray<Integer>();
		}
		
		public HashedStatePoints(SparseArray<Integer> stateIds) {
			this.stateIds = stateIds;
		}
		
		/**
		 * append is fastest when points are added in rising order; adding a point that is already
		 * present replaces its state id.
		 */
		public void add(int point, State state) {
			stateIds.append(point, state.getId());
		}
		
		public void add(int point, int stateId) {
			stateIds.append(point, stateId);
		}
		
		public SparseArray<Integer> getPoints() {
			return stateIds;
		}
		
		public void setPoints(SparseArray<Integer> stateIds) {
			this.stateIds = stateIds;
		}
		
		/**
		 * A missing key gives null from SparseArray, which maps to -1.
		 */
		public int getStateId(int point) {
			int stateId = -1;
			Integer i = stateIds.get(point);
			if (i != null) {
				stateId = i;
			}
			return stateId;
		}
		
	}
	
	/**
	 * Points grouped into inclusive ranges, each range carrying its own state id.
	 */
	public static class SegmentStatePoints implements StatePoints {
		
		public static class SegmentStatePoint {
			private int from;
			private int to;
			private int stateId;
			
			/**
			 * The ends are swapped when given in reverse, so (10, 5, 3) stores from 5 and to 10,
			 * keeping from <= to.
			 */
			public SegmentStatePoint(int from, int to, int stateId) {
				if (to >= from) {
					this.from = from;
					this.to = to;
				} else {
					this.to = from;
					this.from = to;
				}
				this.stateId = stateId;
			}
			
			/**
			 * Both ends are inclusive, so for the range 5..10 the points 5 and 10 are inside and
			 * 11 is not.
			 */
			public boolean isIn(int point) {
				boolean isIn = false;
				if (point >= this.from && point <= this.to) {
					isIn = true;
				}
				return isIn;
			}
			
			public int getStateId() {
				return stateId;
			}
			
		}
		
		private ArrayList<SegmentStatePoint> points = new ArrayList<SegmentStatePoint>();
		
		/**
		 * Ranges are scanned in insertion order and the first range that contains the point wins,
		 * so overlapping ranges resolve to the earlier one.
		 */
		public int getStateId(int point) {
			int stateId = -1;
			for (SegmentStatePoint p : points) {
				if (p.isIn(point)) {
					stateId = p.getStateId();
					break;
				}
			}
			return stateId;
		}
		
	}
	
	/**
	 * Node of the state machine; its three StatePoints sets decide what a checked point means, and
	 * its listener receives the outcome.
	 */
	public static class State {
		protected String name;
		protected int id;
		
		protected StatePoints nextPoints;
		
		protected StatePoints errorPoints;
		
		protected StatePoints continuePoints;
		
		protected int type;
		
		protected StateListener listener;
		
		protected int pointId;
		
		/**
		 * A null previous id marks the start state and gives onStarted; any other value gives
		 * onSwitch with that id.
		 */
		public void start(Integer previous, Object... args) {
			if (previous == null) {
				if (listener != null) {
					listener.onStarted(this, args);
				}
			} else {
				if (listener != null) {
					listener.onSwitch(this, previous, args);
				}
			}
		}
		
		/**
		 * Next points take priority over error points, and error points over continue points; a
		 * point in none of the sets is reported as unknown. Only a next point changes the
		 * processor's current state.
		 */
		public void check(int point, StateProcessor processor, Object... args) {
			State nextState = processor.getFor(this.nextPoints, point);
			if (nextState != null) {
				processor.switchTo(this.id, nextState.getId(), args);
			} else {
				// getFor resolves the id through the processor's registry, so a point counts here
				// only if its target state id is registered there.
				if (processor.getFor(this.errorPoints, point) != null) {
					// error state
					if (listener != null) {
						listener.onError(this, point, args);
					}
				} else {
					if (processor.getFor(this.continuePoints, point) != null) {
						// continue
						if (listener != null) {
							listener.onContinue(this, point, args);
						}
					} else {
						// unknown state
						if (listener != null) {
							listener.onUnknow(this, point, args);
						}
					}
				}
			}
		}
		
		public State name(String name) {
			this.name = name;
			return this;
		}
		
		public State id(int id) {
			this.id = id;
			return this;
		}
		
		public int getPointId() {
			return pointId;
		}
		
		public void setPointId(int pointId) {
			this.pointId = pointId;
		}
		
		public int getType() {
			return type;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		public int getId() {
			return id;
		}
		
		public void setId(int id) {
			this.id = id;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public StatePoints getNextPoints() {
			return nextPoints;
		}
		
		public void setNextPoints(StatePoints nextPoints) {
			this.nextPoints = nextPoints;
		}
		
		public StatePoints getErrorPoints() {
			return errorPoints;
		}
		
		public void setErrorPoints(StatePoints errorPoints) {
			this.errorPoints = errorPoints;
		}
		
		public StatePoints getContinuePoints() {
			return continuePoints;
		}
		
		public void setContinuePoints(StatePoints continuePoints) {
			this.continuePoints = continuePoints;
		}
		
		public StateListener getListener() {
			return listener;
		}
		
		public void setListener(StateListener listener) {
			this.listener = listener;
		}
		
	}
	
	/**
	 * Holds the states by id and tracks the current state; call start() first, then execute() for
	 * each point, which lets the current state decide whether to switch.
	 */
	public static class StateProcessor {
		protected SparseArray<State> states;
		protected IdGenerator genId;
		
		protected State startState;
		protected State currentState;
		protected State successState;
		protected State failureState;
		
		public StateProcessor() {
			this.states = new SparseArray<PlaylistDataTester.State>();
			this.genId = new IdGenerator();
			
			this.startState = null;
			this.currentState = null;
			this.successState = null;
			this.failureState = null;
			
		}
		
		/**
		 * A negative id is replaced by the next generated id (1, 2, ...); an existing id is
		 * overwritten.
		 */
		public void putState(int id, State state) {
			if (id < 0) {
				id = genId.next();
			}
			states.put(id, state);
		}
		
		/**
		 * Returns null when the point set is null, when the point maps to -1, or when no state is
		 * registered under the mapped id.
		 */
		public State getFor(StatePoints points, int point) {
			State targetState = null;
			if (points != null) {
				int targetId = points.getStateId(point);
				if (targetId >= 0) {
					targetState = states.get(targetId);
				}
			}
			return targetState;
		}
		
		public State getState(int stateId) {
			State state = states.get(stateId);
			return state;
		}
		
		/**
		 * Does nothing if no start state is set, and current state then stays as it was.
		 */
		public void start(Object... args) {
			if (startState != null) {
				this.currentState = startState;
				this.currentState.start(null, args);
			}
		}
		
		public SparseArray<State> getStates() {
			return states;
		}
		
		public void setStates(SparseArray<State> states) {
			this.states = states;
		}
		
		public State getStartState() {
			return startState;
		}
		
		public void setStartState(State startState) {
			this.startState = startState;
		}
		
		public State getCurrentState() {
			return currentState;
		}
		
		public void setCurrentState(State currentState) {
			this.currentState = currentState;
		}
		
		public State getSuccessState() {
			return successState;
		}
		
		public void setSuccessState(State successState) {
			this.successState = successState;
		}
		
		public State getFailureState() {
			return failureState;
		}
		
		public void setFailureState(State failureState) {
			this.failureState = failureState;
		}
		
		/**
		 * An unknown target id is ignored, leaving the current state unchanged.
		 */
		public void switchTo(int fromStateId, int toStateId, Object... args) {
			State toState = states.get(toStateId);
			if (toState != null) {
				this.currentState = toState;
				toState.start(fromStateId, args);
			}
		}

		/**
		 * Points that arrive before start() are dropped because current state is still null.
		 */
		public void execute(int testPoint, Object... args) {
			if (currentState != null) {
				currentState.check(testPoint, this, args);
			}
		}
		
	}
	
	public static class TestDataProcessor {
		protected int id;
		protected DataGenerators.DataGenerator dataGenerator;
		protected DataGenerators.DataGenerator modelGenerator;
		protected HashMap<Integer, Object> states;
		
		public int getId() {
			return id;
		}
		
		public void setId(int id) {
			this.id = id;
		}
		
		public DataGenerators.DataGenerator getDataGenerator() {
			return dataGenerator;
		}
		
		public void setDataGenerator(DataGenerators.DataGenerator dataGenerator) {
			this.dataGenerator = dataGenerator;
		}
		
		public DataGenerators.DataGenerator getModelGenerator() {
			return modelGenerator;
		}
		
		public void setModelGenerator(DataGenerators.DataGenerator modelGenerator) {
			this.modelGenerator = modelGenerator;
		}
		
	}
	
	/**
	 * State processor with test bookkeeping; its state field becomes 1 once start() runs.
	 */
	public static class StetedTest
	 extends StateProcessor
	{
		
		public int id;
		
		
		public String testName;
		
		public SparseArray<Object> testResults;
		
		public String testResult;
		
		public int state = 0;
		
		@Override
		public void start(Object... args) {
			this.state = 1;
			super.start(args);
		}
		
	}
	
	/**
	 * Values for the int field state; these are separate from the ids of State objects.
	 */
	public static class States {
		public static final int OPEN_PLAYLIST      = 0;
		public static final int WAIT_OPEN_PLAYLIST = 1;
		public static final int FINISHING_WORK     = 2;
		public static final int INITIALIZATION     = 3;
	}
	
	/**
	 * Main testing index during tests
	 */
	public int testsIndex = 0;
	
	/**
	 * List of tests
	 */
	public ArrayList<StetedTest> tests = new ArrayList<StetedTest>();
	
	/**
	 * Built in createStates(), which the constructor calls, so it is non-null by the time
	 * startTest() runs.
	 */
	public StateProcessor processor;
	
	/**
	 * Current testing state
	 */
	int state = States.OPEN_PLAYLIST;
	
	ToFileLogger log = new ToFileLogger();
	
	@Inject
	private MenuItemParser menuItemParser;
	
	/**
	 * MAX_ITEMS is the value maxItemsNow resets to after falling below zero, and DEC is how much
	 * it drops each time the playlist activity is created.
	 */
	private int MAX_ITEMS = 47;
	private int DEC = 4;
	
	/**
	 * Current playlist size limit, applied by prepareTestData at points 2076 and 5210.
	 */
	private int maxItemsNow = 47;
	
	private boolean enabled = true;
	
	/**
	 * Accepts a JSONObject or a JSON string and reads the four keys, using defaults where a key is
	 * missing. An unparsable string leaves every value unchanged and does not fall back to super.
	 */
	@Override
	public void setConfiguration(Object configuration) {
		JSONObject jsonConfig = null;
		// Any other type, including null, goes to the superclass handler.
		if (configuration != null && (configuration instanceof JSONObject || configuration instanceof String)) {
			if (configuration instanceof String) {
				try {
					jsonConfig = new JSONObject((String)configuration);
				} catch (JSONException e) {
					jsonConfig = null;
					e.printStackTrace();
				}
			} else {
				jsonConfig = (JSONObject) configuration;
			}
			
			if (jsonConfig != null) {
				this.enabled = jsonConfig.optBoolean("test_enabled", true);
				this.MAX_ITEMS = jsonConfig.optInt("playlist_maxItems", 47);
				this.DEC = jsonConfig.optInt("playlist_decrement", 4);
				this.maxItemsNow = jsonConfig.optInt("playlist_current", 47);
			}
			
		} else {
			super.setConfiguration(configuration);
		}
	}
	
	/**
	 * The editor starts from the current configuration; when it completes, its result is applied
	 * before the caller's callback runs.
	 */
	@Override
	public View createConfigurationView(final Runnable onConfigurationComplete) {
		
		final TesterJsonConfigurationEditorBuilder builder = new TesterJsonConfigurationEditorBuilder(activity);
		builder.fromJson((JSONObject) getConfiguration());
		
		builder.compile(new Runnable() {
			@Override
			public void run() {
				setConfiguration(builder.getResult());
				onConfigurationComplete.run();
			}
		});
		
		return builder.getView();
	}
	
	/**
	 * Uses the same four keys that setConfiguration reads, so its output can be fed straight back
	 * into setConfiguration.
	 */
	@Override
	public Object getConfiguration() {
		JSONObject config = null;
		try {
			config = new JSONObject().put("test_enabled",     this.enabled)
			                         .put("playlist_maxItems",     this.MAX_ITEMS)
			                         .put("playlist_decrement",    this.DEC)
			                         .put("playlist_current",      this.maxItemsNow);
		} catch (JSONException e) {
			config = null;
			e.printStackTrace();
		}
		return config;
	}
	
	/**
	 * Two minutes, in milliseconds.
	 */
	@Override
	protected long getTimeout() {
		return 120000L;
	}
	
	@Override
	protected void onTimeout() {
		int state = this.state;
	}

	public PlaylistDataTester(TestingHelper testingHelper) {
		super(testingHelper);
		log.i(PlaylistDataTester.class, "\n\n\n------------------------------------------");
		log.i(PlaylistDataTester.class, "\t\t\tInitialize testing");
		log.i(PlaylistDataTester.class, "------------------------------------------\n\n\n");
		
		// Passes the current field values through the JSON path so configuration goes through one
		// route, then builds the state machine.
		setConfiguration(getConfiguration());
		createStates();
	}
	
	/**
	 * The toast is posted through the playlist activity's handler rather than shown from the
	 * calling thread; nothing is shown before point 100 has recorded a playlist activity.
	 */
	private void showLinesCount(final int linesCount) {
		if (playlistActivity != null) {
			playlistActivity.getHandlerWrapper().post(new Runnable() {
				@Override
				public void run() {
					CustomToast.showToast(playlistActivity, "Max lines is : " + linesCount);
				}
			});
		}
	}
	
	/**
	 * Returns the model, possibly changed, for the given point; unhandled points return the model
	 * as it came in.
	 */
	@Override
	public Object prepareTestData(int id, Object model, Object... vars) {
		Object result = model;
		switch (id) {
			// Appends a playlist entry to the navigation menu; its next-screen URI comes from the
			// test URI for point 1123, the number that case 1123 below handles.
			case 2080: {
				// add playlist menu item
				NavigationControl navigationControl = (NavigationControl)model;
				MenuItem menuItem = null;
				try {
					JSONObject playlistJson = new JSONObject("{\n" + 
					"\"name\": \"Playlist\",\n" + 
					"\"enabled_url\": \"http://static.tunekast.com/stations/st_grp_master/img/nv/h/v5/80x128/playlist_en.png\",\n" + 
					"\"enabled_md5\": \"2359483cbc141552757d8a80c74d976f\",\n" + 
					"\"focus_url\": \"http://static.tunekast.com/stations/st_grp_master/img/nv/h/v5/80x128/playlist_sel.png\",\n" + 
					"\"focus_md5\": \"c91d5a79d060c84e0c8ab7746915b821\",\n" + 
					"\"disabled_url\": \"\",\n" + 
					"\"disabled_md5\": \"\",\n" + 
					"\"nxt_scrn_url\": \"" + testingHelper.testUriForPoint(1123) +  "\",\n" + 
					"\"view_type\": \"list11\",\n" + 
					"\"view_scrn\": \"\",\n" + 
					"\"nxt_scrn_title\": \"Playlist\"\n" + 
					"}");
					menuItem = menuItemParser.deserialize(playlistJson, null);
				} catch (JSONException e) {
					menuItem = null;
				}
				// Raises the element count by one so it stays in step with the item added to both
				// lists.
				navigationControl.setElementCount(navigationControl.getElementCount() + 1);
				navigationControl.getMenuItems().add(menuItem);
				navigationControl.getMenuItemsWithoutAd().add(menuItem);
				result = navigationControl;
				break;
			}
			// Trims the playlist to maxItemsNow. With 50 stations and a limit of 43, end-of-list
			// is set and the loop removes the last cell 7 times. With 40 stations, end-of-list
			// stays unset and the loop does not run.
			case 2076: {
				if (enabled) {
					Playlist playlist = (Playlist)model;
					
					int maxItems = maxItemsNow;
					
					showLinesCount(maxItems);
					
					int stationsCount = playlist.calculateTotal();
					
					// if there are at least max stations, set END of list true;
					if (stationsCount >= maxItems) {
						playlist.getCells().setEol("1");
					}
					
					for (int i = 0; i < stationsCount - maxItems; i++) {
						// Guards against removing from an already empty cell list if
						// calculateTotal counts more than the cells present.
						if (playlist.getPlaylistCells().size() > 0) {
							playlist.removeLastCellItem();
						}
					}
					
					result = playlist;
				}
				break;
			}
			// Same trimming as case 2076, for the other point at which a playlist model is
			// prepared.
			case 5210: {
				if (enabled) {
					int maxItems = maxItemsNow;
					showLinesCount(maxItems);
					
					Playlist playlist = (Playlist)model;
					int stationsCount = playlist.calculateTotal();
					
					// if there are at least max stations, set END of list true;
					if (stationsCount >= maxItems) {
						playlist.getCells().setEol("1");
					}
					
					for (int i = 0; i < stationsCount - maxItems; i++) {
						if (playlist.getPlaylistCells().size() > 0) {
							playlist.removeLastCellItem();
						}
					}
					
					result = playlist;
				}
				break;
			}
			// Fills the response buffer with a fixed JSON body holding only time_taken.
			case 1123: {
				StringBuilder responce = (StringBuilder) model;
				// {"time_taken": 0.0197728428934}
				responce.append("{\n" + 
					"\t\"time_taken\" : 0.0197728428934\n" + 
				"}");
				break;
			}
		}
		return result;
	}
	
	
	
	/**
	 * Opens the playlist activity after OPEN_PLAYLIST_FROM_MAIN_ACTIVTIY_DELAY, using the main
	 * activity's handler, with fixed test extras for the URL, title and station name.
	 */
	private void openPlaylistActivity(final MainActivity mainActivity) {
		mainActivity.getHandlerWrapper().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(mainActivity, PlaylistActivity.class);
				
				intent.putExtra("nxt_scrn_url", "TestPlayListUrl");
				intent.putExtra("nxt_scrn_title", "Testing playlist");
				intent.putExtra("station_name", "Testing playlist");
				MirabexAppUtils.openActivity(mainActivity, PlaylistActivity.class, intent);
			}
		}, OPEN_PLAYLIST_FROM_MAIN_ACTIVTIY_DELAY);
		
	}
	
	private PlaylistActivity playlistActivity;
	private Activity activity;
	
	private void testInitialization() {
		
	}
	
	/**
	 * Creates the processor and a start state with id 0, then defines named State objects for the
	 * test sequence.
	 */
	private void createStates() {
		processor = new StateProcessor();
    	
    	State startPlayListState = new State();
    	startPlayListState.id(0).name("Start playlist state");
    	
    	new ArrayStatePoints(new int[0], States.WAIT_OPEN_PLAYLIST);
    	processor.setStartState(startPlayListState);
    	
    	State checkMainActivityState = new State();
    	checkMainActivityState.setName("Wait main activity loaded, to open playlist");
    	
    	State waitOpenPlaylistActivity = new State();
    	waitOpenPlaylistActivity.setName("Wait open playlist activity");
    	
    	State initializationTest = new State();
    	initializationTest.setName("Initialization of Test");
    	
    	State selectTestingSequence = new State();
    	selectTestingSequence.setName("Select testing sequence");
    	
    	State testingSequenceFinishSuccessful = new State();
    	testingSequenceFinishSuccessful.setName("Testing sequence successful");
    	
    	State testingSequenceFailCanUseNext = new State();
    	testingSequenceFailCanUseNext.setName("Testing sequence fail, run next sequence");
    	
    	State testingSequenceFailNeedRestartActivity = new State();
    	testingSequenceFailNeedRestartActivity.setName("Testing sequence fail, restart activity, run next sequence");
    	
    	State testingSequencefailCriticalError = new State();
    	testingSequencefailCriticalError.setName("Testing sequence critical failure - close app.");
    	
    	State testingSequencesComplete = new State();
    	testingSequencesComplete.setName("Test complete, no more sequences");
    	
    	State closeActivitiesFinishTest = new State();
    	closeActivitiesFinishTest.setName("Close all activities, finishing test");
    	
    	State finishTest = new State();
    	finishTest.setName("Test complete");
		
		
	}

	@Override
	public void startTest() {
		super.startTest();
		processor.start();
		
	}
	
	/**
	 * vars[0] must be the activity concerned; it is cast without a check at points 5400 and 100.
	 */
	@Override
	public void executeTest(int point, Object... vars) {
		switch (point) {
			// Runs only once per cycle, because the state moves to WAIT_OPEN_PLAYLIST before the
			// activity is opened.
			case 5400: {
				if (state == States.OPEN_PLAYLIST) {
					state = States.WAIT_OPEN_PLAYLIST;
					MainActivity mainActivity = (MainActivity) vars[0];
					openPlaylistActivity(mainActivity);
				}
				break;
			}
			// Every created activity is remembered, but only a PlaylistActivity lowers the limit
			// and advances the state.
			case 100: {
				// set playlistActivity created
				this.activity = (Activity) vars[0];
				if (vars[0] instanceof PlaylistActivity) {
					this.playlistActivity = (PlaylistActivity)vars[0];
					// The limit drops on each playlist creation: 47, 43, 39 and so on down to 3,
					// then 3 - 4 = -1 resets it to MAX_ITEMS. A value of exactly 0 is kept.
					maxItemsNow -= DEC;
					
					if (maxItemsNow < 0) {
						maxItemsNow = MAX_ITEMS;
					}
					
					if (state == States.WAIT_OPEN_PLAYLIST) {
						this.state = States.INITIALIZATION;
					}
				}
				break;
			}
			// Activities are finished here only while the state is FINISHING_WORK.
			case 101: {
				if (state == States.FINISHING_WORK) {
					// finish currently created activity
					Activity activity = (Activity) vars[0];
					finishActivity(activity);
				}
				break;
			}
		}
	}
	
	@Override
	protected void Fail(String exception, Object... vars) {
		super.Fail(exception, vars);
	}
	
	/**
	 * Playlist and main activities are finished 3 seconds later through their own handlers; any
	 * other activity is logged as unknown and finished at once.
	 */
	private void finishActivity(final Activity activity) {
		
		if (activity instanceof PlaylistActivity) {
			((PlaylistActivity) activity).getHandlerWrapper()
				.postDelayed(new Runnable() {
							@Override
							public void run() {
								log.i(PlaylistDataTester.class, "Finishing activitiy : " + activity.getClass().getSimpleName());
								activity.finish();
							}
							
						}, 3000);
		} else if (activity instanceof MainActivity) {
			((MainActivity) activity).getHandlerWrapper()
				.postDelayed(new Runnable() {
						@Override
						public void run() {
							log.i(PlaylistDataTester.class, "Finishing activitiy : " + activity.getClass().getSimpleName());
							activity.finish();
						}
					}, 3000);
		} else {
			log.e(PlaylistDataTester.class, "Finishing unknown activity");
			activity.finish();
		}
		
	}
	
	
}
