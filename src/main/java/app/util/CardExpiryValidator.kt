package app.util

import java.util.Calendar

object CardExpiryValidator {

    fun isValidExpiry(month: Int, year: Int): Boolean {
        if (month < 1 || year < 1) return false
        if (month > 12) return false

        val currentCal = Calendar.getInstance()

        // Calendar.MONTH is zero-based, hence the +1.
        val currentMonth = currentCal.get(Calendar.MONTH) + 1
        var currentYear = currentCal.get(Calendar.YEAR)

        // two-digit years are compared against the current year minus 2000
        if (year < 100)
            currentYear -= 2000


        return when {
            // A card is valid through the end of its expiry month.
            currentYear == year -> currentMonth <= month
            else -> currentYear < year
        }
    }
}
