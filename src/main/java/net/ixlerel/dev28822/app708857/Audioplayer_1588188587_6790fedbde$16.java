/*
 * A metadata load listener bound to one AudioItem. It stores certain status messages in the outer
 * object's lookupMessage and passes the lookup result, along with the item, to
 * showTrackInfoDialog.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588188587_6790fedbde$16 implements MetadataTask.LoadListener {

    final net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde;
    final net.ixlerel.dev28822.app708857.AudioItem val$item;

    Audioplayer_1588188587_6790fedbde$16(net.ixlerel.dev28822.app708857.Audioplayer_1588188587_6790fedbde Audioplayer_1588188587_6790fedbde, net.ixlerel.dev28822.app708857.AudioItem audioitem) {

        super();
        this.Audioplayer_1588188587_6790fedbde = Audioplayer_1588188587_6790fedbde;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 are kept, and every other status is ignored.
        if (i == -3 || i == -1)
            Audioplayer_1588188587_6790fedbde.lookupMessage = s;
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        Audioplayer_1588188587_6790fedbde.showTrackInfoDialog(val$item, lookupresult);
    }
}
