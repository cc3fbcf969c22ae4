package com.prirero.android.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.ActivationInfo;

import java.util.HashMap;
import java.util.Map;

/** One page per entry of the activation config's pages, showing its "title" and "subtitle". */
public class ActivationPagerAdapter extends FragmentStatePagerAdapter {
    protected final ActivationInfo mActivationInfo;

    public ActivationPagerAdapter(FragmentManager fm, ActivationInfo activationInfo) {
        super(fm);
        mActivationInfo = activationInfo;
    }

    @Override
    public Fragment getItem(int position) {
        PageFragment page = new PageFragment();
        Bundle args = new Bundle();
        args.putSerializable(PageFragment.PAGE, new HashMap<>(CouchTyper.toMap(mActivationInfo.pages.get(position))));
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return mActivationInfo.pages.size();
    }

    public static class PageFragment extends Fragment {
        static final String PAGE = "page";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Map<String, Object> page = (Map<String, Object>) getArguments().getSerializable(PAGE);
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            for (String key : new String[]{"title", "subtitle"}) {
                TextView text = new TextView(getActivity());
                text.setGravity(Gravity.CENTER);
                text.setText(TrHelper.getInstance().find(CouchTyper.toString(page.get(key))));
                layout.addView(text);
            }
            return layout;
        }
    }
}
