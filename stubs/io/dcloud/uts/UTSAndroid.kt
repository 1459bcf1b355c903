// Stand-in for the uni-app x runtime's UTSAndroid (the host program, which no registry serves):
// the host hands it the application and the current activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
	private var appContext: Context? = null
	private var uniActivity: Activity? = null

	fun setHost(context: Context?, activity: Activity?) {
		appContext = context
		uniActivity = activity
	}

	fun getAppContext(): Context? = appContext
	fun getUniActivity(): Activity? = uniActivity
}
