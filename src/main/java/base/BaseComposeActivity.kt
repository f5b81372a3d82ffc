package base

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the screens drawn wholly in Compose: an AppCompat activity (so the app theme and the
 * action bar calls of the shared helpers apply) without the banner layout of BaseActivity.
 */
abstract class BaseComposeActivity : AppCompatActivity()
