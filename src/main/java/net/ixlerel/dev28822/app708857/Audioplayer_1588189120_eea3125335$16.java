/*
 * Listens to a metadata lookup for one AudioItem. It passes the result to the enclosing object's
 * showTrackInfo and records in lastBadHtml any URL reported with status -3 or -1.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189120_eea3125335$16
    implements MetadataTask.LoadListener
{
    @Override
    public final void onStatus(String url, int what)
    {
        if(what == -3 || what == -1)
            this$0.lastBadHtml = url;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    final Audioplayer_1588189120_eea3125335 this$0;
    final AudioItem val$item;

    Audioplayer_1588189120_eea3125335$16(Audioplayer_1588189120_eea3125335 audioplayer1588189120_eea3125335, AudioItem audioitem)
    {
        super();
        this$0 = audioplayer1588189120_eea3125335;
        val$item = audioitem;
    }
}
