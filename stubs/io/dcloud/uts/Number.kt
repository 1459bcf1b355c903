// Stand-in for the uni-app x runtime's Number helpers (the host program, which no registry serves):
// JS-style arithmetic on kotlin.Number, written from the plugins' calls. Whole results stay whole
// numbers, so they print with no fraction.
package io.dcloud.uts

private fun jsNumber(value: Double): Number {
	if (value % 1.0 != 0.0 || value.isInfinite()) return value
	if (value >= Int.MIN_VALUE && value <= Int.MAX_VALUE) return value.toInt()
	return value.toLong()
}

operator fun Number.plus(other: Number): Number = jsNumber(this.toDouble() + other.toDouble())
operator fun Number.minus(other: Number): Number = jsNumber(this.toDouble() - other.toDouble())
operator fun Number.div(other: Number): Number = jsNumber(this.toDouble() / other.toDouble())
operator fun Number.rem(other: Number): Number = jsNumber(this.toDouble() % other.toDouble())
operator fun Number.compareTo(other: Number): Int = this.toDouble().compareTo(other.toDouble())

fun Number.toString(radix: Number): String {
	val value = this.toDouble()
	if (value % 1.0 == 0.0 && !value.isInfinite()) return java.lang.Long.toString(value.toLong(), radix.toInt())
	// Fractions come out in base ten whatever the radix, unlike JavaScript.
	return value.toString()
}

fun numberEquals(a: Any?, b: Any?): Boolean {
	if (a is Number && b is Number) return a.toDouble() == b.toDouble()
	return a == b
}

object Math {
	fun floor(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble()))
}
