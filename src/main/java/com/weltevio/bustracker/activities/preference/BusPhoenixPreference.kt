/*
 * Settings row that, on each bind, asks AccountManager for an f6 value tied to the item view's
 * context and fills an avatar image, title and summary from it. With a value, m(), h() and d()
 * drive the image and texts; with null, a default avatar and login strings are shown. The layout
 * must hold avatar_imageview, title and summary, because the casts are non-null and throw
 * otherwise.
 */
package com.weltevio.bustracker.activities.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.bus.client.mobile.core.lib.common.platform.utils.AvatarRequest
import app.bus.client.mobile.core.lib.common.platform.utils.ImageOptions.ImageShape
import app.bus.client.mobile.core.lib.common.platform.utils.image.AvatarLoader
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager
import com.quatador.mobile.platform.phoenix.core.f6
import nexti.android.bustaipei.R

class BusPhoenixPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // The lookup runs on every bind, so the row reflects the account state at the time it is
        // bound.
        AccountManager.forContext(holder.itemView.context)
            .getPhoenixAccount(holder.itemView.context).let { phoenixAccount: f6? ->
                val iv = holder.findViewById(R.id.avatar_imageview) as ImageView
                val nameTv = holder.findViewById(R.id.title) as TextView
                val emailTv = holder.findViewById(R.id.summary) as TextView
                if (phoenixAccount != null) {
                    // A null m() becomes an empty string before loading; the request passes
                    // ic_profile_avatar and the CIRCLE shape.
                    AvatarLoader.load(iv, phoenixAccount.m() ?: "", AvatarRequest(R.drawable.ic_profile_avatar, ImageShape.CIRCLE))
                    nameTv.text = phoenixAccount.h()
                    emailTv.text = phoenixAccount.d()
                } else {
                    // Each field is set in both branches, so a reused holder never keeps values
                    // from an earlier bind.
                    iv.setImageResource(R.drawable.ic_profile_avatar)
                    nameTv.setText(R.string.pref_account_login_title)
                    emailTv.setText(R.string.pref_account_login_summary)
                }
            }
    }
}
