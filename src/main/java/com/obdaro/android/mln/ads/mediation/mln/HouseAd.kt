package com.obdaro.android.mln.ads.mediation.mln

/** One house ad as the house-ad server answers: its image, its size in dp, and the page a tap opens. */
class HouseAd(val id: String, val imageUrl: String, val link: String, val width: Int, val height: Int)
