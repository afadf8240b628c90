/*
 * Runs three checks over fixed lists of player activities, each loaded by class name through
 * Robolectric. The checks are the blinking time of a paused track, the track-info dialog of an
 * asset with tags, and the track info of an asset that cannot be opened. Each loop pass builds a
 * new ServiceHost and activity, settles the host after every action, and closes both before the
 * next screen. The shadow MediaPlayer reports every track as 10 s long.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Faults seen in six of the player screens, each checked on all six: the blinking time of a paused
 * track (one screen blinked while playing), and the tags of an asset track in its track info (three
 * screens showed them as stream status). Also the track info of an asset that can't be opened, on
 * each of the 39 rebuilt screens (which never showed its plain dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensBTest {
    /**
     * Simple class names in this package; start loads each one with Class.forName, so a name with
     * no matching activity throws ClassNotFoundException.
     */
    private static final String[] SCREENS = {
            "Audioplayer_1588166779_71a0edff84", "Audioplayer_1588166884_1196e3c692",
            "Audioplayer_1588168339_e671daf656", "Audioplayer_1588172662_8b81c169b4",
            "Audioplayer_1588176602_46055306a5", "Audioplayer_1588187378_e0c40cad9a"};

    /** The ids of the 39 player screens rebuilt from the template 1588157631_74214cd0fc. */
    private static final String[] REBUILT = {
            "1588157761_f45b1eb941", "1588157811_75d97f8fac", "1588157846_22e392ef6c", "1588165131_1fe4547d5c",
            "1588165372_93f6d8cb75", "1588166368_62ec24767b", "1588166402_7a70fb5e75", "1588166546_f309149b71",
            "1588166713_319602e479", "1588168222_2a6622f454", "1588169990_8174f5d472", "1588172277_f85b380843",
            "1588172366_bae8d757a7", "1588172435_3e1d13e9a7", "1588172483_db58ac4b28", "1588172533_1138455798",
            "1588172588_1e0227f043", "1588176542_e3ce980581", "1588187244_fa2dd0e7e8", "1588187415_7234146799",
            "1588187454_0cc6a76176", "1588187558_a0c839844a", "1588187600_e6bd08558e", "1588187647_3d41acc60c",
            "1588187690_462989953e", "1588187731_665fda708f", "1588188335_3a28178456", "1588188427_17044cbf8b",
            "1588188515_196bedda5d", "1588188587_6790fedbde", "1588188631_caa44c250d", "1588188900_04cf151da9",
            "1588189033_bdf11645af", "1588189082_0ec332ebbb", "1588189168_a8145a3cd9", "1588189263_430a03274d",
            "1588189303_b5714fa9c7", "1588189371_63f2282263", "1588189729_481adb30f7"};

    @Before
    public void setUp() {
        // Each data source the shadow MediaPlayer opens reports a 10000 ms duration and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    /**
     * Set by start and used by close, so close must follow a start on the same screen.
     */
    private ActivityController<? extends Activity> controller;

    private Activity start(ServiceHost host, String screen) throws Exception {
        // setup drives the activity through create, start and resume, as a normal launch would.
        controller = Robolectric.buildActivity(
                Class.forName("net.ixlerel.dev28822.app708857." + screen).asSubclass(Activity.class)).setup();
        // The host is settled before the activity is returned, so checks see its state after the
        // launch.
        host.settle();
        return controller.get();
    }

    /**
     * Closes the screen and its services, whose receivers and process-wide cache map would otherwise
     * reach the next tests.
     */
    private void close(ServiceHost host) {
        // Runs the lifecycle down in order, pause, stop and then destroy.
        controller.pause().stop().destroy();
        host.close();
    }

    /** Long-presses the second row and picks Track info, the first entry of its context menu. */
    private static void openTrackInfoOfTheSecondTrack(ServiceHost host, Activity activity) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out; setup's layout pass must
        // have placed row 1.
        list.getLayoutManager().findViewByPosition(1).performLongClick();
        // The long press shows the context menu as a platform AlertDialog, which is the latest
        // dialog.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu.getListView()).performItemClick(0);
        host.settle();
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        for (String screen : SCREENS) {
            // A new host for each screen keeps one screen's services and state out of the next
            // one's checks.
            ServiceHost host = new ServiceHost();
            Activity activity = start(host, screen);
            View time = activity.findViewById(R.id.time_current);
            activity.findViewById(R.id.play).performClick();
            host.settle();
            // The visibility is read right after play and again 500 ms later; both reads must be
            // VISIBLE.
            int before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(screen, View.VISIBLE, before);
            assertEquals(screen, View.VISIBLE, time.getVisibility());

            activity.findViewById(R.id.pause).performClick();
            host.settle();
            before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Half a second after the pause, the visibility must differ from its value right after
            // the pause, so the blink must have toggled it an odd number of times in that span.
            assertNotEquals(screen, before, time.getVisibility());
            close(host);
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every opened asset reads as one data source, tagged as a device would read the file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The three tags are keyed to the single "asset" data source that every opened asset maps
        // to.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String screen : SCREENS) {
            ServiceHost host = new ServiceHost();
            Activity activity = start(host, screen);
            openTrackInfoOfTheSecondTrack(host, activity);
            // The context menu is a platform dialog, while the info dialog is an AppCompat one.
            // The loop polls up to 10 times, sleeping 50 ms of real time each, about 0.5 s in all,
            // because the tags are read on a background thread.
            for (int i = 0; i < 10 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
                Thread.sleep(50);
                host.settle();
            }
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(screen, info.isShowing());
            assertEquals(screen, "Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals(screen, "Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals(screen, "1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
            // Tags read from an asset must not be shown as stream status, so that view stays
            // hidden.
            assertEquals(screen, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
            close(host);
        }
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheTracksOwnFields() throws Exception {
        for (String id : REBUILT) {
            String screen = "Audioplayer_" + id;
            ServiceHost host = new ServiceHost();
            Activity activity = start(host, screen);
            // Row 1 of the list is item 1 of the service's playlist; its uri is replaced so that
            // opening it fails.
            AudioItem item = host.get(AudioService.class).getPlaylist().getItem(1);
            item.uri = "missing.wav";
            openTrackInfoOfTheSecondTrack(host, activity);
            Dialog info = ShadowDialog.getLatestDialog();
            // There is no polling here: right after the settle, the shown dialog must already be
            // the AppCompat info dialog.
            assertTrue(screen, info instanceof android.support.v7.app.AlertDialog && info.isShowing());
            // When the tags cannot be read, the dialog falls back to the item's own title and
            // description.
            assertEquals(screen, item.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals(screen, item.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
            for (int tag : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
                // Each of the four tag views is hidden, not left empty.
                assertEquals(screen, View.GONE, info.findViewById(tag).getVisibility());
            }
            // Failing to open the asset must not raise a toast.
            assertEquals(screen, 0, ShadowToast.shownToastCount());
            info.dismiss();

            // Dialog 3 with no pending item, as after a lost lookup, closes and says so.
            activity.showDialog(3);
            host.settle();
            // The toast text is the unable_to_get_track_info string.
            assertEquals(screen, activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Resetting the toast count lets the zero-toast check on the next screen start from
            // zero.
            ShadowToast.reset();
            close(host);
        }
    }
}
