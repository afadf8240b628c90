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
import org.robolectric.shadows.util.DataSource;

/**
 * Faults seen in the six player screens of issue 8 (notes activities-B §7), each checked on all six:
 * the blinking time of a paused track (one screen blinked while playing), and the tags of an asset
 * track in its track info (three screens showed them as stream status).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensBTest {
    private static final String[] SCREENS = {
            "Audioplayer_1588166779_71a0edff84", "Audioplayer_1588166884_1196e3c692",
            "Audioplayer_1588168339_e671daf656", "Audioplayer_1588172662_8b81c169b4",
            "Audioplayer_1588176602_46055306a5", "Audioplayer_1588187378_e0c40cad9a"};

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    private ActivityController<? extends Activity> controller;

    private Activity start(ServiceHost host, String screen) throws Exception {
        controller = Robolectric.buildActivity(
                Class.forName("net.ixlerel.dev28822.app708857." + screen).asSubclass(Activity.class)).setup();
        host.settle();
        return controller.get();
    }

    /**
     * Closes the screen and its services, whose receivers and process-wide cache map would otherwise
     * reach the next tests.
     */
    private void close(ServiceHost host) {
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        for (String screen : SCREENS) {
            ServiceHost host = new ServiceHost();
            Activity activity = start(host, screen);
            View time = activity.findViewById(R.id.time_current);
            activity.findViewById(R.id.play).performClick();
            host.settle();
            int before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(screen, View.VISIBLE, before);
            assertEquals(screen, View.VISIBLE, time.getVisibility());

            activity.findViewById(R.id.pause).performClick();
            host.settle();
            before = time.getVisibility();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNotEquals(screen, before, time.getVisibility());
            close(host);
        }
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Every opened asset reads as one data source, tagged as a device would read the file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (String screen : SCREENS) {
            ServiceHost host = new ServiceHost();
            Activity activity = start(host, screen);
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler);
            list.getLayoutManager().findViewByPosition(1).performLongClick();
            android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(menu.getListView()).performItemClick(0); // Track info
            host.settle();
            for (int i = 0; i < 10 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
                Thread.sleep(50);
                host.settle();
            }
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(screen, info.isShowing());
            assertEquals(screen, "Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals(screen, "Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
            assertEquals(screen, "1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
            assertEquals(screen, View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
            close(host);
        }
    }
}
