/*
 * Runs each player job, in turn, on every Audioplayer activity listed in the navigation array.
 * Before each test a new ServiceHost and activity are built, and after it both are closed. Tests
 * act through clicks, option-menu items and row context menus, then check the views and the
 * AudioService taken from the host. Every helper that acts on the UI settles the host before
 * returning, so checks read state after that step. Track files, titles and descriptions come from
 * string arrays named after the screen.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a player screen, run through every screen of the app's navigation
 * (R.array.activity_000_classes, read from res/values/navigation.xml, without the Custom page): each
 * screen is started as Android starts it, with the playback service and the audio cache running.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * Package prefix used both to load activities by name and in the regex that lists them.
     */
    private static final String PKG = "net.ixlerel.dev28822.app708857.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        String xml = new String(java.nio.file.Files.readAllBytes(
                new File("src/main/res/values/navigation.xml").toPath()), "UTF-8");
        // (?s) lets .*? span lines; being lazy, it stops at the first closing tag, and the
        // assertTrue fails if the array is absent.
        Matcher list = Pattern.compile("(?s)<string-array name=\"activity_000_classes\">(.*?)</string-array>").matcher(xml);
        assertTrue(list.find());
        List<Object[]> screens = new ArrayList<>();
        // Pattern.quote escapes the dots in the prefix; entries that name a class not starting
        // with Audioplayer_ do not match and are skipped.
        Matcher item = Pattern.compile("<item>" + Pattern.quote(PKG) + "(Audioplayer_\\w+)</item>").matcher(list.group(1));
        while (item.find()) {
            // Each parameter is a one-element array holding the simple class name; it is passed to
            // the constructor and used as the test name through "{0}".
            screens.add(new Object[]{item.group(1)});
        }
        return screens;
    }

    private final String screen;
    private Application app;
    private ServiceHost host;
    /**
     * Both controller and activity are replaced when a test starts a second screen on the same
     * host.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlayerScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts 10 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // A new host per test keeps service state from reaching the next test.
        host = new ServiceHost();
        activity = start(screen);
    }

    /** Closes the screen, whose receivers in the app-wide LocalBroadcastManager would otherwise reach the next tests. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
    }

    private Activity start(String name) {
        return start(name, new Intent());
    }

    private Activity start(String name, Intent intent) {
        try {
            // The class name is set on the intent so the activity receives it as its launch
            // intent, and extras such as AutoPlayTrack reach it.
            controller = Robolectric.buildActivity(Class.forName(PKG + name).asSubclass(Activity.class),
                    intent.setClassName(app, PKG + name)).setup();
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an AssertionError, so callers need not declare it.
            throw new AssertionError(e);
        }
        host.settle();
        return controller.get();
    }

    private String[] array(String suffix) {
        // For example, a screen Audioplayer_X with suffix "_track_files" reads the array
        // Audioplayer_X_track_files. A missing array gives identifier 0, and getStringArray then
        // throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName()));
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    private void idle(long millis) {
        // Advances the main looper clock by millis, running tasks that fall due, then settles the
        // host.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        // Clicks an item of the activity's options menu.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns null for a row that is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static List<String> titles(Dialog contextMenu) {
        // The context menu's adapter holds MenuItem objects; only their titles are collected.
        ListView items = ((AlertDialog) contextMenu).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
        }
        return titles;
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    private void contextMenu(int position, int titleRes) {
        // performLongClick returns false if nothing handled the press, which fails the test before
        // any menu is read.
        assertTrue(row(position).performLongClick());
        host.settle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Titles are compared as resolved strings, and the first match is clicked.
            if (app.getString(titleRes).equals(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()))) {
                shadowOf(items).performItemClick(i);
                host.settle();
                return;
            }
        }
        // Reached only when no entry has the title, meaning the screen does not offer that action.
        throw new AssertionError("no context-menu entry " + app.getString(titleRes));
    }

    @Test
    public void opensWithItsTitleAndTheTracksOfItsArrays() {
        // The title comes from the screen's <screen>_activity_title string.
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string", app.getPackageName())),
                activity.getTitle().toString());
        String[] titles = array("_track_titles");
        String[] descriptions = array("_track_descriptions");
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView) row(i).findViewById(R.id.row_description)).getText().toString());
        }
        // With no track chosen, the title view shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleTimeAndSeekBarFollow() {
        row(1).performClick();
        host.settle();
        assertTrue(service().isPlaying());
        assertEquals(array("_track_files")[1], service().getCurrentItem().uri);
        idle(2000);
        assertEquals(array("_track_titles")[1], text(R.id.track_title));
        // After 2000 ms of a 10 s track the labels read 0:02 and 0:10.
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek bar's maximum is the duration in ms; progress is allowed anywhere from 2000 to
        // 2999, since it updates on a tick.
        assertEquals(10000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);
        // The playing row shows its state view.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pausePlayStopNextPreviousAndSeek() {
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Play with no track chosen starts the first one, index 0.
        assertEquals(array("_track_files")[0], service().getCurrentItem().uri);
        click(R.id.pause);
        assertTrue(service().isPaused());
        // While paused the time blinks; while playing it stays shown.
        List<Integer> shown = new ArrayList<>();
        // Four samples 250 ms apart (1 s in all) must hold at least one shown and one hidden
        // state, without fixing the blink interval.
        for (int i = 0; i < 4; i++) {
            idle(250);
            shown.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(shown.toString(), shown.contains(View.VISIBLE)
                && (shown.contains(View.INVISIBLE) || shown.contains(View.GONE)));
        click(R.id.play);
        assertTrue(service().isPlaying());
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(array("_track_files")[1], service().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(array("_track_files")[0], service().getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, so the
        // service seeks to 7000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        host.settle();
        assertEquals(7000, service().getCurrentPosition());

        menu(R.id.stop);
        assertTrue(service().isStopped());
        // Stop resets the time label and leaves no playlist title shown.
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(Arrays.asList(array("_track_titles")).contains(text(R.id.track_title)));
    }

    @Test
    public void aStartWithAutoPlayTrackPlaysThatTrack() {
        // The first activity is paused and stopped but not destroyed; the second is started on the
        // same host, so the service keeps its state.
        controller.pause().stop();
        activity = start(screen, new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        // AutoPlayTrack 2 selects the third track, index 2.
        assertEquals(array("_track_files")[2], service().getCurrentItem().uri);
        assertEquals(array("_track_titles")[2], text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossScreens() {
        click(R.id.play);
        // One click on the repeat indicator gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        // Shuffle is left on, so the next screen must show it as on.
        menu(R.id.shuffle_mode_on);

        // Another screen (the next in the navigation) opens with the same modes.
        List<String> screens = new ArrayList<>();
        // The navigation list is read again to find the screen after this one.
        for (Object[] s : screensUnchecked()) {
            screens.add((String) s[0]);
        }
        controller.pause().stop();
        // The index wraps: for the last of n screens, (n - 1 + 1) % n = 0, so the first screen is
        // used.
        activity = start(screens.get((screens.indexOf(screen) + 1) % screens.size()));
        // The new screen's options menu must show as checked the modes chosen on the old screen.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Wraps screens() so its checked exception becomes an AssertionError.
     */
    private static Collection<Object[]> screensUnchecked() {
        try {
            return screens();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shareSendsTheTracksText() {
        // findItem returns null when the options menu has no share entry.
        if (shadowOf(activity).getOptionsMenu().findItem(R.id.share) == null) {
            // The screen's own setting turns sharing off (Audioplayer_1588187493_979dcc2e66: shareEnabled and
            // shareInToolbar false): neither the toolbar nor the track menu offers it.
            assertTrue(row(0).performLongClick());
            assertFalse(titles(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.audio_context_menu_share)));
            return;
        }
        // Selecting the first track gives share a current track whose title it can send.
        row(0).performClick();
        host.settle();
        menu(R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Share may start a chooser that wraps the SEND intent, or the SEND intent itself; both
        // are accepted.
        Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction())
                ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(array("_track_titles")[0]));

        // Sharing from row 2's context menu must send the third title.
        contextMenu(2, R.string.audio_context_menu_share);
        chooser = shadowOf(app).getNextStartedActivity();
        send = Intent.ACTION_CHOOSER.equals(chooser.getAction())
                ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(array("_track_titles")[2]));
    }

    /** The media store of a device: takes the new sound and names its type. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Gives the same type for any uri.
         */
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        /**
         * An insert answers with the given uri plus "1", as the new row's uri.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void ringtoneNotificationAndAlarmAskForThePermissionsThenSetTheSound() {
        // Registered under the "media" authority, so media store calls reach this provider.
        ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(MediaStoreStandIn.class));
        // Reports external storage as mounted, so the copy of the sound has somewhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the WRITE_SETTINGS op errored, the app may not change system settings, so the
        // ringtone must first send the user to the settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PKG + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PKG + "SetRingtoneService.ERROR");
        // An intent only matches a filter that lists each of its categories, so broadcasts
        // carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);

        // The ringtone asks to modify system settings, then for storage.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The activity started for a result must be the screen for changing system settings.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the activity sees the permission when
        // it checks.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        // Next the activity asks for storage; the grant is given to the app and then passed to the
        // activity's callback.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        // With both granted, notification and alarm sounds are set at once.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);

        // Three RINGTONE_SET answers in order and no ERROR: one each for ringtone, notification
        // and alarm.
        assertEquals(Arrays.asList(PKG + "SetRingtoneService.RINGTONE_SET", PKG + "SetRingtoneService.RINGTONE_SET",
                PKG + "SetRingtoneService.RINGTONE_SET"), answers);
        String file = array("_track_files")[0];
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
        // The first track's file must exist, not empty, in the public Alarms directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), file).length() > 0);
    }

    @Test
    public void trackInfoShowsTheDialogWithTheTracksFields() {
        contextMenu(1, R.string.audio_context_menu_track_info);
        // The tags are read on a background thread; the info dialog replaces the progress dialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) == null; i++) {
            idle(20);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("_track_titles")[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(array("_track_descriptions")[1], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void playbackOfAnotherScreensPlaylistDoesNotRepaintThisOne() {
        // Builds a playlist under another screen's id, with one asset track.
        Playlist other = new Playlist.PlaylistExpander(PKG + "Other", "Other").expand(new String[]{"track_3.wav"},
                new String[]{"Other track"}, new String[]{""}, new String[]{"asset"}).build();
        service().setPlaylist(other);
        // Calls onStartCommand directly with the service's play action and start id 1, so playback
        // starts without touching this screen.
        service().onStartCommand(new Intent(service().getPlayAction(), null, app, AudioService.class), 0, 1);
        idle(2000);
        assertTrue(service().isPlaying());
        // Although the other playlist plays for 2 s, this screen still shows no_track, 0:00 and an
        // idle first row.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
        assertFalse(Arrays.asList(array("_track_titles")).contains(text(R.id.track_title)));
    }
}
