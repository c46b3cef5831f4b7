/*
 * Copies the image behind a content Uri into avatars/<uid>.jpg in app storage, replacing any
 * earlier avatar for that uid. It creates the folder on first use and returns the written file.
 */
package com.evvator.ai

import android.net.Uri
import java.io.File

internal fun MainActivity.saveAvatarFile(uid: String, uri: Uri): File {
  val dir = File(filesDir, "avatars")
  if (!dir.exists()) dir.mkdirs()
  val file = File(dir, "$uid.jpg")
  // When the resolver yields no stream, the elvis branch throws; otherwise both streams are closed
  // by use.
  contentResolver.openInputStream(uri)?.use { input ->
    file.outputStream().use { output -> input.copyTo(output) }
  } ?: throw IllegalStateException("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247")
  return file
}
