/*
 * Enum with exactly two constants, PLAN and ACCESS, selecting a section.
 */
package com.lanveren.tv.ui.profile

enum class Section { PLAN, ACCESS }
