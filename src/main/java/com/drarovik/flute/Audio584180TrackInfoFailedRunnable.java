/*
 * Removes dialog 3 from the held Audio584180 and shows a long unable_to_get_track_info toast,
 * changing no track-info state.
 */
package com.drarovik.flute;

import android.widget.Toast;

final class Audio584180TrackInfoFailedRunnable implements Runnable
{
	final Audio584180 parent;

	Audio584180TrackInfoFailedRunnable(Audio584180 parent)
	{
		this.parent = parent;
	}

	@Override
	public final void run()
	{
		this.parent.removeDialog(3);
		Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
