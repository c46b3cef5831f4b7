/*
 * Loads the service QR bitmap on the IO dispatcher through fetchServiceQr with the given cache
 * file. It then shows the bitmap in the ImageView.
 */
package com.evvator.ai

import android.widget.ImageView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.showServiceQr(image: ImageView, cache: File) {
  // A null bitmap returns early and leaves the view's current image unchanged.
  val bitmap = withContext(Dispatchers.IO) { fetchServiceQr(cache) } ?: return
  image.setImageBitmap(bitmap)
}
