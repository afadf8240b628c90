/*
 * Tests three UI pieces: ColumnGridLayoutManager's span count taken from the theme's column width,
 * SelectiveDividerItemDecoration's item offsets, and Glide's setup from the manifest. laidOut
 * gives each RecyclerView a fixed 1080×1920 px size, so the layout manager sees a real width and
 * the adapter's rows are attached as children. The view is never attached to a window, so the test
 * calls onAttachedToWindow itself.
 */
package net.ixlerel.dev28822.app708857;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {
    /**
     * EXACTLY specs fix the size whatever the content; with a null adapter the view has no
     * children.
     */
    private static RecyclerView laidOut(Context context, RecyclerView.LayoutManager manager, RecyclerView.Adapter<?> adapter) {
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(manager);
        if (adapter != null) view.setAdapter(adapter);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    @Test
    public void columnGridPicksTheSpanCountNearestTheThemedColumnWidth() {
        // AppTheme's gridColumnWidth is 360dp (mdpi: 360px), the width of one column.
        Context themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // 2 is the starting span count, kept when the theme has no column width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(themed, 2);
        RecyclerView view = laidOut(themed, manager, null);
        manager.onAttachedToWindow(view);
        // 1080 px wide over 360 px per column gives 3 spans.
        assertEquals(3, manager.getSpanCount());
        // Attached again, the count is computed from the one already applied and stays.
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());

        Context plain = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.support.v7.appcompat.R.style.Theme_AppCompat);
        ColumnGridLayoutManager unthemed = new ColumnGridLayoutManager(plain, 2);
        unthemed.onAttachedToWindow(laidOut(plain, unthemed, null));
        // Theme_AppCompat has no gridColumnWidth, so the constructor's 2 stays.
        assertEquals(2, unthemed.getSpanCount());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean selectable;

        Holder(View view, boolean selectable) {
            super(view);
            this.selectable = selectable;
        }

        @Override public boolean isSelectable() { return selectable; }
    }

    @Test
    public void dividerSpaceOnlyAboveSelectableRows() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        RecyclerView.Adapter<Holder> adapter = new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                return new Holder(new TextView(parent.getContext()), type == 1);
            }
            @Override public void onBindViewHolder(Holder holder, int position) { }
            // Position 2 is the only one of type 1, so the only selectable row.
            @Override public int getItemViewType(int position) { return position == 2 ? 1 : 0; }
            // Four short TextView rows all fit in 1920 px, so child index i is adapter position i.
            @Override public int getItemCount() { return 4; }
        };
        RecyclerView list = laidOut(context, new LinearLayoutManager(context), adapter);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        // The expected offsets come from the same theme: the material_padding dimension and the
        // intrinsic height of the listDivider drawable.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int dividerHeight = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();

        // One Rect is reused and compared whole, so each call must set all four sides.
        Rect rect = new Rect();
        // Row 0 is not checked; row 1 gets padding on top only.
        decoration.getItemOffsets(rect, list.getChildAt(1), list, null);
        assertEquals("first row after the header: edge spacing only", new Rect(0, padding, 0, 0), rect);
        decoration.getItemOffsets(rect, list.getChildAt(2), list, null);
        assertEquals("selectable row: padding and divider", new Rect(0, padding + dividerHeight, 0, 0), rect);
        decoration.getItemOffsets(rect, list.getChildAt(3), list, null);
        // Row 3 of 4 gets padding below and nothing above.
        assertEquals("last row: edge spacing below", new Rect(0, 0, 0, padding), rect);
    }

    @Test
    public void glideReadsTheConfigurationFromTheManifest() throws Exception {
        // Glide.get builds the singleton, reading its modules from the manifest.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so reflection with setAccessible reads it.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
        // ManifestParser returns the GlideModules declared in the manifest; the first must be
        // GlideConfiguration.
        assertTrue(new com.bumptech.glide.module.ManifestParser(RuntimeEnvironment.getApplication()).parse().get(0) instanceof GlideConfiguration);
    }
}
