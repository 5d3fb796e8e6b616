// Stand-in for the host runtime's UTS library (served by no registry): the members that the UTS
// module calls, and the host's side of them (its running activity and its activity results).
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import java.io.File

annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** A JS function handed in by the page. */
abstract class UTSCallback {
	abstract fun invoke(vararg args: Any?): Any?
}

fun <T> utsArrayOf(vararg items: T): MutableList<T> = items.toMutableList()

/** A JS Map, built from [key, value] pairs. */
@Suppress("UNCHECKED_CAST")
open class Map<K, V>(entries: List<List<Any?>>) : LinkedHashMap<K, V>() {
	init {
		for (entry in entries) put(entry[0] as K, entry[1] as V)
	}
}

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object UTSAndroid {
	/** The host's running entry activity; it also hands every activity result to the listeners. */
	internal var activity: Activity? = null
	internal val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

	fun getUniActivity(): Activity? = activity

	fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		activityResultListeners.add(listener)
	}

	fun offAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		activityResultListeners.remove(listener)
	}

	/** An absolute path stays; any other is taken inside the app's files folder. */
	fun convert2AbsFullPath(path: String): String =
		if (File(path).isAbsolute) path else File(activity!!.filesDir, path).path
}
