package com.quatador.mobile.platform.phoenix.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.O_2;
import androidx.viewpager.widget.ViewPager;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

/**
 * DialogFragment for Tutorial
 */
public class TutorialFragment extends DialogFragment {

    ViewPager viewPager;
    ImageView skipButton, dotOne, dotTwo;
    Button nextButton;
    DialogInterface.OnDismissListener dismissListener;

    /**
     * Must be set before the dialog can be cancelled or dismissed, because both callbacks call it
     * without a null check.
     */
    void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * A cancel is followed by a dismiss, so the listener can be called twice for one cancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        dismissListener.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Telemetry.getInstance().logEvent("phnx_manage_accounts_tutorial_screen", null);
        View view = inflater.inflate(LayoutAndViewIds.tutorialLayout, container, false);
        nextButton = view.findViewById(ViewIds.nextButton);
        skipButton = view.findViewById(ViewIds.skipButton);
        dotOne = view.findViewById(ViewIds.dotOne);
        // Page 0 shows first, so its dot starts selected before any page change is reported.
        dotOne.setSelected(true);
        dotTwo = view.findViewById(ViewIds.dotTwo);
        viewPager = view.findViewById(ViewIds.viewPager);
        viewPager.c(new ViewPager.j_2() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void c(int position) {
                // Only positions 0 and 1 exist. On the last page, skip turns INVISIBLE, which
                // keeps its space so the buttons don't shift.
                switch (position) {
                    case 0:
                        dotOne.setSelected(true);
                        dotTwo.setSelected(false);
                        nextButton.setText(getString(StringResourceIds.tutorialNextButton));
                        skipButton.setVisibility(View.VISIBLE);
                        break;

                    case 1:
                        dotTwo.setSelected(true);
                        dotOne.setSelected(false);
                        nextButton.setText(getString(StringResourceIds.tutorialFinishButton));
                        skipButton.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void b(int state) {
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                // From page 0 this advances with animation; on the last page it takes the same
                // exit as the skip button.
                int position = viewPager.getCurrentItem();
                if (position == 0) {
                    viewPager.setCurrentItem(position + 1, true);
                } else {
                    TutorialFragment.this.B();
                }
            }
        });

        DialogUtils.styleBackgroundButton(nextButton);

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                TutorialFragment.this.B();
            }
        });
        viewPager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));

        E().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dismissListener.onDismiss(dialog);
    }

    /**
     * Two pages. The page-change switch handles only positions 0 and 1, and any other position
     * throws here.
     */
    private class TutorialPagerAdapter extends O_2 {

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int e() {
            return 2;
        }

        @Override
        public Fragment v(int position) {
            switch (position) {
                case 0:
                    return AnimatedFragment.newInstance();
                case 1:
                    return SecondTutorialPage.newInstance();
                default:
                    throw new IllegalArgumentException("Unexpected position");
            }
        }
    }
}
