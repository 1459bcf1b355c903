/*
 * Runs a three-track queue through the yxxAudioManager plugin inside a Robolectric host. The
 * shadow media player reports each track as 30 seconds long. Each step prints its name, issues one
 * plugin call, then advances the host by a set number of milliseconds. State, progress and error
 * listeners print a one-line snapshot whenever they fire. The run ends by reading the state before
 * and after a stop that clears the queue.
 */
package examples

import host.ServiceHost
import host.startHost
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.yxxAudioManager.*

/** Plays a three-track queue through the yxxAudioManager plugin, as a uni-app x page would. */
@RunWith(RobolectricTestRunner::class)
class YxxAudioManagerExample {
	// One line per snapshot: index, course and file ids, title, position over duration in seconds,
	// and the playing, looping and sleep-timer flags.
	private fun show(snapshot: PlaybackStateSnapshot) = "index=${snapshot.index} course=${snapshot.trackCourseId}/${snapshot.trackCourseFileId} " +
		"\"${snapshot.title}\" position=${snapshot.position}s/${snapshot.duration}s playing=${snapshot.isPlaying} " +
		"looping=${snapshot.isLooping} sleepTimer=${snapshot.sleepTimerActive}(${snapshot.sleepTimerRemainingMs}ms)"

	private fun listener(name: String) = UTSCallback { args -> println("$name: ${show(args[0] as PlaybackStateSnapshot)}") }

	@Test
	fun run() {
		startHost()
		val host = ServiceHost(AudioService::class.java)
		val urls = listOf("https://audio.example/ch1.mp3", "https://audio.example/ch2.mp3", "https://audio.example/ch3.mp3")
		// The host's media: each track is 30 seconds long.
		urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(30_000, 0)) }
		onPlaybackStateChangedByJs(listener("onPlaybackStateChanged"))
		onPlaybackProgressByJs(listener("onPlaybackProgress"))
		onPlaybackErrorByJs(listener("onPlaybackError"))

		// The ms argument is how far the host runs after the call, so prepare completions,
		// progress ticks and timers can fire before the next step.
		fun step(name: String, ms: Long, call: () -> Unit) {
			println("-- $name")
			call()
			host.run(ms)
		}
		step("setQueue", 2000) {
			setQueueByJs(SetQueueOptionsJSONObject().apply {
				// The signature is built from course 7 and file ids 101 to 103, matching the
				// tracks built below.
				sid = "course-7"; queueSignature = "7:101,102,103"; listenMode = "list"; isLooping = false
				// mapIndexed gives file ids 101, 102 and 103 and titles Chapter 1 to 3, all under
				// course 7.
				tracks = UTSArray(urls.mapIndexed { i, url -> AudioTrack(7, 101 + i, url, "Chapter ${i + 1}", "Lecturer") })
			})
		}
		step("next", 0) { nextByJs() }
		step("prev", 0) { prevByJs() }
		// In AudioService, a seek to 20 on a prepared player becomes seekTo(20000) in
		// milliseconds.
		step("seek to 20s", 1000) { seekByJs(SeekOptionsJSONObject().apply { position = 20 }) }
		step("pause", 1000) { pauseByJs() }
		step("play", 0) { playByJs() }
		step("setLoopMode", 0) { setLoopModeByJs(SetLoopModeOptionsJSONObject().apply { isLooping = true }) }
		// The host runs 4000 ms against a 3000 ms timer. This lets the service's timeout clear the
		// timer and pause before getState is read.
		step("startSleepTimer 3s", 4000) { startSleepTimerByJs(StartSleepTimerOptionsJSONObject().apply { durationMs = 3000 }) }
		println("getState: ${show(getStateByJs())}")
		// With clearQueue the service empties its tracks, sets index to -1 and stops itself, so
		// the next getState shows no track.
		step("stop", 0) { stopByJs(StopOptionsJSONObject().apply { clearQueue = true }) }
		println("getState: ${show(getStateByJs())}")
	}
}
