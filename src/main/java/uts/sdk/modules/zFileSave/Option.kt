/*
 * Options for ZFileSave: the source path, an optional suggested name and MIME type, and callbacks
 * that successCB and failCB clear after use.
 */
package uts.sdk.modules.zFileSave

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class Option (
	@JsonNotNull
	open var path: String,
	
	open var name: String? = null,
	
	open var mimeType: String? = null,

	open var success: ((res: Any) -> Unit)? = null,
	open var fail: ((err: Fail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null,
) : UTSObject() {
	
}
