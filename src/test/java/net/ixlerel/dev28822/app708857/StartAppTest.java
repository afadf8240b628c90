/*
 * Starts one screen of the app under Robolectric, prints what it shows and saves a PNG of it. The
 * screen comes from the screen system property, or, when that is absent or empty, from the first
 * activity the package manager resolves for a MAIN/LAUNCHER intent limited to this package. A
 * ServiceHost is made before the activity so the screen's binds find their services. print walks
 * the decor view, texts collects the texts of one list row, and menus and titles list the toolbar
 * items. After the screenshot the activity is taken down before the host is closed.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app as Android would, the manifest's LAUNCHER activity, or
 * the screen named by -Dscreen=ClassName; prints what the screen shows and writes its screenshot to
 * target/screen-ClassName.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {
    private static final String ASSET_PAGES = "file:///android_asset/";

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Set on the command line as -Dscreen; a null or empty value falls back to the launcher
        // activity.
        String screen = System.getProperty("screen");
        Intent intent;
        if (screen == null || screen.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            // The first match is used if several activities are launchers; with none declared,
            // get(0) throws IndexOutOfBoundsException.
            screen = launchers.get(0).activityInfo.name;
        } else {
            // A name without a dot is a simple class name and gets the application's package name
            // in front: with package name p, "Foo" becomes "p.Foo".
            if (screen.indexOf('.') < 0) {
                screen = packageName + "." + screen;
            }
            // A named screen is started with a bare intent, without the MAIN action or LAUNCHER
            // category.
            intent = new Intent();
        }
        Class<? extends Activity> screenClass;
        try {
            // Only a missing class becomes the message listing the screens; a class that exists
            // but is no Activity fails with asSubclass's ClassCastException.
            screenClass = Class.forName(screen).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(screen + " is no screen of the app. Screens: "
                    + String.join(", ", RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)));
        }
        // The intent is made explicit so the activity's getIntent returns it with this component.
        intent.setClassName(packageName, screen);

        // The host must exist before setup, because its constructor registers the binders that any
        // bind made while the activity is created and started will receive.
        ServiceHost host = new ServiceHost(); // the player screens bind the playback service and the audio cache
        // setup drives the activity through create, start, post-create, resume and visible, so the
        // decor view is attached and laid out.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, intent).setup();
        Activity activity = controller.get();
        View decor = activity.getWindow().getDecorView();

        System.out.println("Screen: " + screenClass.getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        print(decor);
        for (Menu menu : menus(decor)) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // A submenu's item titles follow " > ", joined with ", ": an item "Sort" whose
                // submenu holds "Name" and "Date" prints "Menu: Sort > Name, Date".
                System.out.println("Menu: " + item.getTitle() + (item.hasSubMenu() ? " > " + titles(item.getSubMenu()) : ""));
            }
        }

        // The qualifiers give a 360×640 dp xhdpi screen, 720×1280 px; createBitmap throws if
        // either size is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws.
        File png = new File("target", "screen-" + screenClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // A screen that finishes itself while starting fails the test.
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy(); // its receivers would otherwise reach the next tests
        // Closing the host only after the activity is destroyed keeps the services alive as long
        // as the screen might use them.
        host.close();
    }

    /** Prints the visible texts: controls by kind, list rows one a line, the page a WebView shows. */
    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            // If the WebView has loaded nothing this is null and "Page: null" is printed.
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("Page: " + url);
            // Robolectric's WebView has no browser engine and draws nothing: print the text of an app page instead.
            if (url != null && url.startsWith(ASSET_PAGES)) {
                // The asset path is the URL after the prefix, cut at the first '#' or '?'.
                try (Scanner html = new Scanner(view.getContext().getAssets().open(url.substring(ASSET_PAGES.length()).split("[#?]")[0]), "UTF-8")) {
                    // The "\A" delimiter reads the whole file as one token; then the head block
                    // and every tag become spaces and whitespace runs collapse, so
                    // "<head><title>T</title></head><p>Hi  there</p>" prints "Hi there". Entities
                    // are left as written.
                    System.out.println("Page text: " + html.useDelimiter("\\A").next()
                            .replaceAll("(?s)<head>.*</head>|<[^>]+>", " ").replaceAll("\\s+", " ").trim());
                } catch (IOException e) {
                    // A missing asset is reported in the output instead of failing the run.
                    System.out.println("Page text: (not found: " + e.getMessage() + ")");
                }
            }
        } else if (view instanceof RecyclerView) {
            // Only attached children are printed, that is the rows laid out on screen, not every
            // item of the adapter.
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                texts(list.getChildAt(i), texts);
                // Each row's visible texts share one line, separated by " | ".
                System.out.println("Row: " + String.join(" | ", texts));
            }
        } else if (view instanceof TextView) {
            // This branch comes after RecyclerView, itself a ViewGroup, so list rows are not
            // printed as separate controls; buttons and other TextView subclasses print under
            // their own simple class name.
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Collects the non-empty texts of visible TextViews depth-first into texts, in child order; a
     * TextView's own text ends the descent.
     */
    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The toolbar's menus, with the items in the overflow. */
    static List<Menu> menus(View view) {
        // An ActionMenuView's menu is taken whole; every other ViewGroup is searched, so all
        // toolbars in the tree contribute, in tree order.
        List<Menu> menus = new ArrayList<>();
        if (view instanceof ActionMenuView) {
            menus.add(((ActionMenuView) view).getMenu());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                menus.addAll(menus(((ViewGroup) view).getChildAt(i)));
            }
        }
        return menus;
    }

    private static String titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing.
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return String.join(", ", titles);
    }
}
