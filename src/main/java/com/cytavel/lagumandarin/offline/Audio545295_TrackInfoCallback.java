package com.cytavel.lagumandarin.offline;

/**
 * Fills the Audio545295 screen's fields from one item's tag read and shows dialog 2. Artist, album
 * and genre come from the TrackInfo when there is one, and title and file name always come from
 * the item.
 */
final class Audio545295_TrackInfoCallback implements TrackInfoListener
{
	final Audio545295 outer;
	final AudioItem item;

	Audio545295_TrackInfoCallback(Audio545295 _outer, AudioItem _item)
	{
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo _info)
	{
		outer.removeDialog(3);

		// Ends the pending request before the fields change.
		outer.endTrackInfoRequest();
		outer.infoTitle = item.title;

		// A null info still opens dialog 2, with artist, album and genre left blank.
		if(_info != null)
		{
			outer.infoArtist = _info.artist;
			outer.infoAlbum = _info.album;
			outer.infoGenre = _info.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		// The comment is always cleared, because TrackInfo supplies none.
		outer.infoComment = "";
		// File name taken from the item, never from the tags.
		outer.infoFileName = item.fileName;

		// Discards the old dialog 2 so showDialog rebuilds it from the new fields.
		outer.removeDialog(2);
		outer.infoDialogVisible = true;

		outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}
}
