/*
 * A load listener for one audio item. It stores the status text in the player's lastErrorHtml only
 * when the error code is -3 or -1, and passes any lookup result to showTrackInfoDialog for the
 * same item.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588157631_74214cd0fc$16 implements MetadataTask.LoadListener {
    final Audioplayer_1588157631_74214cd0fc player;
    final AudioItem item;

    Audioplayer_1588157631_74214cd0fc$16(Audioplayer_1588157631_74214cd0fc audioplayer_1588157631_74214cd0fc, AudioItem audioItem) {
        this.player = audioplayer_1588157631_74214cd0fc;
        this.item = audioItem;
    }

    @Override
    public final void onStatus(String status, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.player.lastErrorHtml = status;
        }
    }

    @Override
    public final void onResult(LookupResult res) {
        this.player.showTrackInfoDialog(this.item, res);
    }
}
