/*
 * Builds a full-screen dialog entirely in code: a black root padded by system bar and cutout
 * insets, a width-capped column with a title bar, a close button, a tab strip and a scrolling list
 * of rows. Both show and tab clicks go through select, which recolors the tabs and empties the
 * list. Tab clicks then report the new index to onTab, and the caller fills the list by passing
 * rows to setRows for that tab. setRows drops rows for any tab other than the open one, so results
 * that arrive after the user has moved on are ignored.
 */
package org.zalbenix.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * A full-screen tabbed settings dialog. It renders section headings and rows natively;
 * the caller owns the section content, is told about tab changes and supplies the rows
 * through {@link #setRows}.
 */
final class SettingsScreen {
    /** Maximum content width when the window is wider (tablets, landscape). */
    private static final int MAX_WIDTH_DP = 720;

    /** One scrollable row: a title with optional value and action, or a section heading. */
    static final class Row {
        /**
         * setRows treats a row with a null action as a heading, so an item or warning row built
         * with a null action is drawn as a heading.
         */
        final String title;
        final String value;
        /**
         * Only changes the color of the value line, to the warning color instead of the muted one.
         */
        final boolean warning;
        final Runnable action;

        private Row(String title, String value, Runnable action, boolean warning) {
            this.title = title;
            this.value = value;
            this.action = action;
            this.warning = warning;
        }

        static Row heading(String title) {
            return new Row(title, null, null, false);
        }

        static Row item(String title, String value, Runnable action) {
            return new Row(title, value, action, false);
        }

        static Row warning(String title, String value, Runnable action) {
            return new Row(title, value, action, true);
        }
    }

    private final Activity activity;
    private final Dialog dialog;
    private final TextView[] tabs;
    private final LinearLayout list;
    private final ScrollView scroll;
    /**
     * Index of the open tab; it starts at -1, so the first show always goes through select.
     */
    private int tab = -1;

    SettingsScreen(Activity activity, String title, String[] tabTitles, IntConsumer onTab) {
        this.activity = activity;
        // The bars are hidden again each time the dialog window regains focus, not just once when
        // it is shown.
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen) {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                if (hasFocus) hideSystemBars();
            }
        };

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        // Bar and cutout insets become padding plus fixed margins; e.g. a 24 px status bar at
        // density 2 gives a top padding of 24 + 16 = 40 px. The bottom gets no extra margin
        // because the scroll view adds its own.
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsets.Type.displayCutout() | WindowInsets.Type.systemBars());
            view.setPadding(insets.left + dp(16), insets.top + dp(8),
                    insets.right + dp(16), insets.bottom);
            return windowInsets;
        });

        // On wide screens cap the content width and center it instead of stretching rows
        // across the whole display.
        LinearLayout body = new LinearLayout(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Example at density 2: maxWidth is 1440 px, so a 2000 px window measures the
                // column at exactly 1440 and the root's gravity centers it; a 1000 px window
                // measures it at exactly 1000.
                int maxWidth = dp(MAX_WIDTH_DP);
                int width = MeasureSpec.getSize(widthMeasureSpec);
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(width, maxWidth),
                        MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        body.setOrientation(LinearLayout.VERTICAL);
        root.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        titleView.setTypeface(Typeface.create(Typeface.SANS_SERIF, 600, false));
        titleView.setPadding(dp(12), 0, 0, 0);
        // Zero width with weight 1 gives the title all the space the close button leaves.
        header.addView(titleView, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView doneButton = new TextView(activity);
        doneButton.setText(R.string.close);
        doneButton.setTextColor(Color.WHITE);
        doneButton.setTextSize(16);
        doneButton.setPadding(dp(16), dp(10), dp(16), dp(10));
        doneButton.setFocusable(true);
        doneButton.setBackground(LauncherStyle.selectable(activity, 16));
        doneButton.setOnClickListener(view -> dialog.dismiss());
        header.addView(doneButton);
        body.addView(header);

        HorizontalScrollView tabBar = new HorizontalScrollView(activity);
        tabBar.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = new LinearLayout(activity);
        tabRow.setPadding(dp(4), dp(8), dp(4), dp(8));
        tabs = new TextView[tabTitles.length];
        for (int i = 0; i < tabTitles.length; i++) {
            int index = i;
            TextView tabView = new TextView(activity);
            tabView.setText(tabTitles[i]);
            tabView.setTextSize(15);
            tabView.setSingleLine(true);
            tabView.setPadding(dp(16), dp(8), dp(16), dp(8));
            tabView.setFocusable(true);
            // Clicking the open tab does nothing. Any other tab is selected first, which clears
            // the list, and only then is onTab told, so the caller's rows fill an empty list.
            tabView.setOnClickListener(view -> {
                if (index != tab) {
                    select(index);
                    onTab.accept(index);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            params.setMarginEnd(dp(8));
            tabRow.addView(tabView, params);
            tabs[i] = tabView;
        }
        tabBar.addView(tabRow);
        // With fewer than two tabs the strip is hidden, and show then skips moving focus onto a
        // tab.
        if (tabTitles.length < 2) tabBar.setVisibility(View.GONE);
        body.addView(tabBar);

        scroll = new ScrollView(activity);
        // Bottom padding with clipping off lets the last row scroll clear of the edge while rows
        // still draw into the padding area.
        scroll.setClipToPadding(false);
        scroll.setPadding(0, 0, 0, dp(16));
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 makes the list take whatever height the header and tab strip
        // leave.
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // With the decor no longer fitting system windows, the root's listener receives the raw
        // insets and pads for them itself.
        if (window != null) window.setDecorFitsSystemWindows(false);
    }

    private int dp(float value) {
        return LauncherStyle.dp(activity, value);
    }

    private void hideSystemBars() {
        Window window = dialog.getWindow();
        WindowInsetsController controller = window == null ? null : window.getInsetsController();
        if (controller != null) {
            // The bars stay hidden but can be brought back for a moment by a swipe.
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsets.Type.systemBars());
        }
    }

    /** Shows the dialog on a tab, selecting it. */
    void show(int tab) {
        // Showing the tab that is already open skips select, so its rows are kept. A different tab
        // starts empty until setRows is called for it.
        if (tab != this.tab) select(tab);
        if (!dialog.isShowing()) {
            dialog.show();
            // Focus moves to the selected tab only when the dialog opens and the strip is visible.
            if (tabs.length > 1) tabs[this.tab].requestFocus();
        }
    }

    boolean isShowing() {
        return dialog.isShowing();
    }

    int tab() {
        return tab;
    }

    void dismiss() {
        dialog.dismiss();
    }

    void setOnDismiss(Runnable onDismiss) {
        dialog.setOnDismissListener(d -> onDismiss.run());
    }

    private void select(int tab) {
        this.tab = tab;
        for (int i = 0; i < tabs.length; i++) {
            boolean active = i == tab;
            tabs[i].setTextColor(active ? Color.BLACK : Color.WHITE);
            tabs[i].setBackground(active ? LauncherStyle.selected(activity, 18)
                    : LauncherStyle.selectable(activity, 18));
        }
        // Clearing the list and scrolling to the top means a newly selected tab shows nothing
        // until its rows arrive.
        list.removeAllViews();
        scroll.scrollTo(0, 0);
    }

    /**
     * Rebuilds the rows of the given tab if it is the open one, keeping the focused row
     * by title and the scroll position.
     */
    void setRows(int tab, List<Row> rows) {
        if (tab != this.tab) return;
        // findFocus may return a view nested inside a row, so the loop climbs parents until it
        // reaches a direct child of list. If focus is outside the list, it ends at null.
        View focusedChild = list.findFocus();
        while (focusedChild != null && focusedChild.getParent() != list) {
            ViewParent parent = focusedChild.getParent();
            focusedChild = parent instanceof View ? (View) parent : null;
        }
        String focusedTitle = null;
        // Only item rows carry their title as a tag and headings carry none, so only an item can
        // be the row whose focus is restored.
        if (focusedChild != null && focusedChild.getTag() instanceof String) {
            focusedTitle = (String) focusedChild.getTag();
        }
        // The offset is read before the rebuild and reapplied after it, so refreshing the values
        // does not jump back to the top.
        int scrollY = scroll.getScrollY();

        list.removeAllViews();
        View restore = null;
        for (Row row : rows) {
            View child = row.action == null ? heading(row) : item(row);
            list.addView(child);
            // Matching is by title, so when two items share a title the later one gets focus.
            if (row.action != null && row.title.equals(focusedTitle)) restore = child;
        }
        scroll.scrollTo(0, scrollY);
        if (restore != null) restore.requestFocus();
    }

    private View heading(Row row) {
        TextView view = new TextView(activity);
        view.setText(row.title);
        view.setTextColor(LauncherStyle.GOLD);
        view.setTextSize(13);
        view.setAllCaps(true);
        view.setLetterSpacing(0.08f);
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, 600, false));
        view.setPadding(dp(16), dp(20), dp(16), dp(6));
        return view;
    }

    private View item(Row row) {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        view.setMinimumHeight(dp(56));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setFocusable(true);
        view.setBackground(LauncherStyle.selectable(activity, 12));
        view.setTag(row.title);
        // The click only runs the action; the list changes only when the caller passes new rows to
        // setRows.
        view.setOnClickListener(clicked -> row.action.run());
        TextView title = new TextView(activity);
        title.setText(row.title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(16);
        view.addView(title);
        // A null or empty value adds no second line, and a long value is cut to four lines ending
        // in an ellipsis.
        if (row.value != null && !row.value.isEmpty()) {
            TextView value = new TextView(activity);
            value.setText(row.value);
            value.setTextColor(row.warning ? LauncherStyle.WARNING : LauncherStyle.MUTED);
            value.setTextSize(14);
            value.setMaxLines(4);
            value.setEllipsize(TextUtils.TruncateAt.END);
            view.addView(value);
        }
        // Accessibility reads the title and value as one phrase, e.g. "Sound, On"; with a null
        // value it reads only the title.
        view.setContentDescription(row.value == null ? row.title : row.title + ", " + row.value);
        return view;
    }
}
