package it.brarotix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Colori di sfondo possibili per gli avatar con le iniziali. */
private val AvatarPalette = listOf(
    Color(0xFF0E6B62), Color(0xFF2563EB), Color(0xFFB5470B), Color(0xFF7C3AED),
    Color(0xFF0891B2), Color(0xFFBE185D), Color(0xFF15803D), Color(0xFFB45309)
)

/** Forma delle "card" di sezione. */
val CardShapeLarge: RoundedCornerShape = RoundedCornerShape(20.dp)

/**
 * Iniziali di un nome: con una sola parola le sue prime due lettere, altrimenti
 * l'iniziale della prima e dell'ultima parola; "?" se il nome è vuoto.
 */
fun initials(name: String): String {
    // A blank name splits to [""], which the filter drops, giving "?".
    val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    return when {
        parts.isEmpty() -> "?"
        // "Mario" gives "MA".
        parts.size == 1 -> parts[0].take(2).uppercase(Locale.ITALY)
        else -> (parts.first().take(1) + parts.last().take(1)).uppercase(Locale.ITALY)
    }
}

/**
 * Un colore STABILE per una persona: si ricava dal nome, quindi non cambia mai da solo.
 */
fun avatarColor(seed: String): Color {
    // Gives the same index the loop would for no characters.
    if (seed.isEmpty()) return AvatarPalette[0]
    // Hash polinomiale in base 31, reso non negativo prima del modulo.
    var h = 0
    for (c in seed) h = 31 * h + c.code
    // Overflow wraps, and masking the sign bit keeps the index within 0..7; "A" gives 65 % 8 = 1.
    return AvatarPalette[(Int.MAX_VALUE and h) % AvatarPalette.size]
}

/** Cerchietto con le iniziali. */
@Composable
fun InitialsAvatar(
    name: String,
    size: Dp = 48.dp,
    fontSize: TextUnit = 18.sp,
    shape: Shape = CircleShape,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(size)
            .background(avatarColor(name), shape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = initials(name),
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold
        )
    }
}

/** Formatta un importo in centesimi come "€ 1234,56". */
fun formatMoney(cents: Long): String =
    String.format(Locale.ITALY, "€ %.2f", cents / 100.0)

/** Legge un importo digitato in euro (virgola o punto) e lo restituisce in centesimi. */
fun euroToCents(text: String): Long {
    val cleaned = text.replace("€", "").replace(",", ".").trim()
    // Empty or unparseable text yields 0, the same as a real zero; "3,5" gives 350.
    return cleaned.toDoubleOrNull()?.let { Math.round(it * 100) } ?: 0L
}

/**
 * Zero shows as an empty field, and the comma output parses back through euroToCents.
 */
fun centsToEuroInput(cents: Long): String =
    if (cents == 0L) "" else String.format(Locale.ITALY, "%.2f", cents / 100.0)

/**
 * Uses the device's default time zone.
 */
fun formatDate(millis: Long): String =
    SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(Date(millis))
