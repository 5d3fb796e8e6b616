/*
 * JSON-object form of the save options with UTSCallback callbacks. ZFileSaveByJs copies its fields
 * into an Option and forwards every callback result.
 */
package uts.sdk.modules.zFileSave

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class OptionJSONObject : UTSJSONObject() {

	/**
	 * The path must be set before ZFileSaveByJs reads it, or the lateinit access throws.
	 */
	open lateinit var path: String

	open var name: String? = null
	
	open var mimeType: String? = null

	/**
	 * 接口调用成功的回调函数
	 */
	open var success: UTSCallback? = null

	/**
	 * 接口调用失败的回调函数
	 */
	open var fail: UTSCallback? = null

	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）
	 */
	open var complete: UTSCallback? = null

}
