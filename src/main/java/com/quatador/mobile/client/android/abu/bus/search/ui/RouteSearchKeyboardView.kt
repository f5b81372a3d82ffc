/*
 * Renders a 232 dp on-screen keypad over a background drawable, using one named layout from a
 * language-specific JSON asset. loadKeyboards parses the asset into a map from layout name to rows
 * of keys, and RouteSearchKeyboardView caches that map with remember. currentKey selects the
 * layout. Each row gets an equal share of the height, and each key gets a width share in
 * proportion to its span. KeyPadKey draws one key as a tonal button and passes the tapped Key to
 * the optional onKeyClick.
 */
package com.quatador.mobile.client.android.abu.bus.search.ui

import android.content.Context

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quatador.mobile.client.android.abu.bus.model.Key


import resources.R

import app.settings.AppEnvironment

import theme.BusFontFamily
import bus.theme.LocalBusColors
import bus.theme.LocalBusTypography

import java.io.IOException

/**
 * Fills the box the caller sizes, so the key's width and height come only from the modifier passed
 * in. Delete shows an icon and every other input shows the key's display text.
 */
@Composable
private fun KeyPadKey(
    modifier: Modifier = Modifier,
    key: Key,
    onClick: () -> Unit,
) {
    Box(modifier = modifier) {
        FilledTonalButton(
            onClick = onClick,
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(25.dp),
            colors = ButtonDefaults.filledTonalButtonColors(
                containerColor = colorResource(id = R.color.keypad_key_background),
                contentColor = LocalBusColors.current.textPrimary,
            ),
            elevation = ButtonDefaults.filledTonalButtonElevation(defaultElevation = 2.dp),
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
        ) {
            when (key.input) {
                Key.Input.Delete -> {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_keypad_delete),
                        contentDescription = stringResource(id = R.string.keypad_delete),
                        modifier = Modifier.size(30.dp)
                    )
                }
                // Null input is grouped with Replace and Append, so the when covers every case and
                // such keys still show their text.
                Key.Input.Replace, Key.Input.Append, null -> {
                    Text(
                        text = key.display,
                        modifier = Modifier.padding(0.dp),
                        maxLines = 1,
                        style = LocalBusTypography.current.title.copy(
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = BusFontFamily,
                            letterSpacing = 0.sp,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Leaving onKeyClick null keeps the keys visible but makes taps do nothing.
 */
@Composable
fun RouteSearchKeyboardView(
    modifier: Modifier = Modifier,
    currentKey: String,
    onKeyClick: ((Key) -> Unit)? = null,
) {
    // remember has no keys, so a later change of context or language does not reload the layouts
    // while this composable stays in composition.
    val context = LocalContext.current

    // 使用 remember 缓存键盘布局
    val keysMap = remember { loadKeyboards(context) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(232.dp)
    ) {
        // 背景图
        Image(
            painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.keypad_background)),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
        )

        // The 4 dp vertical padding plus the 4 dp spacer below gives 8 dp above the first row and
        // 4 dp below the last.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 4.dp)
        ) {
            Spacer(modifier = Modifier.height(4.dp))

            // An unknown currentKey yields no rows, leaving only the background and the top
            // spacer.
            keysMap[currentKey]?.forEachIndexed { index, row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each key has a 4 dp spacer on both sides, so neighbouring keys sit 8 dp
                    // apart and the row edges keep 4 dp.
                    row.forEach { key ->
                        Spacer(modifier = Modifier.width(4.dp))
                        // The weight equals the span. In a row of spans 1, 2 and 1, the middle key
                        // gets half the width left after the spacers.
                        KeyPadKey(
                            modifier = Modifier
                                .weight(key.span.toFloat())
                                .fillMaxHeight(),
                            key = key,
                            onClick = {
                                onKeyClick?.invoke(key)
                            }
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                }
                // Adds an 8 dp gap only between rows. With four rows, indices 0, 1 and 2 get a gap
                // and the last row does not.
                if (index < (keysMap[currentKey]?.size ?: 0) - 1) {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }
}

// Reads the keyboard layouts for the current language from the assets
private fun loadKeyboards(context: Context): Map<String, List<List<Key>>> {
    // Only opening and reading the asset are inside the try. An IOException makes json null
    // instead of propagating.
    val json = try {
        // Picks keyboards/zh.json or keyboards/en.json, and no other language file is tried.
        val langCode = if (AppEnvironment.isChinese()) "zh" else "en"
        context.assets.open("keyboards/$langCode.json").bufferedReader().use { it.readText() }
    } catch (e: IOException) {
        null
    }
    // The anonymous TypeToken subclass keeps the nested generic type, so Gson builds lists of Key
    // objects instead of untyped maps.
    val keyboards: Map<String, List<List<Key>>> =
        Gson().fromJson(json, object : TypeToken<Map<String, List<List<Key>>>>() {}.type)
    return keyboards
}
