/*
 * Copies an existing local file to a location the user picks in the system create-document picker,
 * and reports the outcome through callbacks. ZFileSave resolves the input with getResourcePath and
 * checks that the file exists. It then launches the picker and registers a one-shot
 * activity-result listener. That listener reads the whole file and writes it to the URI that comes
 * back. successCB and failCB call success or fail first and complete second, then clear the path
 * and those callbacks on the Option. ZFileSaveByJs turns a JSON-style option object into an Option
 * and forwards it.
 */
package uts.sdk.modules.zFileSave

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf
import java.io.File
import java.io.FileInputStream

val uniErrorSubject = "z-file-save"

/**
 * FailImpl reads its errMsg from this map by code, so a code passed to failCB should have an entry
 * here.
 */
val myAPIErrors: Map<Number, String> = Map(
	utsArrayOf(
		utsArrayOf( 9010001,"保存失败：类型不对"),
		utsArrayOf( 9010002,"保存失败：缺少文件路径"),
		utsArrayOf( 9010003,"保存失败：文件路径不正确"),
		utsArrayOf( -1, "当前不支持"),
		utsArrayOf( -2, "用户取消保存文件"),

	)
)

 fun getResourcePath(path:String):String? {
	// 用户直接传递的网络链接或者base64 
	if (path.startsWith("http") || path.startsWith("<svg") || path.startsWith("data:image/")){		
		return null
	}
	// file 文件
	if (path.startsWith("file://")){		
		return path.substring(7)
	}
	
	// unifile文件
	if (path.startsWith("unifile://")){		
		return UTSAndroid.convert2AbsFullPath(path)
	} 
	
	// 本地文件路径
    return UTSAndroid.convert2AbsFullPath(path)
}
fun getMimeType(file: File): String {
    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.name)
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
    return mimeType ?: "*/*"
}
fun successCB(options: Option) {
    options.success?.invoke("保存成功")
    options.complete?.invoke("保存成功")
    // 释放内存
    options.path = ""
    // Only success and complete are cleared here, so a repeated successCB invokes nothing.
    options.success = null
	options.complete = null
}
/**
 * The code becomes a FailImpl, so its message comes from myAPIErrors.
 */
fun failCB(options: Option, code:Number) {
    val err = FailImpl(code)
    options.fail?.invoke(err)
    options.complete?.invoke(err)
    // 释放内存
    options.path = ""
    options.fail = null
	options.complete = null
}
fun ZFileSave(options:Option) {
	// 获取文件路径
	val path = options.path
	val absPath = getResourcePath(path)
	if(absPath == null){
		// Inputs that cannot be read as a local path are reported with the same code as a missing
		// file.
		failCB(options,9010003)
		return
	}
	
	val file = File(absPath)
	if(!file.exists()){
		failCB(options,9010003)
		return
	}
    // 创建一个intent
    try{

	val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
	intent.addCategory(Intent.CATEGORY_OPENABLE)
	// 你也可以根据需求设定自己的mimeType
	intent.type = options.mimeType ?: getMimeType(file)
	// The title is only the suggested name in the picker, and it defaults to the source file's
	// name.
	intent.putExtra(Intent.EXTRA_TITLE, options.name ?: file.name )
	val REQUEST_CODE_SAVE_FILE = 42
	// If no activity is available, the exception lands in the outer catch and is reported as -1.
	UTSAndroid.getUniActivity()!!.startActivityForResult(intent, REQUEST_CODE_SAVE_FILE)

    // The result arrives later through this listener and is matched by the request code passed to
    // startActivityForResult. The listener removes itself once its result has come.
    lateinit var onResult: (Int, Int, Intent?) -> Unit
    // The lateinit declaration lets the lambda refer to itself, so it can pass itself to
    // offAppActivityResult.
    onResult = onAppActivityResult@{ requestCode: Int, resultCode: Int, data: Intent? ->
        if (requestCode == REQUEST_CODE_SAVE_FILE) {
            UTSAndroid.offAppActivityResult(onResult)
            // A cancelled picker is reported as -2, user cancelled.
            if (resultCode == Activity.RESULT_CANCELED) {
				failCB(options,-2)
            	return@onAppActivityResult
			}
            // 获取文件
            var dataBuffer: ByteArray? = null
            try {
                // 读取文件
                dataBuffer = FileInputStream(file).use { fis -> fis.readBytes() }
            } catch (err: Throwable) {
                console.log(err)
                failCB(options,9010003)
            }

            // A file that yields zero bytes is treated as failure 9010003 rather than saved as an
            // empty document.
            if ((dataBuffer?.size ?: 0) > 0) {
                try {
					if(data != null){
						val uri = data.data!!
						val outputStream = UTSAndroid.getUniActivity()!!.contentResolver.openOutputStream(uri)
						outputStream?.use { it.write(dataBuffer!!) }
						successCB(options)
					}else{
						// A null result intent is reported as -1.
						failCB(options,-1)
					}
					
                } catch (err: Throwable) {
                    console.log(err)
					failCB(options,-1)
                }
            }else{
            	failCB(options,9010003)
            }

        }
    }
    // The listener is registered right after the picker is started, and the result only arrives
    // later through this callback.
    UTSAndroid.onAppActivityResult(onResult)
    }catch(err: Throwable) {
		console.log(err)
		failCB(options,-1)
	}
	
}

fun ZFileSaveByJs(options:OptionJSONObject) {
	// Each JS callback is wrapped so that a null callback on the JSON object is simply skipped.
	ZFileSave(Option(
		path = options.path,
		name = options.name,
		mimeType = options.mimeType,
		success = { res ->
			options.success?.invoke(res)
		},
		fail = { err ->
			options.fail?.invoke(err)
		},
		complete = { res ->
			options.complete?.invoke(res)
		}
	))
}
