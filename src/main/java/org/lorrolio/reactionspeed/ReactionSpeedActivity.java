/*
 * Hosts the game surface and runs its Runnable on a separate thread started in onCreate and
 * interrupted in onDestroy. Menu choices act on that view while the thread runs: reset clears its
 * results, and three checkable items set its target sound, click sound and vibration flags.
 */
package org.lorrolio.reactionspeed;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class ReactionSpeedActivity extends Activity
{
	private MySurfaceView view;
	private Thread loop;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		view = (MySurfaceView)findViewById(R.id.surface);
		// The view itself is the thread's Runnable, so the game loop runs off the UI thread.
		loop = new Thread(view);
		loop.start();
	}

	@Override
	protected void onDestroy()
	{
		// Interrupting before super.onDestroy signals the loop to end along with the activity.
		loop.interrupt();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.reset:
				view.reset();
				// A shown Top 10 panel is redrawn at once with the emptied list.
				if (view.getTop10_state() == 2)
					view.setTop10_state(0);
				return true;
			case R.id.target_sound:
				// Android does not flip a checkable item on selection, so the handler toggles it
				// and copies the new state into the view's flag.
				item.setChecked(!item.isChecked());
				view.targetSoundEnabled = item.isChecked();
				return true;
			case R.id.click_sound:
				item.setChecked(!item.isChecked());
				view.clickSoundEnabled = item.isChecked();
				return true;
			case R.id.vibrate:
				item.setChecked(!item.isChecked());
				view.vibrateEnabled = item.isChecked();
				return true;
		}
		// Any other item gets the default handling.
		return super.onOptionsItemSelected(item);
	}
}
