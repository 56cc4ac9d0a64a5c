/*
 * Builds and drives the left navigation drawer. attach must run before openDrawer, closeDrawer or
 * isDrawerOpen, since the drawer field is null until then. Menu rows come from
 * mainActivity.buildMenuItems and are inflated into the R.id.menu layout once, either at attach
 * when the drawer is already open or on the first slide. Until the user ticks the hint checkbox, a
 * hint row is appended and the drawer opens itself at attach. Clicking a row closes the drawer and
 * then calls that item's select.
 */
package callenia.music;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerController {
    
    /**
     * Stores whether the hint checkbox is ticked; when true, the hint row is not added and attach
     * does not open the drawer.
     */
    private final static String PREF_KEY = "DRAWER_KNOWN";
    
    /**
     * One drawer entry, which also serves as the click listener of its own row; titleRes and
     * iconRes are resource ids resolved through the context passed in.
     */
    public static abstract class DrawerItem implements View.OnClickListener {
        
        private final int titleRes;
        private final int iconRes;
        
        public DrawerItem(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
        
        public Drawable getIcon(Context ctx) {
            return ctx.getResources().getDrawable(iconRes);
        }
        
        public String getTitle(Context ctx) {
            return ctx.getString(titleRes);
        }
        
        public abstract void select();
        
        @Override
        public void onClick(View v) {
            // find the enclosing drawer, if any, and close it
            
            ViewParent parent = v.getParent();
            // Walk up the parents until a DrawerLayout or the top of the hierarchy; if none is
            // found, nothing is closed but select still runs.
            while (parent != null) {
                if (parent instanceof DrawerLayout)
                    break;
                
                parent = parent.getParent();
            }
            
            if (parent != null)
                ((DrawerLayout) parent).closeDrawer(Gravity.LEFT);
            
            select();
        }
    }
    
    /**
     * Marker item matched by identity in populateMenu, where it becomes the separator layout; its
     * zero resource ids are never read and select does nothing.
     */
    public static final DrawerItem SEPARATOR = new DrawerItem(0, 0) {
        
        @Override
        public void select() {
        }

    };
    
    /**
     * Marker item that populateMenu turns into an empty view with weight 1, so it takes up
     * leftover height in the menu.
     */
    public static final DrawerItem SPACER = new DrawerItem(0, 0) {
        
        @Override
        public void select() {
        }

    };
    
    private final Context context;
    private final Main mainActivity;
    /**
     * Set once the rows are added, so later slides and a later attach do not add them again.
     */
    private boolean populated = false;
    private DrawerLayout drawer;
    
    private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        
        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Filling on the first slide means the rows exist as soon as the drawer starts to
            // appear; after that, slides are ignored.
            if (populated)
                return;
            
            final LinearLayout list = (LinearLayout) drawerView.findViewById(R.id.menu);
            populateMenu(list);
        }
        
        @Override
        public void onDrawerOpened(View drawerView) {
        }
        
        @Override
        public void onDrawerClosed(View drawerView) {
        }
        
        @Override
        public void onDrawerStateChanged(int newState) {
        }
    };
    
    public DrawerController(Context context, Main mainActivity) {
        this.context = context;
        this.mainActivity = mainActivity;
    }
    
    private void populateMenu(LinearLayout list) {
        // the menu is filled only once, when the drawer is first shown
        
        if (populated)
            return;
        populated = true;
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        
        // Rows are added in the order buildMenuItems returns them.
        for (DrawerItem item : mainActivity.buildMenuItems()) {
            if (item == SEPARATOR) {
                list.addView(inflater.inflate(R.layout.drawer_separator, list, false));
                continue;
            }
            
            if (item == SPACER) {
                // Zero height with weight 1 lets this view share whatever vertical space the other
                // rows leave.
                list.addView(new View(context), new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        0, 
                        1f));
                continue;
            }
            
            final View row = inflater.inflate(R.layout.drawer_row, list, false);
            
            ((ImageView) row.findViewById(android.R.id.icon)).setImageDrawable(item.getIcon(context));
            ((TextView) row.findViewById(android.R.id.title)).setText(item.getTitle(context));
            // The item's onClick closes the enclosing drawer and then calls select.
            row.setOnClickListener(item);
            
            list.addView(row);
        }
        
        // The hint goes after every item, and only while the preference is still false.
        if (isHintKnown())
            return;
        
        final View hint = inflater.inflate(R.layout.drawer_hint, list, false);
        list.addView(hint);
        
        final CheckBox checkBox = (CheckBox) hint.findViewById(android.R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking stores true and unticking stores false. Because the menu is filled once,
                // the new value only affects a later attach or a new controller.
                PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(PREF_KEY, isChecked)
                    .apply();
            }
        });
        
        final Animation advice = AnimationUtils.loadAnimation(context, R.anim.drawer_tip);
        ((ImageView) hint.findViewById(android.R.id.icon)).startAnimation(advice);
    }
    
    private boolean isHintKnown() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY, false);
    }
    
    /**
     * Needs attach to have run; before that, drawer is null and this throws NullPointerException.
     */
    public void openDrawer() {
        drawer.openDrawer(Gravity.LEFT);
    }

    public void attach(DrawerLayout drawerLayout) {
        drawer = drawerLayout;
        drawer.addDrawerListener(drawerListener);
        
        // An already open drawer may send no slide event, so the menu is filled here instead.
        if (isDrawerOpen()) {
            final LinearLayout list = (LinearLayout) drawer.findViewById(R.id.menu);
            populateMenu(list);
        } else if (!isHintKnown()) {
            // Posted so the open runs later on the UI thread's queue, after attach returns; the
            // slide it causes then fills the menu through drawerListener.
            drawer.post(new Runnable() {

                @Override
                public void run() {
                    openDrawer();
                }
            });
        }
    }
    
    public void closeDrawer() {
        drawer.closeDrawer(Gravity.LEFT);
    }
    
    public boolean isDrawerOpen() {
        return drawer.isDrawerOpen(Gravity.LEFT);
    }
}
