/*
 * Hosts a CityFragment for one of two metro cities, "tpc" or "khc". The city comes from AppTheme,
 * and any other stored value falls back to "tpc". The options menu, inflated only for Chinese,
 * switches the city by swapping the fragment and sends an analytics event. The choice is written
 * back to AppTheme on pause.
 */
package com.weltevio.bustracker.activities;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.fragments.CityFragment;
import com.weltevio.bustracker.helper.Analytics;
import com.weltevio.bustracker.util.AppTheme;
import com.weltevio.bustracker.util.LanguageUtil;

public class MetroActivity extends BaseActivity {

    private CityFragment cityFragment;

    private String selectedCity;

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.trackView(
                "mrt_route_view",
                true,
                Analytics.spaceId(R.string.space_id_mrt_route),
                null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_metro);
        setToolbarTitle(R.string.metro_title);

        selectedCity = new AppTheme(this).getCity();

        // Any stored city other than these two codes is shown as "tpc".
        if (!selectedCity.equals("tpc") &&
            !selectedCity.equals("khc")) {
            selectedCity = "tpc";
        }

        showCityFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (LanguageUtil.isChinese()) {
            getMenuInflater().inflate(R.menu.metro, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Choosing the city already shown changes nothing and sends no event.
        if (id == R.id.menu_metro_taipei && !selectedCity.equals("tpc")) {
            selectedCity = "tpc";
            showCityFragment();
            trackCitySwitch(selectedCity);
        } else if (id == R.id.menu_metro_kaohsiung && !selectedCity.equals("khc")) {
            selectedCity = "khc";
            showCityFragment();
            trackCitySwitch(selectedCity);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on pause so that the next onCreate starts on the same city.
        new AppTheme(this).setCity(selectedCity);
    }

    /**
     * Each city has its own event name; any other city sends nothing.
     */
    private void trackCitySwitch(String city) {
        String action = null;
        if ("tpc".equals(city)) {
            action = "mrt_switch_tpe";
        } else if ("khc".equals(city)) {
            action = "mrt_switch_khh";
        } else {
            return;
        }

        if (!TextUtils.isEmpty(action)) {
            Analytics.trackEvent(
                    action,
                    true,
                    Analytics.spaceId(R.string.space_id_mrt_route),
                    null);
        }
    }

    private void showCityFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        CityFragment fragment = CityFragment.newInstance(selectedCity);
        // Adds the fragment when the container is empty and replaces otherwise. After recreation,
        // the container can already hold a fragment while cityFragment is null, and that case goes
        // to replace.
        if (cityFragment == null && getSupportFragmentManager().findFragmentById(R.id.frame_layout) == null) {
            fragmentTransaction.add(R.id.frame_layout, fragment);
        } else {
            fragmentTransaction.replace(R.id.frame_layout, fragment);
        }
        cityFragment = fragment;
        fragmentTransaction.commit();
    }
}
