package com.obdaro.android.mln.audio.data

import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.uri.MlnUri
import java.io.Serializable

/** An audio stream to play: where it streams from and how its player names it; the subcategory is not kept across saves. */
class PlayableAudioEntry(
        val streamUrl: String,
        val imageUrl: String?,
        val label: String,
        val title: String?,
        @Transient val subcategory: Subcategory?,
        val uri: MlnUri
) : Serializable
