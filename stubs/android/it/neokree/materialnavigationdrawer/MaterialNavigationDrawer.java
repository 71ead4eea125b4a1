// Stand-in for the material navigation drawer library's MaterialNavigationDrawer: AppCompat activity with Toolbar, DrawerLayout and section rows built in code.
package it.neokree.materialnavigationdrawer;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialSectionListener;

/** Fragment is the fragment type; at run time fragments are android.support.v4.app.Fragment. */
@SuppressWarnings("unchecked")
public abstract class MaterialNavigationDrawer<Fragment> extends ActionBarActivity {
    /** Fixed, so fragments restored after re-creation find their container. */
    private static final int CONTAINER_ID = 0x00ff0d01;

    private Toolbar toolbar;
    private DrawerLayout drawer;
    private View panel;
    private ActionBarDrawerToggle toggle;
    private ImageView headerImage, accountPhoto;
    private TextView userName, userEmail;
    private LinearLayout topRows, bottomRows;
    private final List<MaterialSection> sections = new ArrayList<MaterialSection>();
    private final List<View> rows = new ArrayList<View>();
    /** Titles of the child fragments on the back stack, innermost last. */
    private final List<String> childTitles = new ArrayList<String>();
    /**
     * One account filled by the setters below; the library's drawer can hold several accounts and
     * switch between them.
     */
    private final MaterialAccount account = new MaterialAccount();
    private MaterialAccountListener accountListener;
    private String sectionTitle;
    private int upIndicatorRes;
    private boolean toolbarIsBar;

    public abstract void init(Bundle savedInstanceState);

