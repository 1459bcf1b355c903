// Stand-in for the uni-app x runtime's UTSArray and Map (the host program, which no registry
// serves), with only the members that the plugins call.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
	constructor() : super()
	constructor(items: Collection<E>) : super(items)

	val length: Number
		get() = size

	fun push(vararg items: E): Number {
		addAll(items.asList())
		return size
	}

	operator fun get(index: Number): E = get(index.toInt())

	operator fun set(index: Number, value: E) {
		set(index.toInt(), value)
	}

	/**
	 * Unlike JavaScript's splice, a deleteCount running past the end throws from removeAt instead
	 * of clamping, and nothing can be inserted.
	 */
	fun splice(start: Number, deleteCount: Number): UTSArray<E> {
		val removed = UTSArray<E>()
		repeat(deleteCount.toInt()) { removed.add(removeAt(start.toInt())) }
		return removed
	}
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

open class Map<K, V>() {
	private val entries = LinkedHashMap<K, V>()

	@Suppress("UNCHECKED_CAST")
	constructor(pairs: Iterable<Iterable<*>>) : this() {
		for (pair in pairs) {
			val items = pair.toList()
			entries[items[0] as K] = items[1] as V
		}
	}

	operator fun get(key: K): V? = entries[key]
	fun set(key: K, value: V): Map<K, V> {
		entries[key] = value
		return this
	}
	fun has(key: K): Boolean = entries.containsKey(key)
	fun clear() = entries.clear()
	fun forEach(callback: (value: V, key: K) -> Unit) {
		for ((key, value) in entries.entries.toList()) callback(value, key)
	}
}
