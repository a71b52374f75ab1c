package extensions

import com.torbera.commons.MyMainActivity
import config.ConfigLoader

/** Puts the activity back to loading its ads, as after the ad-blocker dialog. */
fun MyMainActivity.setLoading() = ConfigLoader.load(this)
