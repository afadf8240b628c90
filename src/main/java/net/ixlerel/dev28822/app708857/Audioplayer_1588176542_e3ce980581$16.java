/*
 * Passes a metadata lookup's outcome to the activity: status codes -3 and -1 store the message in
 * lookupError, other codes are ignored, and a result opens the track info dialog for the item
 * given at construction.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588176542_e3ce980581$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588176542_e3ce980581 activity;
    final AudioItem item;

    Audioplayer_1588176542_e3ce980581$16(Audioplayer_1588176542_e3ce980581 activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void onStatus(String message, int code)
    {
      if ((code == -3) || (code == -1))
        this.activity.lookupError = message;
    }

    @Override
    public final void onResult(LookupResult result)
    {
    	this.activity.showTrackInfoDialog(this.item, result);
    }
  }
