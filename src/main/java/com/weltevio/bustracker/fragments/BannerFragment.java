/*
 * Fragment that builds a banner ad view in code, places it inside a FrameLayout inflated from
 * fragment_banner, and sends an ad request as soon as its view is created. The ad view is held in
 * one field that the later lifecycle callbacks forward to. Teardown in y() detaches and releases
 * it, then sets the field to null before calling super, so any callback that runs afterwards skips
 * it.
 */
package com.weltevio.bustracker.fragments;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.i;
import android.support.v4.app.j;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.e;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.settings.LanguageUtil;

public class BannerFragment extends i {
    private e adView;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // Sets the hosting window's pixel format to translucent when the fragment is created.
        n().getWindow().setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        j context = n();

        FrameLayout containerView = (FrameLayout) inflater.inflate(R.layout.fragment_banner, container, false);

        // The ad unit id comes from LanguageUtil, so the language setting decides which unit is
        // requested.
        String adUnitId = LanguageUtil.getAdUnitId();
        adView = new e(context);
        adView.setAdSize(com.google.android.gms.ads.d.g);
        adView.setAdUnitId(adUnitId);

        final String DEVICE_ID = "YOUR_TEST_DEVICE_ID";
        com.google.android.gms.ads.c_2 adRequest = new com.google.android.gms.ads.c_2.a_2()
                .b(DEVICE_ID)
                .a();
        adView.a(adRequest);
        containerView.addView(adView);

        return containerView;
    }

    @Override
    public void w() {
        super.w();
        if (adView != null) {
            adView.a();
        }
    }

    @Override
    public void x() {
        super.x();
        if (adView != null) {
            adView.b();
        }
    }

    @Override
    public void e() {
        super.e();
    }

    @Override
    public void f() {
        super.f();
    }

    /**
     * The ad view is removed from its parent before being taken apart. Its listener and child
     * views are then cleared, c() is called on it, and the field is nulled so w() and x() skip it
     * from then on.
     */
    @Override
    public void y() {
        if (adView != null) {
            ViewParent parent = adView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            adView.setAdListener(null);
            adView.removeAllViews();
            adView.c();
            adView = null;
        }

        super.y();
    }
}
