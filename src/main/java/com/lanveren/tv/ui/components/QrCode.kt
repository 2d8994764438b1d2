/*
 * Draws text as a QR code on a Canvas, using the bit matrix from ZXing's QRCodeWriter. Encoding is
 * remembered per text, so recomposition does not re-encode, and each dark module becomes one
 * filled square scaled to fit the padded canvas.
 */
package com.lanveren.tv.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** A QR code of [text], black modules on white; its content description is the text. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // Size 0 gives one matrix cell per module, with a one-module quiet zone.
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1)) }
    Canvas(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(8.dp)
            .semantics { contentDescription = text },
    ) {
        // Square cells sized to fit every column into the shorter side, e.g. a 200px square with
        // 25 columns gives 8px cells; on a non-square canvas the code sits at the top-left.
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // A true cell is a dark module; false cells are left as the white background.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
