/*
 * Receives the outcome of a metadata lookup for one AudioItem on behalf of its owning
 * Audioplayer_1588172483_db58ac4b28. Status types -3 and -1 store the name as the owner's
 * lookupError, other types are ignored, and a result opens the owner's track info dialog for the
 * item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588172483_db58ac4b28_LookupListener implements MetadataTask.LoadListener {
    final AudioItem item;
    final Audioplayer_1588172483_db58ac4b28 this$0;

    Audioplayer_1588172483_db58ac4b28_LookupListener(Audioplayer_1588172483_db58ac4b28 composer, AudioItem item)
    {
        this$0 = composer;
        this.item = item;
    }

    @Override
    public final void onStatus(String name, int type)
    {
        if (type == -3 || type == -1) {
            this$0.lookupError = name;
        }
    }

    @Override
    public final void onResult(LookupResult result)
    {
        this$0.showTrackInfoDialog(item, result);
    }
}
