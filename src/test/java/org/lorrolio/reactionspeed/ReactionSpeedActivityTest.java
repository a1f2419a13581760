package org.lorrolio.reactionspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.Menu;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Plays the game in the real Activity. Robolectric's surface gives the loop no canvas, so the test
 * draws the frames, as the screen would, and taps the red targets where they are drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactionSpeedActivityTest
{
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	private static final int TARGET_RADIUS = HEIGHT / 2 / 8;

	private ActivityController<ReactionSpeedActivity> controller;
	private ReactionSpeedActivity activity;
	private MySurfaceView view;
	private Menu menu;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(ReactionSpeedActivity.class).setup();
		activity = controller.get();
		view = (MySurfaceView)activity.findViewById(R.id.surface);
		menu = new PopupMenu(activity, view).getMenu();
		activity.onCreateOptionsMenu(menu);
	}

	/** Stops this test's loop, so that it cannot vibrate or play into the next test. */
	@After
	public void stop() throws InterruptedException
	{
		if (!activity.isDestroyed())
			controller.destroy();
		((Thread)field(activity, "loop")).join(1000);
	}

	private ShadowCanvas frame()
	{
		Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
		view.drawFrame(canvas);
		return shadowOf(canvas);
	}

	private void touch(float x, float y)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** The centre of the target in a new frame, or null when none is drawn. */
	private float[] target()
	{
		ShadowCanvas canvas = frame();
		float[] found = null;
		// The shadow is drawn first, the target over it.
		for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++)
			if (canvas.getDrawnCircle(i).radius == TARGET_RADIUS)
				found = new float[] { canvas.getDrawnCircle(i).centerX, canvas.getDrawnCircle(i).centerY };
		return found;
	}

	private List<String> texts()
	{
		ShadowCanvas canvas = frame();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++)
			texts.add(canvas.getDrawnTextEvent(i).text);
		return texts;
	}

	private static Object field(Object owner, String name)
	{
		try
		{
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		} catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Touches the screen until the game leaves its start screen. */
	private void begin()
	{
		for (int i = 0; i < 500 && view.getTop10_state() != 3 && view.getTop10_state() != 4; i++)
		{
			frame();
			touch(WIDTH / 2, HEIGHT / 2);
			sleep(10);
		}
		assertTrue("the series did not begin", view.getTop10_state() == 3 || view.getTop10_state() == 4);
	}

	private float[] awaitTarget()
	{
		for (int i = 0; i < 1000; i++)
		{
			float[] target = target();
			// The loop draws the target only after it has started the target's clock.
			if (target != null && System.currentTimeMillis() - (Long)field(view, "stateStartTime") < (Long)field(view, "delayMillis"))
				return target;
			sleep(5);
		}
		fail("no target appeared");
		return null;
	}

	private void hit(float[] target)
	{
		touch(target[0], target[1]);
		for (int i = 0; i < 1000 && target() != null; i++)
			sleep(5);
		assertNull("the hit did not count", target());
	}

	/** Plays a series of ten hits, holding the given one back by holdMillis. */
	private void playSeries(int heldBack, long holdMillis)
	{
		begin();
		for (int i = 0; i < 10; i++)
		{
			float[] target = awaitTarget();
			if (i == heldBack)
				sleep(holdMillis);
			hit(target);
		}
	}

	private String awaitResultText()
	{
		for (int i = 0; i < 1000; i++)
		{
			for (String text : texts())
				if (text.startsWith("Reaction Time:"))
					return text;
			sleep(10);
		}
		fail("no result was shown");
		return null;
	}

	@Test
	public void playsASeriesAndShowsItsAverage()
	{
		begin();
		for (int i = 0; i < 10; i++)
		{
			float[] target = awaitTarget();
			if (i == 3)
			{
				// A tap beside the target does not count: the target stays.
				float beside = target[0] < WIDTH / 2 ? target[0] + 4 * TARGET_RADIUS : target[0] - 4 * TARGET_RADIUS;
				touch(beside, target[1]);
				sleep(100);
				assertTrue(Arrays.equals(target, target()));
			}
			hit(target);
		}
		String shown = awaitResultText();
		assertEquals(1, view.results.size());
		int average = view.results.get(0);
		assertEquals(average, view.topResults[0]);
		assertEquals(1, view.topCount);
		assertEquals("Reaction Time: " + average + " ms", shown);
	}

	@Test
	public void ignoresATapMadeBeforeTheTargetAppears()
	{
		begin();
		// Taps the spot of the coming target while the loop still waits to show it.
		for (int i = 0; i < 1000 && (Integer)field(view, "state") != 1; i++)
			sleep(5);
		touch((Integer)field(view, "targetX"), (Integer)field(view, "targetY"));
		float[] target = awaitTarget();
		sleep(100);
		hit(target);
		float first = ((float[])field(view, "reactionTimes"))[0];
		assertTrue("reaction time " + first, first >= 100);
	}

	@Test
	public void stopsTheLoopWhenTheActivityIsDestroyed() throws Exception
	{
		Thread loop = (Thread)field(activity, "loop");
		controller.destroy();
		loop.join(1000);
		assertFalse(loop.isAlive());
	}

	@Test
	public void dropsATapHeldBackFromTheAverage()
	{
		playSeries(4, 2000);
		awaitResultText();
		// With the held-back tap counted, the average would be at least 2000 / 10 ms.
		assertTrue("average " + view.results.get(0), view.results.get(0) < 200);
	}

	@Test
	public void insertsTheAverageInOrderAndDropsTheSlowestOfAFullList()
	{
		int[] before = { 5, 10, 20, 40, 80, 160, 320, 640, 1280, 2560 };
		System.arraycopy(before, 0, view.topResults, 0, 10);
		view.topCount = 10;
		playSeries(-1, 0);
		awaitResultText();
		int[] expected = Arrays.copyOf(before, 11);
		expected[10] = view.results.get(0);
		Arrays.sort(expected);
		assertArrayEquals(Arrays.copyOf(expected, 10), view.topResults);
		assertEquals(10, view.topCount);
	}

	@Test
	public void labelsTheGraphAxes()
	{
		view.results.addAll(Arrays.asList(347, 420, 510));
		List<String> texts = texts();
		// Runs 1 to 3; times from 347 rounded down to 300, in steps of 50 that cover 510.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1", "2", "3", "300", "350", "400", "450", "500", "550")));
	}

	@Test
	public void resetEmptiesTheTop10AndTheGraph()
	{
		playSeries(-1, 0);
		awaitResultText();
		// The Top 10 list slides back in.
		for (int i = 0; i < 1000 && view.getTop10_state() != 2; i++)
			sleep(5);
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.reset)));
		assertEquals(0, view.topCount);
		assertArrayEquals(new int[10], view.topResults);
		assertTrue(view.results.isEmpty());
		// The shown list is drawn again, empty.
		assertEquals(0, view.getTop10_state());
	}

	@Test
	public void vibratesOnlyWhenVibrateIsChecked()
	{
		MenuItem vibrate = menu.findItem(R.id.vibrate);
		assertTrue(vibrate.isChecked());
		activity.onOptionsItemSelected(vibrate);
		assertFalse(vibrate.isChecked());
		Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
		begin();
		float[] target = awaitTarget();
		// The loop vibrates just after it shows the target.
		sleep(100);
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		activity.onOptionsItemSelected(vibrate);
		hit(target);
		awaitTarget();
		sleep(100);
		assertEquals(70, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void playsNoTargetSoundWhenTargetSoundIsOff()
	{
		activity.onOptionsItemSelected(menu.findItem(R.id.target_sound));
		SoundPool soundPool = (SoundPool)field(view, "soundPool");
		begin();
		hit(awaitTarget());
		awaitTarget();
		sleep(100);
		assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.metal));
		assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.drip));
		assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.stone1));
	}
}
