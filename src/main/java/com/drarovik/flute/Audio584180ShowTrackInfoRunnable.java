/*
 * Replaces dialog 3 with dialog 2 on an Audio584180. The track-info fields are filled from the
 * AudioItem alone, and showingTrackInfo is set before the dialog is requested.
 */
package com.drarovik.flute;

final class Audio584180ShowTrackInfoRunnable implements Runnable
{
	final Audio584180 parent;
	final AudioItem item;

	Audio584180ShowTrackInfoRunnable(final Audio584180 parent, final AudioItem item)
	{
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This is the same sequence as onTrackInfo with no track info, except that clearTrackInfoItem
		// runs before the fields are set.
		this.parent.removeDialog(3);
		this.parent.clearTrackInfoTask();
		this.parent.clearTrackInfoItem();
		// item.title and item.description are copied as they are, so a null in the item reaches
		// these fields as null, unlike the four blanked ones.
		this.parent.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are always empty here; only title and description come
		// from the item.
		this.parent.trackInfoArtist = "";
		this.parent.trackInfoAlbum = "";
		this.parent.trackInfoYear = "";
		this.parent.trackInfoShoutcast = "";
		this.parent.trackInfoDescription = this.item.description;
		this.parent.resetTrackInfoScroll();
		this.parent.showingTrackInfo = true;
		this.parent.showDialog(2);
	}
}
