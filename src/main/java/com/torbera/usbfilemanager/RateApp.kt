/*
 * Sends the user from the main screen to the app's store listing.
 */
package com.torbera.usbfilemanager

import com.torbera.commons.WriteReviewHelper

/**
 * Passes the activity so WriteReviewHelper.openStoreListing can open the store listing from it.
 */
fun rateApp(activity: MainActivity) {
	WriteReviewHelper.openStoreListing(activity)
}
