/*
 * Builds the side navigation drawer. It renders one row per entry and reacts to taps. A tap does
 * not navigate right away: the click listener installs a one-shot DrawerLayout.DrawerListener and
 * closes the drawer. When the close finishes, that listener starts the target activity, hands the
 * tap to SearchCarActivity, or opens registration for an unauthenticated user on HomeActivity.
 * Each listener removes itself the next time the drawer opens, so only one pending navigation is
 * ever attached. The update-models entry is handled separately with a confirmation dialog that
 * runs UpdateDbAsyncTask.
 */
package com.alnoro.caraffinity.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.caraffinity.R;
import com.alnoro.caraffinity.activities.BaseActivity;
import com.alnoro.caraffinity.activities.BlogActivity;
import com.alnoro.caraffinity.activities.BloggerActivity;
import com.alnoro.caraffinity.activities.FriendsActivity;
import com.alnoro.caraffinity.activities.GarageActivity;
import com.alnoro.caraffinity.activities.HomeActivity;
import com.alnoro.caraffinity.activities.MyCarsActivity;
import com.alnoro.caraffinity.activities.SavedSearchesActivity;
import com.alnoro.caraffinity.activities.SearchCarActivity;
import com.alnoro.caraffinity.services.UpdateDbAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.DrawerItem> {
    @SuppressWarnings("unused")
    private static final String TAG = DrawerAdapter.class.getSimpleName();

    private final BaseActivity mActivity;
    private OnDrawerItemClickListener mClickListener;
    private final List<DrawerItem> mList;
    /**
     * Entry order is meaningful because the click listener matches the update entry by its index:
     * counting from 0, "Aggiorna Modelli" sits at position 10. It is the only entry with a null
     * target class, and that case is caught before any navigation code reads it.
     */
    public static final List<DrawerItem> entries = new ArrayList<>();
    static {
        entries.add(new DrawerItem("Home", R.drawable.menu_find, HomeActivity.class));
        entries.add(new DrawerItem("Cerca Auto", R.drawable.menu_car, SearchCarActivity.class));
        entries.add(new DrawerItem("Vendi Auto", R.drawable.menu_sell,
                MyCarsActivity.class, "sell", "garage_sell"));
        entries.add(new DrawerItem("Magazine", R.drawable.menu_blog, BlogActivity.class));
        entries.add(new DrawerItem("Il mio Garage", R.drawable.menu_my_car, MyCarsActivity.class));
        entries.add(new DrawerItem("Auto che cerco", R.drawable.menu_search_car,
                GarageActivity.class, "N"));
        entries.add(new DrawerItem("Auto che sogno", R.drawable.menu_dream_car,
                GarageActivity.class, "D"));
        entries.add(new DrawerItem("Ricerche Salvate", R.drawable.menu_save_search,
                SavedSearchesActivity.class));
        entries.add(new DrawerItem("Profilo Utente", R.drawable.menu_user, BloggerActivity.class));
        entries.add(new DrawerItem("Amici", R.drawable.menu_friends, FriendsActivity.class));
        entries.add(new DrawerItem("Aggiorna Modelli", R.drawable.menu_refresh, null));
    }

	public DrawerAdapter(BaseActivity activity, List<DrawerItem> list) {
        super(activity, R.layout.list_row_drawer, list);
        mList = list;
        mActivity = activity;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
        // A recycled row is reused as is, but its icon and text are set again on every call, so
        // content from an earlier position never stays visible.
        if (row == null) {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            row = inflater.inflate(R.layout.list_row_drawer, parent, false);
        }

        ImageView iconView = (ImageView) row.findViewById(R.id.drawer_row_icon);
        iconView.setImageDrawable(mActivity.getResources().getDrawable(mList.get(position).getIconId()));
        TextView textView = (TextView) row.findViewById(R.id.drawer_row_text);
        textView.setText(mList.get(position).getText());

		return row;
	}

    /**
     * The listener is created on the first call and then cached. The login-diverting variant is
     * chosen only if that first call comes from HomeActivity while the user is not authenticated.
     * Later calls return the same instance, even if the login state has changed since.
     */
    public OnDrawerItemClickListener getOnDrawerItemClickListener(){
        if (mActivity instanceof HomeActivity && mClickListener == null
                && !BaseActivity.isAuthenticated(mActivity))
            mClickListener = new OnDrawerItemClickListener(false);
        if(mClickListener == null)
            mClickListener = new OnDrawerItemClickListener();
        return mClickListener;
    }

    // Following method is to be used when the drawer is displayed from the current activity
    public DrawerLayout.DrawerListener getOnDrawerListener(final int position){
        // Navigation waits for the close animation to end. Removing the listener on the next open
        // means a stale target cannot fire the next time the drawer closes.
        return new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) { }
            @Override
            public void onDrawerStateChanged(int newState) { }
            @Override
            public void onDrawerClosed(View drawerView) {
                // Reaching SearchCarActivity from itself is handled in place by handleDrawerClick.
                // Any other case starts a new activity and copies the entry's action, for example
                // "Auto che sogno" starts GarageActivity with action "D".
                Class targetClass = mList.get(position).getTargetClass();
                // If we are in SearchCarActivity and want to reach the SearchCarActivity
                // from the drawer, handle the click on the drawer properly
                if(targetClass.equals(SearchCarActivity.class) &&
                        mActivity.getClass().equals(SearchCarActivity.class)){
                    SearchCarActivity act = ((SearchCarActivity) mActivity);
                    act.handleDrawerClick();
                }else {
                    Intent intent = new Intent(mActivity, targetClass);
                    if (mList.get(position).getTargetAction() != null) {
                        intent.setAction(mList.get(position).getTargetAction());
                    }
                    mActivity.startActivity(intent);
                }
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                ((DrawerLayout)mActivity.findViewById(R.id.drawer_layout)).setDrawerListener(null);
            }
        };
    }

    // Same as previous ones, but when the user is not logged in and goes directly to
    // the registration page, without going through an intermediate activity.
    public DrawerLayout.DrawerListener getOnDrawerListenerToLogin(final int position) {
        // Registration is launched whichever entry was tapped; the position is not used.
        return new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) { }
            @Override
            public void onDrawerStateChanged(int newState) { }
            @Override
            public void onDrawerClosed(View drawerView) {
                mActivity.launchRegistrationActivity();
            }
            @Override
            public void onDrawerOpened(View drawerView) {
                ((DrawerLayout)mActivity.findViewById(R.id.drawer_layout)).setDrawerListener(null);
            }
        };
    }

    /**
     * The isAuthenticated flag defaults to true. When it is false, every tap that would change
     * activity goes to registration instead.
     */
    private class OnDrawerItemClickListener implements AdapterView.OnItemClickListener {

        private boolean isAuthenticated = true;

        public OnDrawerItemClickListener(){ }

        public OnDrawerItemClickListener(boolean isAuthenticated){
            this.isAuthenticated = isAuthenticated;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 10 shows a yes/no dialog, and only "yes" starts the database update. The
            // drawer is closed only in the else branch, so it stays open behind the dialog.
            if (position == 10) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Aggiorna modelli");
                builder.setMessage("Vuoi aggiornare il database di marche e modelli?");
                builder.setPositiveButton(mActivity.getString(R.string.si), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new UpdateDbAsyncTask(mActivity, true).execute();
                    }
                });
                builder.setNegativeButton(R.string.no, null);

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Check if still in the same activity
                if (!mActivity.getClass().equals(mList.get(position).getTargetClass())) {
                    // If not, then change it
                    if (!isAuthenticated){
                        ((DrawerLayout)mActivity.findViewById(R.id.drawer_layout))
                                .setDrawerListener(getOnDrawerListenerToLogin(position));
                    }else {
                        ((DrawerLayout) mActivity.findViewById(R.id.drawer_layout))
                                .setDrawerListener(getOnDrawerListener(position));
                    }
                } else {
                    // A screen name is recorded only when the tapped entry targets the current
                    // activity. For example, "Vendi Auto" tapped inside MyCarsActivity records
                    // "garage_sell". Unless one of the checks below attaches a listener, closing
                    // the drawer just dismisses it.
                    if(mList.get(position).mScreenNameToRegister != null)
                        mActivity.sendGoogleAnalyticsCurrentScreen(mList.get(position).mScreenNameToRegister);
                    // GarageActivity serves two entries that differ only by intent action ("N" and
                    // "D"). Tapping the other entry relaunches it with that entry's action.
                    if(mActivity.getClass().equals(GarageActivity.class) &&
                            !mActivity.getIntent().getAction().equals(mList.get(position).getTargetAction())){
                        ((DrawerLayout)mActivity.findViewById(R.id.drawer_layout))
                                .setDrawerListener(getOnDrawerListener(position));
                    }
                    // SearchCarActivity always gets a listener, which on close calls
                    // handleDrawerClick instead of starting a second instance.
                    if(mActivity.getClass().equals(SearchCarActivity.class)){
                        ((DrawerLayout)mActivity.findViewById(R.id.drawer_layout))
                                .setDrawerListener(getOnDrawerListener(position));
                    }
                }
                ((DrawerLayout)mActivity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT);
            }
        }
    }

    /**
     * A single drawer row: label, icon resource, target activity and optional intent action.
     * mScreenNameToRegister is a public field read directly by the click listener. The target
     * class can be null, as for the update entry.
     */
    public static class DrawerItem {
        private final int mIconId;
        private final Class mTargetClass;
        private final String mText;
        private String mTargetAction = null;
        public String mScreenNameToRegister = null;

        public DrawerItem(String text, int iconId, Class targetClass) {
            this.mText = text;
            this.mIconId = iconId;
            this.mTargetClass = targetClass;
        }

        public DrawerItem(String text, int iconId, Class targetClass, String targetAction) {
            this.mText = text;
            this.mIconId = iconId;
            this.mTargetClass = targetClass;
            this.mTargetAction = targetAction;
        }

        public DrawerItem(String text, int iconId, Class targetClass, String targetAction, String screenNameToRegister) {
            this.mText = text;
            this.mIconId = iconId;
            this.mTargetClass = targetClass;
            this.mTargetAction = targetAction;
            this.mScreenNameToRegister = screenNameToRegister;
        }

        public int getIconId() {
            return mIconId;
        }

        public Class getTargetClass() {
            return mTargetClass;
        }

        public String getText() {
            return mText;
        }

        public String getTargetAction() {
            return mTargetAction;
        }
    }
}
