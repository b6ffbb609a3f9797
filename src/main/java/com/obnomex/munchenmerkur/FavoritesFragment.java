/*
 * Shows the favorites screen with four tab labels, of which the bookmarks tab is always the active
 * one. The content area holds an OrganizeFragment for bookmarks. onCreateView() finds the tabs and
 * makes this fragment their click listener. onResume() then activates the bookmarks tab,
 * deactivates the others and makes sure the bookmarks child fragment is present. Taps on the other
 * three tabs ask MainActivity to switch to the matching FavTab.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.base.App;
import com.obnomex.base.P4PActivity;
import com.obnomex.p4p.tmgs.BaseTopicSource;
import com.obnomex.p4p.tmgs.OrganizeFragment;

import de.wr.epaper.android.R;

public final class FavoritesFragment extends MainActivityFragment implements View.OnClickListener {

    protected TextView tabMyIssues;
    protected TextView tabSupplements;
    protected TextView tabBookmarks;
    protected TextView tabProspekte;

    public FavoritesFragment() {

    }

    /**
     * Null-safe, so it can be called on a tab view that was never found.
     */
    private static void deactivate(View tv) {
        if (tv == null)
            return;
        tv.setActivated(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Without app state nothing is activated and no bookmarks fragment is added.
        if (App.getInstance().getAppState() == null) {
            return;
        }
        // but is always tabBookmarks, so the checks below deactivate the other three tabs and
        // activate the bookmarks tab.
        View but = tabBookmarks;
        if (but != tabMyIssues) {
            deactivate(tabMyIssues);
        }
        if (but != tabSupplements) {
            deactivate(tabSupplements);
        }
        if (but != tabBookmarks) {
            deactivate(tabBookmarks);
        }
        if (but != tabProspekte) {
            deactivate(tabProspekte);
        }
        if (but != null) {
            but.setActivated(true);
        }
        showBookmarks();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final View onCreateView(LayoutInflater infl, ViewGroup parent, Bundle arg2) {
        View v = infl.inflate(R.layout.fav_fragment, parent, false);

        tabMyIssues = v.findViewById(R.id.favTabMeineAusgaben);
        tabMyIssues.setOnClickListener(this);
        tabSupplements = v.findViewById(R.id.favTabBeilagen);
        tabSupplements.setOnClickListener(this);
        tabBookmarks = v.findViewById(R.id.favTabBookmarks);
        tabBookmarks.setOnClickListener(this);
        tabProspekte = v.findViewById(R.id.favTabProspekte);
        tabProspekte.setOnClickListener(this);
        ((MainActivity) getActivity()).updateTitleForFragment(this);
        return v;
    }

    @Override
    public final void onClick(View save) {
        // tabBookmarks has a listener but no branch here, so a tap on it does nothing.
        if (save == tabMyIssues) {
            ((MainActivity) getActivity()).showTabFragment(FavTab.MEINE_AUSGABEN);
        } else if (save == tabSupplements) {
            ((MainActivity) getActivity()).showTabFragment(FavTab.BEILAGEN);
        } else if (save == tabProspekte) {
            ((MainActivity) getActivity()).showTabFragment(FavTab.PROSPEKTE);
        }
    }

    /**
     * Adds the bookmarks OrganizeFragment to its container only when the container does not
     * already hold one, so repeated resumes do not replace it.
     */
    public final void showBookmarks() {
        BaseTopicSource tmgsManager = MMApp.getInstance2().tmgsManager;
        P4PActivity activity = (MainActivity) this.getActivity();
        FragmentManager childFm = this.getChildFragmentManager();

        Fragment childFragment = childFm.findFragmentById(R.id.p4p_tmgs_bookmarks_fragment);
        if (!(childFragment instanceof OrganizeFragment)) {
            FragmentTransaction ft = childFm.beginTransaction();
            // Looks for a fragment under the same tag in the activity's fragment manager before
            // creating a new one; the child transaction below uses that tag too.
            OrganizeFragment frag = (OrganizeFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSBookmarksFragment");
            if (frag == null) {
                // Called only for its effect on the topic source; the return value is discarded.
                tmgsManager.getSearchHolder();
                frag = new OrganizeFragment();
            }

            ft.replace(R.id.p4p_tmgs_bookmarks_fragment, frag, "TMGSBookmarksFragment").commit();
        }
    }
}
