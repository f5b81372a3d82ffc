/*
 * Lets the user edit five theme colors: dark, light, two background colors and text. The int
 * fields are a working copy. They are filled from the saved-instance bundle when the activity is
 * recreated and from AppTheme otherwise, and they are written back to AppTheme only when the
 * activity finishes. Every edit path sets fields and then calls refreshUi: the per-slot
 * ColorPickerDialog, the palette menu and the restore button. refreshUi repaints the buttons, the
 * hex summary, the top text color and the scroll-view gradient. The buttons reach their slot
 * through string tags that onClick maps to ColorSlot.
 */
package com.weltevio.bustracker.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.dialogs.ColorPickerDialog;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.helper.AppUtils;
import com.weltevio.bustracker.util.AppTheme;

public class ColorActivity
    extends BaseActivity
    implements View.OnClickListener {

    /**
     * Names which field a picker dialog reads and writes, so the two switches in pickColor must
     * stay in step with it.
     */
    private enum ColorSlot {Dark, Light, BackDark, BackLight, Text}

    private AppTheme settings ;

    protected Button darkButton;

    protected Button lightButton;

    protected Button backDarkButton;

    protected Button backLightButton;

    protected Button textButton;

    private TextView topTextView;

    private TextView colorsTextView;

    /**
     * The working values live here, not in AppTheme, until onPause sees the activity finishing.
     */
    private int darkColor;

    private int lightColor;

    private int backDarkColor;

    private int backLightColor;

    private int textColor;

    private View scrollView;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_color);
        setTitleRes(AppResources.Strings.color_title);

        settings = new AppTheme (this);

        scrollView = findViewById(AppResources.Ids.scroll_view);

        darkButton = (Button) findViewById(AppResources.Ids.button_color_dark);
        // Each tag string must match a case in onClick; a tag with no matching case does nothing
        // when clicked.
        darkButton.setTag("dark");
        darkButton.setOnClickListener(this);

        lightButton = (Button) findViewById(AppResources.Ids.button_color_light);
        lightButton.setTag("light");
        lightButton.setOnClickListener(this);

        backDarkButton = (Button) findViewById(AppResources.Ids.button_color_back_dark);
        backDarkButton.setTag("back_dark");
        backDarkButton.setOnClickListener(this);

        backLightButton = (Button) findViewById(AppResources.Ids.button_color_back_light);
        backLightButton.setTag("back_light");
        backLightButton.setOnClickListener(this);

        textButton = (Button) findViewById(AppResources.Ids.button_color_text);
        textButton.setTag("text");
        textButton.setOnClickListener(this);

        topTextView = (TextView) findViewById(AppResources.Ids.text_toptext);
        colorsTextView = (TextView) findViewById(AppResources.Ids.text_colors);

        Button restoreButton = (Button) findViewById(AppResources.Ids.button_restore);
        restoreButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The settings are reset first so that loadColors copies the reset values into the
                // fields; refreshUi then shows them.
                settings.resetColors();
                loadColors () ;
                refreshUi () ;
            }

        });

        // The "darkColor" key serves as a marker for all five values, because onSaveInstanceState
        // always writes the five keys together.
        if ( savedInstanceState != null && savedInstanceState.containsKey("darkColor") ) {
            darkColor = savedInstanceState.getInt("darkColor");
            lightColor = savedInstanceState.getInt("lightColor");
            backDarkColor = savedInstanceState.getInt("backDarkColor");
            backLightColor = savedInstanceState.getInt("backLightColor");
            textColor = savedInstanceState.getInt("textColor");
        } else {
            loadColors () ;
        }
        // Runs on both paths so the screen matches the fields whether they came from the bundle or
        // from AppTheme.
        refreshUi () ;

    }

    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("darkColor", darkColor);
        outState.putInt("lightColor", lightColor);
        outState.putInt("backDarkColor", backDarkColor);
        outState.putInt("backLightColor", backLightColor);
        outState.putInt("textColor", textColor);
    }

    @Override
    protected void onPause () {
        super.onPause () ;
        // Only a finishing pause saves to AppTheme, for example when the user leaves with back; a
        // pause caused by recreation keeps the edits in the bundle instead.
        if ( this.isFinishing() ) {
            AppUtils.showToast(this, AppResources.Strings.settings_toast_restart);
            settings.setDarkColor(darkColor);
            settings.setLightColor(lightColor);
            settings.setBackDarkColor(backDarkColor);
            settings.setBackLightColor(backLightColor);
            settings.setTextColor(textColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(AppResources.Menus.color, menu);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each palette sets only the dark and light colors and leaves the background and text
        // colors as they are; for example, blue gives dark #0D47A1 and light #1E88E5. An id with
        // no match changes nothing and goes straight to super.
        if ( id == AppResources.Ids.menu_color_blue ) {
            applyPalette("#0D47A1", "#1E88E5");
        } else if ( id == AppResources.Ids.menu_color_cyan ) {
            applyPalette("#006064", "#00ACC1");
        } else if ( id == AppResources.Ids.menu_color_green ) {
            applyPalette("#1B5E20", "#43A047");
        } else if ( id == AppResources.Ids.menu_color_orange ) {
            applyPalette("#E65100", "#FB8C00");
        } else if ( id == AppResources.Ids.menu_color_purple ) {
            applyPalette("#4A148C", "#8E24AA");
        } else if ( id == AppResources.Ids.menu_color_red ) {
            applyPalette("#B71C1C", "#E53935");
        } else if ( id == AppResources.Ids.menu_color_black ) {
            applyPalette("#212121", "#757575");
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onClick (View view) {

        String name = (String) view.getTag();

        // A switch on a null String throws NullPointerException, so every view that uses this
        // listener needs a String tag.
        switch(name) {

            case "dark" :
                pickColor(ColorSlot.Dark);
                break;

            case "light" :
                pickColor(ColorSlot.Light);
                break;

            case "back_dark" :
                pickColor(ColorSlot.BackDark);
                break;

            case "back_light" :
                pickColor(ColorSlot.BackLight);
                break;

            case "text" :
                pickColor(ColorSlot.Text);
                break;

        }
    }

    private void loadColors () {
        darkColor = settings.getDarkColor();
        lightColor = settings.getLightColor();
        backDarkColor = settings.getBackDarkColor();
        backLightColor = settings.getBackLightColor();
        textColor = settings.getTextColor();
    }

    private void pickColor (final ColorSlot slot) {

        // Each slot has a case below, so the 0 here is always replaced by the slot's current color
        // and the dialog opens on that value.
        int initColor = 0;

        switch (slot) {
            case Dark : initColor = darkColor ;
                break;
            case Light : initColor = lightColor ;
                break;
            case BackDark : initColor = backDarkColor;
                break;
            case BackLight : initColor = backLightColor;
                break;
            case Text : initColor = textColor;
                break;
        }

        // The slot is final so the anonymous listener can use it to write the chosen color back
        // into the same field it read from.
        ColorPickerDialog dialog = new ColorPickerDialog(this, initColor, new ColorPickerDialog.OnColorPickedListener() {

            @Override
            public void onColorPicked(Integer color) {

                switch (slot) {
                    // The Integer is unboxed when it is assigned, so a null color would throw
                    // NullPointerException.
                    case Dark : darkColor = color ;
                        break;
                    case Light : lightColor = color ;
                        break;
                    case BackDark : backDarkColor = color;
                        break;
                    case BackLight : backLightColor = color;
                        break;
                    case Text : textColor = color;
                        break;
                }

                refreshUi () ;

            }

        });

        dialog.setTitle("Pick a color");
        dialog.show();

    }

    private void applyPalette (String dark, String light) {
        // Color.parseColor turns "#RRGGBB" into an opaque ARGB int, so "#0D47A1" becomes
        // 0xFF0D47A1; a malformed string throws IllegalArgumentException.
        darkColor = Color.parseColor(dark);
        lightColor = Color.parseColor(light);
        refreshUi () ;
    }

    private void refreshUi () {
        // Only the dark and light buttons show their color; the other three colors appear in the
        // text summary, the top text and the gradient.
        darkButton.setBackgroundColor(darkColor);
        lightButton.setBackgroundColor(lightColor);
        // Integer.toHexString prints the whole ARGB int with no leading zeros, so opaque
        // 0xFF0D47A1 shows as "FF0D47A1" and fully transparent black shows as "0".
        String colorsText
            = "Dark:  #" + Integer.toHexString(darkColor).toUpperCase() + "\n"
            + "Light: #" + Integer.toHexString(lightColor).toUpperCase() + "\n"
            + "Back 1: #" + Integer.toHexString(backDarkColor).toUpperCase() + "\n"
            + "Back 2: #" + Integer.toHexString(backLightColor).toUpperCase() + "\n"
            + "Text: #" + Integer.toHexString(textColor).toUpperCase() + "\n";
        topTextView.setTextColor(textColor);
        colorsTextView.setText(colorsText);
        // Both background colors go to AppUtils.applyGradient for the scroll view, so a change to
        // either one shows up at once.
        AppUtils.applyGradient(this, scrollView, backDarkColor, backLightColor) ;
    }

}
