// Stand-in for the uni-app x runtime's object types (the host program, which no registry serves):
// UTSObject with its properties for JSON, UTSJSONObject, UTSCallback and JsonNotNull, written from
// the plugins' calls.
package io.dcloud.uts

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject {
	/** The object's properties by name, read through their getters. */
	internal fun properties(): LinkedHashMap<String, Any?> {
		val props = LinkedHashMap<String, Any?>()
		for (method in javaClass.methods.sortedBy { it.name }) {
			if (method.parameterCount != 0 || !UTSObject::class.java.isAssignableFrom(method.declaringClass)) continue
			val name = when {
				method.name.startsWith("get") && method.name.length > 3 -> method.name.substring(3).replaceFirstChar { it.lowercase() }
				method.name.startsWith("is") && method.returnType == Boolean::class.javaPrimitiveType -> method.name
				else -> continue
			}
			props[name] = method.invoke(this)
		}
		return props
	}

	override fun toString(): String = JSON.stringify(this)
}

open class UTSJSONObject() {
	internal val entries = LinkedHashMap<String, Any?>()

	constructor(value: Any?) : this() {
		when (value) {
			is UTSJSONObject -> entries.putAll(value.entries)
			is kotlin.collections.Map<*, *> -> value.forEach { (k, v) -> entries[k.toString()] = v }
		}
	}

	fun set(key: String, value: Any?) {
		entries[key] = value
	}
	fun getAny(key: String): Any? = entries[key]
	fun getString(key: String): String? = entries[key] as? String
	fun getBoolean(key: String): Boolean? = entries[key] as? Boolean
	fun getNumber(key: String): Number? = entries[key] as? Number

	override fun toString(): String = JSON.stringify(this)
}

open class UTSCallback(private val body: (args: Array<out Any?>) -> Any?) {
	var fnJS: Any? = null

	operator fun invoke(vararg args: Any?): Any? = body(args)
}
