/*
 * Fragment with two tab labels over a two-page ViewPager whose pages come from PagerViewAdapter on
 * the child fragment manager. Tapping a label moves the pager, and each page change restyles both
 * labels through onChangeTab. The pager sits in a static field so the static onBackPressed, which
 * a host activity calls with itself, can step back to the first page or, from there, ask to leave
 * the app. newInstance stores two string arguments that onCreate reads back.
 */
package mobileApp.codegreen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

public class home extends Fragment {


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    PagerViewAdapter pagerViewAdapter;
    TextView home,lab;

    private OnFragmentInteractionListener mListener;
    LinearLayout homeLayout, labLayout;
    /**
     * Static, so it points at the pager from the latest onCreateView; onBackPressed needs that
     * call to have run first.
     */
    static ViewPager viewPager;
    public home() {
        // Required empty public constructor
    }
    /**
     * Passes the values through the arguments bundle, which the framework keeps when it recreates
     * the fragment through the empty constructor.
     */
    public static home newInstance(String param1, String param2) {
        home fragment = new home();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        home = view.findViewById(R.id.phoneBookText);
        lab = view.findViewById(R.id.labText);
        viewPager = view.findViewById(R.id.homeFragment);
        homeLayout = view.findViewById(R.id.homeLayout);
        labLayout = view.findViewById(R.id.labLayout);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        pagerViewAdapter = new PagerViewAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerViewAdapter);
        // The page listener is added only after this call, so the first page's tab look comes from
        // the layout, not from onChangeTab.
        viewPager.setCurrentItem(0);
        home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0);
            }
        });
        lab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
               onChangeTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return view;
    }
    /**
     * Only positions 0 and 1 are styled: the chosen label turns white on the dark color with its
     * layout light grey, and the other label's text takes the primary color.
     */
    private void onChangeTab(int pos){
        if (pos==0){
            lab.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            home.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            homeLayout.setBackgroundColor(Color.parseColor("#D3D3D3"));
            home.setTextColor(Color.parseColor("#ffffff"));
            labLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        }else if(pos==1){
            lab.setTextColor(Color.parseColor("#ffffff"));
            homeLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
            home.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            labLayout.setBackgroundColor(Color.parseColor("#D3D3D3"));
            lab.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        }
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    /**
     * From any page but the first it jumps to page 0 without animation; only on page 0 does it
     * show the exit dialog.
     */
    public static void onBackPressed(final Activity activity) {
        if (viewPager.getCurrentItem() != 0) {
            viewPager.setCurrentItem(0, false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialogView = activity.getLayoutInflater().inflate(R.layout.close_app_permission, null);

            TextView confirmExit = dialogView.findViewById(R.id.closeOK);
            TextView text_cancel = dialogView.findViewById(R.id.closeCancel);

            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.dismiss();
            // Showing a dialog on a finishing activity would fail, so in that case it is skipped.
            if (!activity.isFinishing()){
                dialog.show();
            }
            text_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();
                }
            });
            confirmExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Confirming opens the home screen, which puts the app in the background
                    // without finishing the activity.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    activity.startActivity(startMain);
                }
            });
        }
    }
}
