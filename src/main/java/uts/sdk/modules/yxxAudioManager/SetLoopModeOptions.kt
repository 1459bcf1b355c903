package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 设置循环模式参数
open class SetLoopModeOptions(@JsonNotNull
var isLooping: Boolean = false) : UTSObject()
