/*
 * Hosts two swipeable tabs: page 0 is a ChatFragment with the chat groups and page 1 is a
 * HostGroupFragment with the host list. Changing page rebuilds the options menu for the selected
 * tab. When the host fragment reports an added host, the activity switches to page 0, and the chat
 * list is reloaded once the pager settles there. A help panel slides in and out from the menu or a
 * tap, and it opens by itself the first time the chat fragment reports an empty group list.
 */
package com.solrovio.app1.chatPackage;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solrovio.app1.MainScreenActivity;
import com.solrovio.app1.R;
import com.solrovio.app1.dbAdapterPackage.MyDataBaseAdapter;
import com.solrovio.app1.toolsPackage.Tools;
import com.solrovio.app1.toolsPackage.ZoomOutPageTransformer;
import com.google.android.material.tabs.TabLayout;

public class Chat_Screen extends AppCompatActivity implements HostGroupFragment.OnHostGroupAddedListener, ChatFragment.OnEmptyGropuListListener {


    protected SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    protected ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * Set by onHostAdded. While it is true, each time the pager settles on page 0 the chat list
     * reloads, and settling on page 1 clears it.
     */
    private Boolean hostAdd = false;
    private LinearLayout layoutHelp, layoutHelpContent;

    private Animation animationIn, animationOut;
    /**
     * Makes the automatic help display happen at most once per activity instance.
     */
    private Boolean GroupEmptyFlag = true;
    /**
     * Tracks whether the help panel is showing, so the help menu item toggles it.
     */
    private boolean helpShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat__screen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon opens the main screen and finishes this activity instead of
                // going back.
                Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The true argument draws pages in reverse order while the zoom-out transformer animates
        // them.
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Both tabs call invalidateOptionsMenu, and onCreateOptionsMenu then picks the
                // menu from the selected tab.
                if (position == 0) {
                    invalidateOptionsMenu();
                } else if (position == 1) {
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // The reload waits until the page animation has finished.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (tabLayout.getSelectedTabPosition() == 0) {
                        if (hostAdd) {
                            // Takes the first fragment held by the fragment manager as the chat
                            // page and reloads its group list.
                            ChatFragment frmFlwr = (ChatFragment) getSupportFragmentManager().
                                    getFragments().get(0);

                            if (frmFlwr != null) {
                                frmFlwr.LoadChatGroupList();
                            } else {
                                Toast.makeText(getApplicationContext(), "Opss... an internal mistake has ocurred. Sorry for thee inconveniences."
                                        , Toast.LENGTH_SHORT).show();
                            }
                        }

                    } else if (tabLayout.getSelectedTabPosition() == 1) {
                        hostAdd = false;
                    }
                }
            }
        });

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        //--------ANIMATIONS-----------//
        layoutHelp = findViewById(R.id.chat_layoutHelp);
        layoutHelpContent = findViewById(R.id.chat_layoutHelpContent);

        animationIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
        animationOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Tab 0 gets the chat group menu and tab 1 the host list menu. Any other position leaves
        // the menu empty but still shows it.
        if (tabLayout.getSelectedTabPosition() == 0) {
            getMenuInflater().inflate(R.menu.menu_chat_group, menu);

        } else if (tabLayout.getSelectedTabPosition() == 1) {
            getMenuInflater().inflate(R.menu.menu_chat__screen, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // "Unfollow all" reports every stored group ID to the server when there are any. It then
        // empties the local message and group tables and reloads both pages.
        if (id == R.id.id_unfollowall_menu) {

            MyDataBaseAdapter dataBaseAdapter = new MyDataBaseAdapter(getApplicationContext());
            dataBaseAdapter = dataBaseAdapter.open();

            SharedPreferences mypreferences = getSharedPreferences("UserPreference", MODE_PRIVATE);
            String user = mypreferences.getString("puser", "");

            Cursor groupSids = dataBaseAdapter.getGroupSIds();

            if (groupSids != null && groupSids.getCount() > 0)
                Tools.ServerUnfollowHost(user, groupSids, getApplicationContext());
            groupSids.close();

            // The where clause "1" is true for every row in SQLite, so each table is emptied
            // completely.
            dataBaseAdapter.db.delete("MESSAGES", "1", null);
            dataBaseAdapter.db.delete("CHATGROUP", "1", null);
            dataBaseAdapter.close();

            ChatFragment frmFlwr = (ChatFragment) getSupportFragmentManager().
                    getFragments().get(0);

            // Both fragments are reloaded from the now empty tables, so neither shows stale rows.
            frmFlwr.LoadChatGroupList();
            ((HostGroupFragment) getSupportFragmentManager().getFragments().get(1)).LoadHostList();

            return true;
        } else if (id == R.id.chat_help_menu) {
            if (!helpShow) { //show

                layoutHelp.setVisibility(View.VISIBLE);
                layoutHelpContent.startAnimation(animationIn);
                helpShow = true;
            } else { //hide

                layoutHelpContent.startAnimation(animationOut);
                // The panel is hidden only after 500 ms, so the slide-out animation can finish
                // playing first.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        layoutHelp.setVisibility(View.GONE);
                    }
                }, 500);

                helpShow = false;
            }
            return true;
        } else if (id == R.id.action_refresh) {
            // The refresh item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //------------CUSTOMS ON EVENTS--------------//

    @Override
    public void onHostAdded(boolean hostAdd) {
        // Only the flag is stored here. The reload runs in onPageScrollStateChanged once the pager
        // reaches page 0 and goes idle.
        this.hostAdd = hostAdd;

        tabLayout.setScrollPosition(0, 0f, true);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onGroupListEmpty() {
        // Shows the help panel the first time an empty group list is reported. Later reports are
        // ignored because the flag is then false.
        if (GroupEmptyFlag) {
            layoutHelp.setVisibility(View.VISIBLE);
            layoutHelpContent.startAnimation(animationIn);
            helpShow = true;
            GroupEmptyFlag = false;
        }
    }

//-------------------------------------------//

    public void chat_lay_help_click(View v) {
        // Tapping the help panel hides it the same way the menu does: the slide-out animation
        // plays, and the layout is hidden 500 ms later.
        layoutHelpContent.startAnimation(animationOut);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                layoutHelp.setVisibility(View.GONE);
            }
        }, 500);
        helpShow = false;
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new ChatFragment();
                case 1:
                    return new HostGroupFragment();
                default:
                    // getCount returns 2, so the pager only asks for positions 0 and 1, and this
                    // branch is not reached through it.
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "CHAT GROUP";
                case 1:
                    return "HOST LIST";

                default:
                    return null;
            }
        }
    }
}
