package net.ixlerel.dev28822.app708857;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or file track that the track info dialog shows. A tag the track does not
 * carry is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The retriever's data source must be set before this; each tag missing from the track
        // comes back null.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