    /**
     * The screen is built in code from platform and support widgets, not from the library's own
     * layouts and drawer theme attributes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int primary = themeColor("colorPrimary", 0xFF3F51B5);
        int overlay = getResources().getIdentifier("ThemeOverlay.AppCompat.Dark.ActionBar", "style", getPackageName());
        toolbar = new Toolbar(overlay != 0 ? new ContextThemeWrapper(this, overlay) : this);
        toolbar.setBackgroundColor(primary);
        toolbar.setMinimumHeight(dp(56));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);

        drawer = new DrawerLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        drawer.addView(container, new DrawerLayout.LayoutParams(-1, -1));
        panel = buildPanel(primary);
        drawer.addView(panel, new DrawerLayout.LayoutParams(dp(280), -1, Gravity.START));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(drawer, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(root);
        try {
            setSupportActionBar(toolbar);
            toolbarIsBar = true;
        } catch (IllegalStateException e) {
            // The theme has its own action bar; the toolbar still works on its own.
        }
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, 0, 0);
        drawer.addDrawerListener(toggle);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                upPressed();
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                syncChildState();
            }
        });

        init(savedInstanceState);

        MaterialSection first = null;
        for (MaterialSection s : sections) {
            if (s.getTargetFragment() != null) {
                first = s;
                break;
            }
        }
        if (first != null) setFragment((Fragment) first.getTargetFragment(), first.getTitle());
    }

    private View buildPanel(int primary) {
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(primary);
        headerImage = new ImageView(this);
        headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        header.addView(headerImage, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout who = new LinearLayout(this);
        who.setOrientation(LinearLayout.VERTICAL);
        who.setPadding(dp(16), dp(16), dp(16), dp(8));
        accountPhoto = new ImageView(this);
        who.addView(accountPhoto, new LinearLayout.LayoutParams(dp(64), dp(64)));
        userName = new TextView(this);
        userName.setTypeface(Typeface.DEFAULT_BOLD);
        userName.setPadding(0, dp(8), 0, 0);
        who.addView(userName);
        userEmail = new TextView(this);
        who.addView(userEmail);
        header.addView(who, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        View.OnClickListener openAccount = new View.OnClickListener() {
            public void onClick(View v) {
                closeDrawer();
                if (accountListener != null) accountListener.onAccountOpening(account);
            }
        };
        header.setOnClickListener(openAccount);
        userName.setOnClickListener(openAccount);
        userEmail.setOnClickListener(openAccount);
        list.addView(header, new LinearLayout.LayoutParams(-1, dp(170)));

        topRows = new LinearLayout(this);
        topRows.setOrientation(LinearLayout.VERTICAL);
        topRows.setPadding(0, dp(8), 0, dp(8));
        list.addView(topRows);
        View divider = new View(this);
        divider.setBackgroundColor(0x1F000000);
        list.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        bottomRows = new LinearLayout(this);
        bottomRows.setOrientation(LinearLayout.VERTICAL);
        list.addView(bottomRows);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.setClickable(true); // taps on empty drawer space must not reach the content
        scroll.addView(list);
        return scroll;
    }

    /**
     * Rows show only an icon and a title, without the notification counts the library's sections
     * can show.
     */
    private void addRow(LinearLayout box, final MaterialSection section) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(16), 0, dp(16), 0);
        ImageView icon = new ImageView(this);
        if (section.getIcon() != 0) icon.setImageResource(section.getIcon());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(24), dp(24));
        lp.rightMargin = dp(32);
        row.addView(icon, lp);
        TextView title = new TextView(this);
        title.setText(section.getTitle());
        title.setTextColor(0xDE000000);
        row.addView(title);
        View.OnClickListener click = new View.OnClickListener() {
            public void onClick(View v) {
                onSectionClick(section);
            }
        };
        row.setOnClickListener(click);
        title.setOnClickListener(click);
        box.addView(row, new LinearLayout.LayoutParams(-1, -2));
        sections.add(section);
        rows.add(row);
    }

    private void onSectionClick(MaterialSection section) {
        if (section.getTargetFragment() != null) {
            setFragment((Fragment) section.getTargetFragment(), section.getTitle());
        } else {
            closeDrawer();
            MaterialSectionListener l = section.getTargetListener();
            if (l != null) l.onClick(section);
        }
    }

    // ---- drawer content set by subclasses ----

    public void setHomeAsUpIndicator(int drawableRes) {
        upIndicatorRes = drawableRes;
        if (toggle != null && !childTitles.isEmpty()) toggle.setHomeAsUpIndicator(drawableRes);
    }

    public void setDrawerHeaderImage(int drawableRes) {
        headerImage.setImageResource(drawableRes);
    }

    public void setFirstAccountPhoto(Drawable photo) {
        account.setPhoto(photo);
        accountPhoto.setImageDrawable(photo);
    }

    public void setUsername(String name) {
        account.setTitle(name);
        userName.setText(name);
    }

    public void setUsernameTextColor(int color) {
        userName.setTextColor(color);
    }

    public void setUserEmail(String email) {
        account.setSubTitle(email);
        userEmail.setText(email);
    }

    public void setUserEmailTextColor(int color) {
        userEmail.setTextColor(color);
    }

    /** The drawer is never opened by itself here, so there is nothing to disable. */
    public void disableLearningPattern() {
    }

    public void setAccountListener(MaterialAccountListener listener) {
        accountListener = listener;
    }

    public MaterialSection newSection(String title, int iconRes, Fragment fragment) {
        return new MaterialSection(title, iconRes, fragment, null);
    }

    public MaterialSection newSection(String title, int iconRes, MaterialSectionListener listener) {
        return new MaterialSection(title, iconRes, null, listener);
    }

    public void addSection(MaterialSection section) {
        addRow(topRows, section);
    }

    public void addBottomSection(MaterialSection section) {
        addRow(bottomRows, section);
    }

    // ---- navigation ----

    public Toolbar getToolbar() {
        return toolbar;
    }

    /** Shows a section-level fragment: drops any child fragments and shows the drawer toggle. */
    public void setFragment(Fragment fragment, String title) {
        FragmentManager fm = getSupportFragmentManager();
        childTitles.clear();
        // Pops child fragments together with the replace below, so the section under them is not resumed.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(CONTAINER_ID, (android.support.v4.app.Fragment) fragment)
                .setAllowOptimization(true).commitAllowingStateLoss();
        sectionTitle = title;
        showTitle(title);
        showUp(false);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setBackgroundColor(sections.get(i).getTargetFragment() == fragment ? 0x1F000000 : 0);
        }
        closeDrawer();
    }

    /** Shows a fragment above the current one (on the back stack) with an up arrow. */
    public void setFragmentChild(Fragment fragment, String title) {
        getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER_ID, (android.support.v4.app.Fragment) fragment)
                .addToBackStack(null).setAllowOptimization(true).commitAllowingStateLoss();
        childTitles.add(title);
        showTitle(title);
        showUp(true);
        closeDrawer();
    }

    /** Called when the up arrow is pressed, before going back. */
    public void onHomeAsUpSelected() {
    }

    public void openDrawer() {
        drawer.openDrawer(panel);
    }

    public void closeDrawer() {
        drawer.closeDrawer(panel);
    }

    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(panel);
    }

    private void upPressed() {
        onHomeAsUpSelected();
        goBack();
    }

    private void goBack() {
        try {
            getSupportFragmentManager().popBackStackImmediate();
        } catch (IllegalStateException e) {
            return;
        }
        syncChildState();
    }

    /** Drops titles of child fragments no longer on the back stack and restores the bar. */
    private void syncChildState() {
        int n = getSupportFragmentManager().getBackStackEntryCount();
        if (childTitles.size() <= n) return;
        while (childTitles.size() > n) childTitles.remove(childTitles.size() - 1);
        showTitle(childTitles.isEmpty() ? sectionTitle : childTitles.get(childTitles.size() - 1));
        if (childTitles.isEmpty()) showUp(false);
    }

    private void showUp(boolean up) {
        if (up) {
            if (upIndicatorRes != 0) {
                toggle.setHomeAsUpIndicator(upIndicatorRes);
            } else {
                DrawerArrowDrawable arrow = new DrawerArrowDrawable(toolbar.getContext());
                arrow.setProgress(1f);
                toggle.setHomeAsUpIndicator(arrow);
            }
            toggle.setDrawerIndicatorEnabled(false);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            toggle.setDrawerIndicatorEnabled(true);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    private void showTitle(String title) {
        // Through the action bar, so the activity label set in onPostCreate does not replace it.
        ActionBar bar = getSupportActionBar();
        if (toolbarIsBar && bar != null) bar.setTitle(title);
        else toolbar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !childTitles.isEmpty()) {
            upPressed();
            return true;
        }
        if (toggle != null && toggle.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) closeDrawer();
        else if (!childTitles.isEmpty()) goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        toggle.onConfigurationChanged(newConfig);
    }

    private int themeColor(String attr, int fallback) {
        int id = getResources().getIdentifier(attr, "attr", getPackageName());
        TypedValue v = new TypedValue();
        if (id != 0 && getTheme().resolveAttribute(id, v, true)
                && v.type >= TypedValue.TYPE_FIRST_COLOR_INT && v.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return v.data;
        }
        return fallback;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
