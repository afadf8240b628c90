/*
 * Runs the activity Custompage_1588255564_4a73104fd6 under Robolectric and checks the page it
 * shows: its title and asset URL, the refresh item and the dialog after a failed load, back
 * through the WebView history, links handed to other apps, the pages a NAVIGATION_PAGE extra may
 * request, and the Screens menu. Tests call the WebViewClient callbacks themselves, as the WebView
 * would during a load, then read the last loaded URL, toasts and started activities from the
 * shadows.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustompageTest {
    /**
     * The asset URL loaded when no page is requested.
     */
    private static final String PAGE = "file:///android_asset/Custompage_1588255564_4a73104fd6/index.html";

    private static Custompage_1588255564_4a73104fd6 start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the toolbar menu and
        // WebView exist; intent may be null.
        return Robolectric.buildActivity(Custompage_1588255564_4a73104fd6.class, intent).setup().get();
    }

    private static WebView webView(Custompage_1588255564_4a73104fd6 page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    /**
     * Searches every menu StartAppTest.menus finds in the decor view for the first item with that
     * title, failing the test when none has it.
     */
    private static MenuItem toolbarItem(Custompage_1588255564_4a73104fd6 page, CharSequence title) {
        for (Menu menu : StartAppTest.menus(page.getWindow().getDecorView())) {
            for (int i = 0; i < menu.size(); i++) {
                if (title.equals(menu.getItem(i).getTitle())) {
                    return menu.getItem(i);
                }
            }
        }
        throw new AssertionError("no toolbar item " + title);
    }

    @Test
    public void opensWithItsTitleAndShowsItsPage() throws Exception {
        Custompage_1588255564_4a73104fd6 page = start(null);

        assertEquals("About", page.getTitle());
        assertEquals(PAGE, shadowOf(webView(page)).getLastLoadedUrl());
        try (InputStream html = page.getAssets().open("Custompage_1588255564_4a73104fd6/index.html")) {
            assertTrue(new Scanner(html, "UTF-8").useDelimiter("\\A").next().contains("<h1>Audio Player</h1>"));
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndAfterAFailedLoadRetryAndRefreshLoadThePageAgain() {
        Custompage_1588255564_4a73104fd6 page = start(null);
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        MenuItem refresh = toolbarItem(page, "Refresh");

        // While a load runs, the refresh item shows its expanded progress view.
        client.onPageStarted(webView, PAGE, null);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        client.onPageFinished(webView, "about:blank");
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // After the failed load the WebView's last loaded URL is about:blank.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("about:blank");
        // Refresh from the menu reloads the page even while another URL is shown.
        assertTrue(page.onOptionsItemSelected(refresh));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backStepsBackThroughThePagesThenLeaves() {
        Custompage_1588255564_4a73104fd6 page = start(null);
        WebView webView = webView(page);
        String second = "file:///android_asset/Custompage_1588255564_4a73104fd6/index.html#more";
        shadowOf(webView).pushEntryToHistory(PAGE);
        // false means the WebView loads a link within the app's pages itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, second));
        shadowOf(webView).pushEntryToHistory(second);

        // With two history entries, back goes back one page and the activity stays open.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        // The second back, down and up, makes no further goBack call and finishes the activity.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksStartTheirAppsWebLinksGoToTheBrowserAndPagesOfTheAppLoadInPlace() {
        Custompage_1588255564_4a73104fd6 page = start(null);
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String[][] links = {
                {"tel:555-0100", Intent.ACTION_DIAL},
                {"mailto:someone@example.org", Intent.ACTION_VIEW},
                {"geo:52.37,4.89", Intent.ACTION_VIEW},
                {"market://details?id=org.example", Intent.ACTION_VIEW},
                {"http://example.org/news", Intent.ACTION_VIEW},
        };
        for (String[] link : links) {
            // Each link is taken from the WebView and started as an activity with the expected
            // action and the link unchanged as its data; tel: links dial.
            assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
            Intent started = shadowOf(page).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], started.getDataString());
        }
        // Nothing else was started, and the app's own page is left to the WebView without starting
        // anything.
        assertTrue(shadowOf(page).getNextStartedActivity() == null
                && !client.shouldOverrideUrlLoading(webView, PAGE)
                && shadowOf(page).getNextStartedActivity() == null);

        // No app takes the link: a message says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-0100"));
        assertEquals("No phone dialer is available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRequestedPageOfTheAssetFolderLoadsAndOneReachingOutsideItIsRefused() {
        String extra = "net.ixlerel.dev28822.app708857.NAVIGATION_PAGE";
        // A requested path is appended to the page folder, keeping its fragment.
        Custompage_1588255564_4a73104fd6 inside = start(new Intent().putExtra(extra, "/index.html#more"));
        assertEquals(PAGE + "#more", shadowOf(webView(inside)).getLastLoadedUrl());

        // A path climbing out with encoded and plain ".." falls back to the default page.
        Custompage_1588255564_4a73104fd6 outside = start(new Intent().putExtra(extra, "/%2e%2e/../shared_prefs/x.xml"));
        assertEquals(PAGE, shadowOf(webView(outside)).getLastLoadedUrl());
    }

    @Test
    public void navigationListsTheScreensByTitleAndOpensThePickedOne() {
        Custompage_1588255564_4a73104fd6 page = start(null);
        MenuItem screens = toolbarItem(page, "Screens");
        Menu list = screens.getSubMenu();
        String[] classes = page.getResources().getStringArray(R.array.activity_000_classes);
        // One Screens entry per class in activity_000_classes, the last titled About; picking the
        // first starts the first class.
        assertEquals(classes.length, list.size());
        assertEquals("About", list.getItem(classes.length - 1).getTitle());

        assertTrue(list.performIdentifierAction(list.getItem(0).getItemId(), 0));
        assertEquals(classes[0], shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
