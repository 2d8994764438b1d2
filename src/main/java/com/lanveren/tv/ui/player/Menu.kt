/*
 * Defines the Menu enum, whose only constant is AUDIO.
 */
package com.lanveren.tv.ui.player

enum class Menu { AUDIO }
