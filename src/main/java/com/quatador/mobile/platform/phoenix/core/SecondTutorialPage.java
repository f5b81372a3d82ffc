package com.quatador.mobile.platform.phoenix.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import res.R;

/**
 * The tutorial's last page: what the account key does once it is set up.
 */
public class SecondTutorialPage extends Fragment {

    public static SecondTutorialPage newInstance() {
        return new SecondTutorialPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.phnx_tutorial_second_page, container, false);
    }
}
