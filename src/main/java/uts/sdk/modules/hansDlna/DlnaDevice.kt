/*
 * Describes one DLNA device. Five string fields are required, since each has a non-null type with
 * no default and is marked @JsonNotNull. The other four, manufacturer, model and the two control
 * URLs, default to null when not supplied.
 */
package uts.sdk.modules.hansDlna

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class DlnaDevice (
    /** 设备唯一ID（UDN） */
    @JsonNotNull
    var id: String,
    
    /** USN */
    @JsonNotNull
    var usn: String,
    
    /** SearchTarget */
    @JsonNotNull
    var st: String,
    
    /** 描述文件地址 */
    @JsonNotNull
    var location: String,
    
    /** 设备名称 */
    @JsonNotNull
    var friendlyName: String,
    
    /** 厂商 */
    var manufacturer: String? = null,
    
    /** 型号 */
    var modelName: String? = null,
    
    /** AVTransport 控制地址 */
    var avTransportControlURL: String? = null,
    
    /** RenderingControl 控制地址 */
    var renderingControlURL: String? = null
) : UTSObject()
