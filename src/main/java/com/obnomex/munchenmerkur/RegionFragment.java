/*
 * Builds its whole screen in code: a title, a single-choice ListView of region names and a row of
 * buttons. showRegions rebuilds the list from the app state each time the fragment resumes and
 * whenever evAppInitDone or evRegionChanged is posted, and it checks the current region's row. A
 * tap saves the region through MMApp and refreshes the temporary region. isBoarding switches the
 * button row between onboarding navigation and a close button. It must be set through setBoarding
 * before the view is created, and it survives recreation through saveState and restoreState.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.account.ProductGroup;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice of the region whose issues the kiosk shows. A tap stores the region at once. During
 * onboarding prev/next buttons lead to the tutorial and the push settings; otherwise a close button
 * returns, and so does a tap.
 */
public final class RegionFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {
    /**
     * Read in onCreateView and in both click handlers; restoreState may replace it before the view
     * exists.
     */
    protected boolean isBoarding = false;
    protected ListView regionList;
    protected View closeButton;
    protected View nextButton;
    protected View prevButton;
    /**
     * The regions in the order of the list rows.
     */
    private List<ProductGroup> shownRegions = new ArrayList<>();

    public RegionFragment() {
    }

    /**
     * Returns this so the call can be chained where the fragment is created.
     */
    public final RegionFragment setBoarding(boolean isBoarding) {
        this.isBoarding = isBoarding;
        return this;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 16 dp converted to pixels and truncated: at density 2.0 this gives 32 px, used in full
        // around the title and halved vertically around the buttons.
        final int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout v = new LinearLayout(getActivity());
        v.setOrientation(LinearLayout.VERTICAL);
        v.setBackgroundColor(0xffffffff);
        // Because it is clickable, the white root consumes touches, so they do not reach the views
        // behind this screen.
        v.setClickable(true);

        TextView title = new TextView(getActivity());
        title.setText(R.string.sett_region);
        title.setTextSize(20);
        title.setPadding(padding, padding, padding, padding);
        v.addView(title);

        this.regionList = new ListView(getActivity());
        this.regionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.regionList.setOnItemClickListener(this);
        // Height 0 with weight 1 gives the list all the height left over after the title and the
        // buttons.
        v.addView(this.regionList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setGravity(Gravity.END);
        buttons.setPadding(padding, padding / 2, padding, padding / 2);
        this.prevButton = addButton(buttons, R.string.back);
        this.nextButton = addButton(buttons, R.string.next);
        this.closeButton = addButton(buttons, R.string.close);
        v.addView(buttons);

        // boarding swaps the close button for prev/next
        this.prevButton.setVisibility(isBoarding ? View.VISIBLE : View.GONE);
        this.nextButton.setVisibility(isBoarding ? View.VISIBLE : View.GONE);
        this.closeButton.setVisibility(isBoarding ? View.GONE : View.VISIBLE);

        return v;
    }

    private View addButton(LinearLayout parent, int textRes) {
        Button button = new Button(getActivity());
        button.setText(textRes);
        button.setOnClickListener(this);
        parent.addView(button);
        return button;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The regions come with the app state, so they may arrive after the screen is shown.
        EventBus.register("evAppInitDone", this);
        EventBus.register("evRegionChanged", this);
        showRegions();
    }

    private void showRegions() {
        MMApp app = MMApp.getInstance2();
        // The regions are copied, so the rows keep matching shownRegions even if the app's list
        // changes; with no app state the list is empty.
        this.shownRegions = app.getAppState() != null ? new ArrayList<>(app.getRegions()) : new ArrayList<ProductGroup>();

        List<String> names = new ArrayList<>();
        for (ProductGroup region : this.shownRegions) {
            names.add(region.getName());
        }
        this.regionList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));

        // indexOf relies on ProductGroup equality. It gives -1 when no region is chosen or the
        // chosen one is not listed, and then no row is checked.
        int selected = this.shownRegions.indexOf(app.getCurrentRegion());
        if (selected >= 0) {
            this.regionList.setItemChecked(selected, true);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes shownRegions, the same list the adapter was built from.
        MMApp.saveSelectedRegion(this.shownRegions.get(position));
        MMApp.getInstance2().updateTempRegion();
        if (!isBoarding) {
            ((MainActivity) getActivity()).navigateBack();
        }
    }

    @Override
    public final void onClick(View v) {
        if (v == closeButton) {
            ((MainActivity) getActivity()).navigateBack();
        } else if (v == prevButton) {
            ((MainActivity) getActivity()).showModeFragment(true, 0);
        } else if (v == nextButton) {
            // Onboarding needs a region, so next waits for a choice.
            if (MMApp.getInstance2().getCurrentRegion() != null) {
                ((MainActivity) getActivity()).showContentFragment(true, false);
            }
        }
    }

    /**
     * Returning false drops the fragment only from the list of the event just delivered; the other
     * event keeps it until that event also fires while the fragment is detached.
     */
    @Override
    public final boolean onEvent(String event, Object data) {
        // A detached fragment has no list to update; it registers again on resume.
        if (!isAdded()) return false;
        showRegions();
        return true;
    }

    @Override
    public final void restoreState(Bundle inState) {
        super.restoreState(inState);
        // inState is null on a fresh start, so the value from setBoarding is kept then.
        if (inState != null) {
            this.isBoarding = inState.getBoolean("mIsBoarding", false);
        }
    }

    @Override
    public final void saveState(Bundle outState) {
        super.saveState(outState);
        outState.putBoolean("mIsBoarding", this.isBoarding);
    }
}
