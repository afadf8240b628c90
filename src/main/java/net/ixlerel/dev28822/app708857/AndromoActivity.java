package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Base of every screen: sets the screen's layout and toolbar, and offers the app's navigation, the
 * list of screens from getParentClassNamesArray(), in the toolbar menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * When false, onCreate hides the toolbar and onPostCreate hands the screen no colours.
     */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen shows Up in the toolbar, which closes it. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours the window itself; otherwise the theme's colours stay. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the app's navigation is offered on this screen. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens the navigation lists, in order. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar toolbar = getSupportActionBar();
        // With no action bar in the theme this is null, and neither Up nor hiding applies.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has its views now: hand it the toolbar's colours (-1: none).
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null && isToolbarEnabled()) {
            onToolbarSwatchReady(resolveColor(this, R.attr.colorPrimary),
                    resolveColor(toolbar.getThemedContext(), android.R.attr.textColorPrimary));
        }
    }

    private static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // A theme that does not define the attribute yields -1, the "none" value
        // onToolbarSwatchReady expects.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A reference to a colour resource is looked up; otherwise data already holds the literal
        // ARGB colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The toolbar's background and text colours, -1 for none; screens colour their controls with them. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Hook for ads loaded after the screen is up; the ads are a stand-in that shows nothing (AdManager). */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Screens with tabs call the three-argument form themselves with hasTabs true, which skips
        // the navigation.
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Adds the navigation, a submenu with every screen under its title, unless the screen navigates by tabs. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasTabs) {
        if (!hasTabs && isParentReachable()) {
            String[] classNames = getParentClassNamesArray();
            // Items go into the group R.id.navigation, which onOptionsItemSelected uses to
            // recognise them.
            SubMenu screens = menu.addSubMenu(Menu.NONE, R.id.navigation, Menu.CATEGORY_SECONDARY, R.string.navigation);
            for (int i = 0; i < classNames.length; i++) {
                // Drops the package: "a.b.HomeActivity" gives "HomeActivity"; a name with no dot
                // stays whole, since lastIndexOf gives -1.
                String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
                // For example HomeActivity_activity_title; 0 when there is no such string, and
                // then the simple name is the title.
                int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
                // Item id and order are the index into classNames, so the array must be the same
                // when an item is picked.
                screens.add(R.id.navigation, i, i, titleId != 0 ? getString(titleId) : simpleName);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.navigation) {
            // The item id is the index into the array the menu was built from.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[item.getItemId()]));
            return true;
        }
        // Up closes only detail screens; on other screens it goes to the default handling.
        if (item.getItemId() == android.R.id.home && isDetailActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decides whether a screen offers the app's navigation. */
    public static class ActivityHelper {
        /** In the "material" style the toolbar carries the navigation, when the screen lists any screens. */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && activity.getParentClassNamesArray().length > 0;
        }
    }
}
