package banner

typealias Modifier = ads.AdConfig
