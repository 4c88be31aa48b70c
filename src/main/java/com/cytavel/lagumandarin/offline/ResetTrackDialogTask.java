package com.cytavel.lagumandarin.offline;

final class ResetTrackDialogTask implements Runnable
{
	final Audio545295 outer;
	final AudioItem item;
	
	ResetTrackDialogTask(Audio545295 _outer, AudioItem _item)
	{
		outer = _outer;
		item = _item;
	}

	@Override
	public final void run()
	{
		// Sets the same fields as a null-info Audio545295_TrackInfoCallback, but resetTrackInfoScroll runs before the
		// fields are set.
		outer.removeDialog(3);
		outer.endTrackInfoRequest();
		outer.resetTrackInfoScroll();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;

		outer.removeDialog(2);
		outer.infoDialogVisible = true;
		
		outer.showDialog(2);
	}
}
