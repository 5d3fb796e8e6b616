// Stand-in for the host runtime's entry activity (served by no registry): the app's launcher, the
// activity that UTSAndroid.getUniActivity() answers while it runs, and the one that hands each of
// its activity results to the UTSAndroid.onAppActivityResult listeners.
package io.dcloud

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

open class PandoraEntryActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.activity = this
		UTSAndroid.activityResultListeners.clear()
	}

	override fun onDestroy() {
		UTSAndroid.activity = null
		super.onDestroy()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		UTSAndroid.activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
	}
}
