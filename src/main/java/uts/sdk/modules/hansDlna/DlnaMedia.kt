package uts.sdk.modules.hansDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Media to cast; url is required, title and mimeType are optional.
 */
open class DlnaMedia (
    /** 媒体地址 */
    @JsonNotNull
    var url: String,

    /** 标题 */
    var title: String? = null,

    /** MIME 类型 */
    var mimeType: String? = null
) : UTSObject()
