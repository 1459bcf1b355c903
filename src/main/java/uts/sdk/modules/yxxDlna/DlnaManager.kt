/*
 * Coordinates discovery and control of DLNA renderers through one shared instance. startSearch
 * runs an SsdpClient whose callback parses each new description on a worker thread. On the UI
 * thread, devices offering AVTransport are then stored and reported through onDeviceFound. Control
 * methods find devices in that map through runControl, which sends the UpnpControl command on a
 * new thread, so a device must be found by a search before it can be controlled.
 */
package uts.sdk.modules.yxxDlna

import io.dcloud.uts.Map
import io.dcloud.uts.split
import io.dcloud.uts.UTSAndroid

class DlnaManager {
	companion object {
		private var instance: DlnaManager? = null
		fun getInstance(): DlnaManager {
			if (instance == null) {
				instance = DlnaManager()
			}
			return instance!!
		}
	}

	private var searchOptions: StartSearchOptions? = null
	private var ssdpClient: SsdpClient? = null
	/**
	 * Keyed by the uuid part of the USN, which also becomes the id of each stored device.
	 */
	private var devices: Map<String, DlnaDevice> = Map()

	/**
	 * Clears the known devices and stops any previous client, so each new search starts empty with
	 * a single client.
	 */
	fun startSearch(options: StartSearchOptions) {
		searchOptions = options
		devices.clear()
		if (ssdpClient != null) {
			ssdpClient!!.stop()
		}
		
		// For a USN of "uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1", splitting on "::"
		// keeps "uuid:abc".
		ssdpClient = SsdpClient { location, usn ->
			// usn is like uuid:xxxx::urn:schemas-upnp-org:device:MediaRenderer:1
			// We need to extract uuid
			val uuid = usn.split("::")[0]
			
			// Avoid duplicates
			if (devices.has(uuid)) return@SsdpClient

			// Parse Device XML
			Thread(object: Runnable {
				override fun run() {
					val manager = getInstance()
					// Check if already added to avoid race condition
					if (!manager.devices.has(uuid)) {
						// The network fetch runs here, off the UI thread, and a null result drops
						// the announcement.
						val device = DeviceParser.parse(location)
						if (device != null) {
							// The UDN from the XML is replaced so that the id matches the map key.
							device.id = uuid
							// Filter for MediaRenderer
							if (device.avTransportControlUrl != null) {
								UTSAndroid.getUniActivity()!!.runOnUiThread(object: Runnable {
									override fun run() {
										// Checked again because several announcements for one uuid
										// can each start a thread before any of them has stored
										// the device.
										if (!manager.devices.has(uuid)) {
											manager.devices.set(uuid, device)
											if (manager.searchOptions?.onDeviceFound != null) {
												manager.searchOptions!!.onDeviceFound!!(device)
											}
										}
									}
								})
							}
						}
					}
				}
			}).start()
		}
		ssdpClient!!.start()
	}

	fun stopSearch() {
		if (ssdpClient != null) {
			ssdpClient!!.stop()
			ssdpClient = null
		}
		// onStop is called even when no search was running.
		if (searchOptions?.onStop != null) {
			searchOptions!!.onStop!!()
		}
	}

	fun play(options: PlayOptions) {
		runControl(options.deviceId, { device ->
			UpnpControl.play(device.avTransportControlUrl!!, options.url, options.title ?: "")
			if (options.success != null) options.success!!("Playing")
		}, options.fail)
	}

	fun pause(options: ControlOptions) {
		runControl(options.deviceId, { device ->
			UpnpControl.pause(device.avTransportControlUrl!!)
			if (options.success != null) options.success!!("Paused")
		}, options.fail)
	}

	fun resume(options: ControlOptions) {
		runControl(options.deviceId, { device ->
			UpnpControl.resume(device.avTransportControlUrl!!)
			if (options.success != null) options.success!!("Resumed")
		}, options.fail)
	}

	fun stop(options: ControlOptions) {
		runControl(options.deviceId, { device ->
			UpnpControl.stop(device.avTransportControlUrl!!)
			if (options.success != null) options.success!!("Stopped")
		}, options.fail)
	}

	fun seek(options: SeekOptions) {
		runControl(options.deviceId, { device ->
			UpnpControl.seek(device.avTransportControlUrl!!, options.targetSeconds)
			if (options.success != null) options.success!!("Seeked")
		}, options.fail)
	}

	fun setVolume(options: VolumeOptions) {
		runControl(options.deviceId, { device ->
			if (device.renderingControlUrl != null) {
				UpnpControl.setVolume(device.renderingControlUrl!!, options.volume)
				if (options.success != null) options.success!!("Volume Set")
			} else {
				if (options.fail != null) options.fail!!("RenderingControl service not found")
			}
		}, options.fail)
	}

	/**
	 * An unknown device fails synchronously on the caller's thread. Errors thrown by the action
	 * are posted to the UI thread, while success callbacks run on the worker thread.
	 */
	private fun runControl(deviceId: String, action: (device: DlnaDevice) -> Unit, fail: ((err: Any) -> Unit)?) {
		val device = devices.get(deviceId)
		if (device == null || device.avTransportControlUrl == null) {
			if (fail != null) fail("Device not found or not connected")
			return
		}
		
		Thread(object: Runnable {
			override fun run() {
				try {
					action(device)
				} catch (e: Throwable) {
					if (fail != null) {
						UTSAndroid.getUniActivity()!!.runOnUiThread(object: Runnable {
							override fun run() {
								fail("Control Error: $e")
							}
						})
					}
				}
			}
		}).start()
	}
}
