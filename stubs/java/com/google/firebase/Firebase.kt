/*
 * Stand-in for the Firebase entry point (com.google.firebase:firebase-common-ktx), which can't be
 * had here: the receiver of the product extensions, such as Firebase.analytics.
 */
package com.google.firebase

object Firebase
