/*
 * Activity that hosts MyFollowFragment in the content view, passing it the intent extras built by
 * newIntent with the toolbar enabled.
 */
package com.valsatec.android.podcast.follow.myfollow

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.following.FollowableType

class MyFollowActivity : AppCompatActivity() {

    companion object {

        fun newIntent(
            context: Context,
            types: List<FollowableType>,
        ) = Intent(context, MyFollowActivity::class.java).apply {

            putExtras(
                MyFollowFragment.newArguments(types = types, showToolbar = true)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = intent.extras
        // Without extras there are no fragment arguments, so the activity closes.
        if (args == null) {
            finish()
            return
        }

        // After recreation the fragment manager has already restored the fragment, so adding
        // another would stack a duplicate.
        if (supportFragmentManager.findFragmentById(android.R.id.content) != null) {
            return
        }

        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, MyFollowFragment.newInstance(args))
            .commit()
    }
}
