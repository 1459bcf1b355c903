// Stand-in for the uni-app x runtime's globals (the host program, which no registry serves): JSON,
// handing on to org.json, Date, console, setTimeout on the main thread and the String helpers.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
	fun parse(text: String): Any? = fromJson(JSONTokener(text).nextValue())

	fun stringify(value: Any?): String {
		val json = toJson(value)
		return when (json) {
			is String -> JSONObject.quote(json)
			is Number -> JSONObject.numberToString(json)
			// org.json escapes "/", which JavaScript's JSON.stringify leaves as it is.
			else -> json.toString().replace("\\/", "/")
		}
	}

	private fun fromJson(value: Any?): Any? = when (value) {
		is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj.set(it, fromJson(value.get(it))) } }
		is JSONArray -> UTSArray<Any?>().also { arr -> for (i in 0 until value.length()) arr.add(fromJson(value.get(i))) }
		JSONObject.NULL -> null
		else -> value
	}

	private fun toJson(value: Any?): Any? = when (value) {
		null -> JSONObject.NULL
		is UTSJSONObject -> toJsonObject(value.entries)
		is UTSObject -> toJsonObject(value.properties())
		is kotlin.collections.Map<*, *> -> toJsonObject(value)
		is Iterable<*> -> JSONArray().also { arr -> value.forEach { arr.put(toJson(it)) } }
		is String, is Number, is Boolean -> value
		else -> value.toString()
	}

	private fun toJsonObject(map: kotlin.collections.Map<*, *>): JSONObject {
		val obj = JSONObject()
		for ((key, item) in map) if (item != null && item !is Function<*>) obj.put(key.toString(), toJson(item))
		return obj
	}
}

/**
 * Holds only its creation time; unlike a JavaScript Date, it takes no timestamp argument.
 */
class Date {
	private val time: Long = System.currentTimeMillis()

	fun getTime(): Number = time

	companion object {
		fun now(): Number = System.currentTimeMillis()
	}
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

private var nextTimerId = 0

/**
 * The id is a bare counter with no link to the posted callback, unlike a JavaScript timer id,
 * which clearTimeout cancels.
 */
fun setTimeout(callback: () -> Unit, delay: Number): Number {
	Handler(Looper.getMainLooper()).postDelayed(callback, delay.toLong())
	nextTimerId += 1
	return nextTimerId
}

fun String.split(separator: String): UTSArray<String> = UTSArray(this.split(separator, ignoreCase = false))
fun String.includes(search: String): Boolean = this.contains(search)
fun String.toLowerCase(): String = this.lowercase()
