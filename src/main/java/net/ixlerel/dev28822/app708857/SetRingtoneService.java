/*
 * Runs each request on IntentService's worker thread, one at a time. It maps the requested
 * ringtone type to a public storage folder, copies the track's bytes there, registers the copy in
 * the media store with flags for that type, then makes it the default sound. Every path ends in
 * exactly one local broadcast, RINGTONE_SET on success or ERROR on a bad request or any failure.
 */
package net.ixlerel.dev28822.app708857;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that copies a track's audio (an asset of the playlist's folder, or a file at a URL)
 * to the external storage folder of ringtones, notification sounds or alarms, adds it to the media
 * store and makes it the default sound of that type. Answers by local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes the extras and actions with the class name so they do not clash with other intents'
     * keys.
     */
    private static final String PREFIX = "net.ixlerel.dev28822.app708857.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        // A missing type reads as 0, which matches none of the three RingtoneManager types, so the
        // directory stays null and ERROR is sent.
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if (item == null || item.uri == null || directory == null) {
            sendBroadcast(BROADCAST_ERROR);
            return;
        }
        try {
            File folder = Environment.getExternalStoragePublicDirectory(directory);
            // When the folder cannot be made, opening the output file fails, and the catch sends
            // ERROR.
            folder.mkdirs();
            // The copy keeps the source's last path segment as its name, so "sounds/bell.mp3"
            // becomes "bell.mp3" and a later copy with the same name overwrites it.
            File file = new File(folder, Uri.parse(item.uri).getLastPathSegment());
            copy(open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER)), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            // The MIME type is derived from the file extension; for "bell.mp3" the extension "mp3"
            // maps to "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // Exactly one of the three flags is true, the one that matches the requested type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The content URI, internal or external audio, is chosen from the file's path; a null
            // result means the row was not inserted.
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                sendBroadcast(BROADCAST_ERROR);
                return;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // Any RuntimeException, such as a refused permission when setting the default, is
            // turned into ERROR as well, so the caller always gets an answer.
            sendBroadcast(BROADCAST_ERROR);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset names are relative to the playlist's folder: folder "bells" with uri "a.mp3"
            // opens "bells/a.mp3", while a null or empty folder opens "a.mp3".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Closes both streams in every case, so a failed copy leaves no open handles; a partly written
     * file stays on disk.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        // An IntentFilter matches only when it lists every category of the intent, so receivers
        // must declare CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
