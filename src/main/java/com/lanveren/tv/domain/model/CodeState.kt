/*
 * Enum of five code states; ordinal follows declaration order.
 */
package com.lanveren.tv.domain.model

enum class CodeState { PENDING, OPENED, APPROVED, DENIED, EXPIRED }
