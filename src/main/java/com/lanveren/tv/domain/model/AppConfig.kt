/*
 * Every field has a default, so AppConfig() alone yields a complete configuration.
 */
package com.lanveren.tv.domain.model

data class AppConfig(
    val bot: String = "ExampleApp_Bot",
    val tvUrl: String = "streaming.example/tv",
    val deviceLimit: Int = 3,
    val support: String = "https://t.me/example_support",
)
