package com.telmetra.app

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Serves the one staged share card (res/xml/share_card_paths.xml) to the app picked to share it. */
class ShareCardProvider : FileProvider() {
  companion object {
    @Volatile
    private var staged: File? = null

    /** Writes the card as the one staged file, replacing an earlier one, and returns its content URI. */
    fun stagePng(context: Context, bytes: ByteArray): Uri {
      val file = File(File(context.cacheDir, "share_cards").apply { mkdirs() }, "card.png")
      file.writeBytes(bytes)
      staged = file
      return getUriForFile(context, "${context.packageName}.sharecard", file)
    }

    fun clearStaged() {
      staged?.delete()
      staged = null
    }
  }
}
