/*
 * Checks three small player helpers on their own: the time-label formatter, the blink controller,
 * and the theme lookups that pick toolbar control colours. The blink controller reruns its
 * callback on the main looper at a fixed interval. Time moves only when ShadowLooper advances the
 * clock, so each tick count follows from how far it was moved.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest {
    @Test
    public void timeLabelsAreMinutesAndSecondsWithHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 5999 ms gives 0:05, so part seconds are dropped, not rounded up.
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("10:00", TimeFormatter.format(600000));
        // 3599999 ms is one millisecond under an hour, so there is still no hour field.
        assertEquals("59:59", TimeFormatter.format(3599999));
        // 3725000 ms is 1 h, 2 min and 5 s; once there is an hour field, the minutes take two
        // digits.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkTicksFromStartEveryIntervalUntilStop() {
        final int[] ticks = {0};
        BlinkController blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        ShadowLooper.idleMainLooper();
        // start runs the callback once at once, so idling without moving the clock gives one tick.
        assertEquals(1, ticks[0]);
        ShadowLooper.idleMainLooper(BlinkController.BLINK_INTERVAL_MS * 2, TimeUnit.MILLISECONDS);
        // Two intervals add two ticks: 1 + 2 = 3.
        assertEquals(3, ticks[0]);

        // A second start (a pause broadcast on top of a pause) restarts the rate instead of doubling it.
        blinker.start();
        ShadowLooper.idleMainLooper(BlinkController.BLINK_INTERVAL_MS, TimeUnit.MILLISECONDS);
        // The restart ticks at once (4) and once more after one interval (5); a second schedule
        // left running would add a sixth tick.
        assertEquals(5, ticks[0]);

        blinker.stop();
        ShadowLooper.idleMainLooper(BlinkController.BLINK_INTERVAL_MS * 4, TimeUnit.MILLISECONDS);
        // After stop, four intervals pass and the count stays at 5.
        assertEquals(5, ticks[0]);
    }

    @Test
    public void toolbarThemeGivesControlsAnActiveAndADistinctInactiveColour() {
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The toolbar theme is read from an attribute of the app theme and then applied to a
        // wrapped context.
        int toolbarTheme = ThemeUtils.resolveResourceId(app, R.attr.toolbar_theme);
        Context toolbar = ThemeUtils.getThemedContext(app, toolbarTheme);
        int active = ThemeUtils.getTextColor(toolbar);
        assertEquals(Color.WHITE, active);
        // The inactive colour is derived from the active one and must differ from it.
        assertNotEquals(active, ThemeUtils.getInactiveColor(toolbar, active));
        assertEquals(0xFF3F51B5, ThemeUtils.resolveColor(app, R.attr.colorPrimary));

        // Without a toolbar theme the players keep their own colours.
        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat);
        // resolveResourceId gives 0 when the theme does not define the attribute.
        assertEquals(0, ThemeUtils.resolveResourceId(plain, R.attr.toolbar_theme));
    }
}
