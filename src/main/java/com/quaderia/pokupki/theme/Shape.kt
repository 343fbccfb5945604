package com.quaderia.pokupki.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val cardShape: Shape = RoundedCornerShape(24.dp)

val pillShape: Shape = RoundedCornerShape(percent = 50)

val fabShape: Shape = RoundedCornerShape(16.dp)
