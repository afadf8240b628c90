/*
 * Relays a metadata lookup for one audio item back to the player. A result opens the track info
 * dialog for that item, a status with code -3 or -1 stores its message in the player's
 * metadataError field, and other status codes are ignored.
 */
package net.ixlerel.dev28822.app708857;

final class Audioplayer_1588189303_b5714fa9c7$16
    implements MetadataTask.LoadListener {

    final Audioplayer_1588189303_b5714fa9c7 audioplayer;

    final AudioItem item;
    
    Audioplayer_1588189303_b5714fa9c7$16(Audioplayer_1588189303_b5714fa9c7 paramAudioplayer_1588189303_b5714fa9c7, AudioItem paramAudioItem) {
        audioplayer = paramAudioplayer_1588189303_b5714fa9c7;
        item = paramAudioItem;
    }
    
    @Override
    public final void onResult(LookupResult paramLookupResult) {
    	audioplayer.showTrackInfoDialog(item, paramLookupResult);
    }
    
    @Override
    public final void onStatus(String paramString, int paramInt) {
        if (paramInt == -3 || paramInt == -1)
            audioplayer.metadataError = paramString;
    }
}
