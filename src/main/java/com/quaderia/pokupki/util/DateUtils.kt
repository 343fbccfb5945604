package com.quaderia.pokupki.util

import com.quaderia.pokupki.data.model.ShoppingList
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object DateUtils {

    /**
     * Returns today on Saturday or Sunday, otherwise the coming Saturday. For example, a Wednesday
     * maps to the Saturday three days later, and a Sunday maps to itself rather than the following
     * Saturday.
     */
    fun getWeekendDate(): LocalDate {
        val date = LocalDate.now()
        // If current date is Sat or Sun, weekend is "today"
        if (date.dayOfWeek == DayOfWeek.SATURDAY || date.dayOfWeek == DayOfWeek.SUNDAY) {
            return date
        }
        // Next Saturday
        return date.with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
    }

    fun isToday(date: LocalDate): Boolean {
        return date == LocalDate.now()
    }

    fun isTomorrow(date: LocalDate): Boolean {
        return date == LocalDate.now().plusDays(1)
    }

    /**
     * True only for the single date getWeekendDate returns, so on a Saturday the next day, Sunday,
     * compares false.
     */
    fun isUpcomingWeekend(date: LocalDate): Boolean {
        return date == getWeekendDate()
    }

    /**
     * Null gives "Без даты". The relative labels win over the weekday form, and other dates render
     * like "Вторник, 24 марта".
     */
    fun formatDateReadable(date: LocalDate?, locale: Locale = Locale("ru")): String {
        if (date == null) return "Без даты"
        val now = LocalDate.now()
        val tomorrow = now.plusDays(1)
        val yesterday = now.minusDays(1)

        return when (date) {
            now -> "Сегодня"
            tomorrow -> "Завтра"
            yesterday -> "Вчера"
            else -> {
                val dayOfWeek = date.dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, locale)
                // The standalone Russian weekday name may come back lowercase, so only its first
                // character is title-cased.
                val capitalizedDayOfWeek = dayOfWeek.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(locale) else it.toString()
                }
                val monthDesc = date.format(DateTimeFormatter.ofPattern("d MMMM", locale))
                "$capitalizedDayOfWeek, $monthDesc"
            }
        }
    }

    /**
     * Formats a list record for UI presentation.
     * - title: Trimmed title if a custom name is specified; otherwise, a date description.
     * - subtitle: Secondary attributes (date, location) joined with " • ".
     */
    fun formatListDisplay(list: ShoppingList, locale: Locale = Locale("ru")): Pair<String, String> {
        // A blank title such as "  " counts as no title; a real title is shown trimmed.
        val hasTitle = !list.title.isNullOrBlank()
        val customTitle = list.title?.trim() ?: ""
        val location = list.location?.trim() ?: ""

        if (list.date == null) {
            val primaryTitle = if (hasTitle) customTitle else "Без даты"
            // Without a date, a titled list still says "Без даты" in the subtitle, while an
            // untitled list already shows it as the title.
            val secondary = when {
                hasTitle && location.isNotEmpty() -> "Без даты • $location"
                hasTitle -> "Без даты"
                location.isNotEmpty() -> location
                else -> ""
            }
            return Pair(primaryTitle, secondary)
        }

        // Non-null here because the null case returned above.
        val date = list.date!!
        val now = LocalDate.now()
        val tomorrow = now.plusDays(1)
        val dateNum = date.format(DateTimeFormatter.ofPattern("d MMMM", locale))

        // Day of week prefix
        val dayOfWeek = date.dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, locale)
        val capitalizedDayOfWeek = dayOfWeek.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(locale) else it.toString()
        }

        // Unlike formatDateReadable, there is no "Вчера" label, so yesterday shows as a weekday
        // and date.
        val shortDateName = when (date) {
            now -> "Сегодня"
            tomorrow -> "Завтра"
            else -> "$capitalizedDayOfWeek, $dateNum"
        }

        return if (hasTitle) {
            // Custom name as title; relative dates get the date number in parentheses
            val attributes = mutableListOf<String>()
            
            // Relative labels get the date number appended, for example "Сегодня (24 марта)".
            // Other dates already include it.
            attributes.add(if (date == now || date == tomorrow) "$shortDateName ($dateNum)" else shortDateName)
            if (location.isNotEmpty()) attributes.add(location)

            Pair(customTitle, attributes.joinToString(" • "))
        } else {
            // Default presentation for list without custom name: 
            // MainTitle is: "Вторник, 24 марта" or "Сегодня"
            // Attributes include the date number for today/tomorrow and the location
            val attributes = mutableListOf<String>()
            // The number is added only where the title is "Сегодня" or "Завтра"; otherwise the
            // title already carries it.
            if (date == now || date == tomorrow) attributes.add(dateNum)
            if (location.isNotEmpty()) attributes.add(location)

            Pair(shortDateName, attributes.joinToString(" • "))
        }
    }

    /**
     * Sorts lists in this order:
     * 1. Today
     * 2. Upcoming Dates (soonest first)
     * 3. No Date
     * 4. Past Lists (Recent first)
     *
     * Tie breaking rules:
     * - Within Today and No Date, lists are ordered by ascending creation timestamp.
     */
    fun sortShoppingLists(lists: List<ShoppingList>): List<ShoppingList> {
        // Read once so every comparison in one sort uses the same day, even across midnight.
        val today = LocalDate.now()

        fun getListRank(date: LocalDate?): Int {
            return when {
                date != null && date == today -> 0 // Rank 0: Today
                date != null && date > today -> 1  // Rank 1: Future
                date == null -> 2                  // Rank 2: No Date
                else -> 3                         // Rank 3: Past
            }
        }

        // sortedWith is stable, so lists with equal keys, such as two future lists on the same
        // date, keep their input order.
        return lists.sortedWith { a, b ->
            val rankA = getListRank(a.date)
            val rankB = getListRank(b.date)

            if (rankA != rankB) {
                rankA.compareTo(rankB)
            } else {
                when (rankA) {
                    0 -> a.createdAt.compareTo(b.createdAt)                   // Rank 0: Ascending creation time
                    // The today fallback never applies, because rank 1 implies a non-null date; it
                    // only satisfies the type.
                    1 -> (a.date ?: today).compareTo(b.date ?: today)         // Rank 1: Soonest date first
                    2 -> a.createdAt.compareTo(b.createdAt)                   // Rank 2: Ascending creation time
                    else -> (b.date ?: today).compareTo(a.date ?: today)      // Rank 3: Most recent date first
                }
            }
        }
    }
}
