/*
 * Turns timestamps, either ISO-8601 strings or epoch seconds, into display text in the device's
 * default time zone. The string formatters go through parse and return an empty string when it
 * yields null, while the epoch overloads return empty only for a null argument.
 */
package com.velnerio.telexo.mail

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Formatage des dates ISO en fuseau local. */
object MailDate {

    /**
     * Null or empty input returns null, and so does any text that fails both parse attempts, so
     * callers never see an exception.
     */
    fun parse(iso: String?): Instant? {
        if (iso.isNullOrEmpty()) return null
        return try {
            Instant.parse(iso)
        } catch (e: Exception) {
            // Date SQL sans suffixe de fuseau ("2026-07-31 14:35:09")
            try { Instant.parse(iso.replace(" ", "T") + "Z") } catch (e2: Exception) { null }
        }
    }

    /** Heure courte pour aujourd'hui, "d MMM" sinon. */
    fun short(iso: String?): String {
        val instant = parse(iso) ?: return ""
        val zone = ZoneId.systemDefault()
        // The comparison uses calendar dates in the local zone, so a message sent minutes before
        // local midnight shows as "d MMM" just after midnight.
        val sameDay = instant.atZone(zone).toLocalDate() == LocalDate.now(zone)
        return if (sameDay) {
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(zone).format(instant)
        } else {
            DateTimeFormatter.ofPattern("d MMM").withZone(zone).format(instant)
        }
    }

    /** Date complète (jour, date et heure). */
    fun full(iso: String?): String {
        val instant = parse(iso) ?: return ""
        // The day and month names follow the default locale, and the quoted 'à' is printed
        // literally.
        return DateTimeFormatter.ofPattern("EEEE d MMMM yyyy 'à' HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(instant)
    }

    /** Date longue lisible ("26 juillet 2026, 09:12"). */
    fun long(iso: String?): String {
        val instant = parse(iso) ?: return ""
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(instant)
    }

    // ── Epoch secondes ─────────────────────────────────────────────────────────

    /** Heure courte pour aujourd'hui, "d MMM" sinon. */
    fun short(epochSeconds: Long?): String {
        epochSeconds ?: return ""
        // This uses the same today-or-other-day rule as short(String), through shortInstant.
        return shortInstant(java.time.Instant.ofEpochSecond(epochSeconds))
    }

    /** Date longue lisible ("26 juillet 2026, 09:12"). */
    fun long(epochSeconds: Long?): String {
        epochSeconds ?: return ""
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
            .format(java.time.Instant.ofEpochSecond(epochSeconds))
    }

    private fun shortInstant(instant: Instant): String {
        val zone = ZoneId.systemDefault()
        val sameDay = instant.atZone(zone).toLocalDate() == LocalDate.now(zone)
        return if (sameDay) {
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(zone).format(instant)
        } else {
            DateTimeFormatter.ofPattern("d MMM").withZone(zone).format(instant)
        }
    }
}
