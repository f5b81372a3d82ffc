package config

typealias ConfigResult = ads.AdConfig
