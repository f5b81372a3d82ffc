/*
 * Runs a two-stage animation in a fragment: the scale view grows to 1.35 times its size, and only
 * then does the fade view fade to full opacity. It starts when the view is created and again each
 * time the fragment becomes visible. Losing visibility puts both views back to transparent and
 * unscaled, so the next run starts from the same state.
 */
package com.quatador.mobile.platform.phoenix.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.concurrent.TimeUnit;

/**
 * Fragment that scales one view and then fades in another one
 */

public class AnimatedFragment extends Fragment {
    View fadeView;
    View scaleView;


    public static AnimatedFragment newInstance() {
        return new AnimatedFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutAndViewIds.animatedFragmentLayoutId, container, false);
        fadeView = view.findViewById(ViewIds.fadeViewId);
        scaleView = view.findViewById(ViewIds.scaleViewId);
        animateIn();
        return view;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility hints can arrive before onCreateView has looked up the views, so nothing is
        // touched until both exist.
        if (fadeView != null && scaleView != null) {
            if (isVisibleToUser) {
                animateIn();
            } else {
                fadeView.setAlpha(0f);
                scaleView.setScaleX(1.0f);
                scaleView.setScaleY(1.0f);
            }
        }
    }

    protected void animateIn() {
        final int ANIMATION_DURATION_SEC  = 1;

        // Each stage lasts TimeUnit.SECONDS.toMillis(1), which is 1000 ms. The fade only starts in
        // the end action, so the stages run one after the other for about two seconds in total.
        scaleView.animate().scaleX(1.35f)
                .scaleY(1.35f)
                .setDuration(TimeUnit.SECONDS.toMillis(ANIMATION_DURATION_SEC))
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        fadeView.animate()
                                .alpha(1.0f)
                                .setDuration(TimeUnit.SECONDS.toMillis(ANIMATION_DURATION_SEC));
                    }
                });
    }
}
