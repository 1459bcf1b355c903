package host

import android.app.Activity
import android.app.Service
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: hands the runtime stand-in the application and a running activity. */
fun startHost(): Activity {
	// setup() drives the activity through create, start and resume, so the runtime is handed a
	// running activity.
	val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
	UTSAndroid.setHost(RuntimeEnvironment.getApplication(), activity)
	return activity
}

/** Lets the main looper run, in step with the real clock, until done() holds. */
fun waitFor(timeoutMs: Long = 8000, done: () -> Boolean) {
	val end = System.currentTimeMillis() + timeoutMs
	while (!done()) {
		// Checked before each step, so a condition that never holds throws IllegalStateException
		// after timeoutMs (8000 ms by default).
		check(System.currentTimeMillis() < end) { "timed out" }
		// idleFor advances the looper clock by 20 ms and the sleep gives the same 20 ms to threads
		// outside the looper, so both clocks move in step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
		Thread.sleep(20)
	}
}

/** A host callback that keeps the first argument of each call, and prints it under a label. */
class Recorder(private val label: String? = null) {
	val calls = CopyOnWriteArrayList<Any?>()
	val callback = UTSCallback { args ->
		if (label != null) println("$label: ${args.firstOrNull()}")
		calls.add(args.firstOrNull())
	}

	fun await(count: Int = 1): Any? {
		waitFor { calls.size >= count }
		// count is 1-based: await(2) waits for two calls and returns the argument of the second.
		return calls[count - 1]
	}
}

/**
 * The host's part for a service: delivers each Intent that Robolectric recorded as a started
 * service to one instance, as Android would, and lets the main looper run for ms.
 */
class ServiceHost<T : Service>(private val type: Class<T>) {
	var service: T? = null
	private var startId = 0

	fun run(ms: Long = 0) {
		var left = ms
		// The do-while runs at least once, so run(0) still delivers and idles once. For run(250),
		// the steps are 100, 100 and 50 ms.
		do {
			deliver()
			val step = minOf(left, 100L)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
			left -= step
		} while (left > 0)
		// Picks up services started during the last idle.
		deliver()
	}

	private fun deliver() {
		val app = shadowOf(RuntimeEnvironment.getApplication())
		while (true) {
			val intent = app.nextStartedService ?: return
			// One instance is made on the first Intent and reused for later ones until it stops
			// itself.
			val running = service ?: Robolectric.setupService(type).also { service = it }
			// startId keeps counting across instances and is never reset.
			running.onStartCommand(intent, 0, ++startId)
			if (shadowOf(running).isStoppedBySelf) {
				// Nothing else calls onDestroy here. The next Intent makes a new instance.
				running.onDestroy()
				service = null
			}
		}
	}
}
