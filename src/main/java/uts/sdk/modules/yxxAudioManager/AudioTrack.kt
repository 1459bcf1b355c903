package uts.sdk.modules.yxxAudioManager

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 当前音频内容
 */
open class AudioTrack(
	/**
	 * 课程ID
	 */
	@JsonNotNull
	open var courseId: Number,
	/**
	 * 课程文件ID
	 */
	@JsonNotNull
	open var courseFileId: Number,
	/**
	 * 音频地址
	 */
	@JsonNotNull
	open var url: String,
	/**
	 * 播放器显示标题
	 */
	open var title: String? = null,
	/**
	 * 章节号+文件名
	 */
	open var artist: String? = null,
	/**
	 * 封面
	 */
	open var cover: String? = null
) : UTSObject()
