package com.callavia.android.feed.model

// position: seconds into the video
data class Marker(val assetId: String, val position: Int)
