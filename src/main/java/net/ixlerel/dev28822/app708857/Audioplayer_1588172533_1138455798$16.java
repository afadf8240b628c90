/*
 * Load listener bound to one audio item and the activity. A result opens the track info dialog for
 * that item, and a status of kind -3 or -1 stores its message in the activity's
 * lookupErrorMessage; other kinds are ignored.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172533_1138455798$16 implements MetadataTask.LoadListener {
    final /* synthetic */ Audioplayer_1588172533_1138455798 outer;

    Audioplayer_1588172533_1138455798$16(final Audioplayer_1588172533_1138455798 outerRef, final AudioItem audioItem) {
	outer = outerRef;
	item = audioItem;
    }

    final /* synthetic */ AudioItem item;

    @Override
    public final void onStatus(String errorMessage, final int errorKind) {
	if (errorKind == -3 || errorKind == -1) {
	    outer.lookupErrorMessage = errorMessage;
	}
    }

    @Override
    public final void onResult(LookupResult playlist) {
	outer.showTrackInfoDialog(item, playlist);
    }
}
