/*
 * Holds weekday and month names for each language in three styles, built by splitting
 * space-separated word lists into parallel entries.
 */
package calendar

/**
 * The names of one weekday or month in each style.
 */
data class Names(val full: String, val medium: String, val short: String)

/**
 * The i-th word of each string forms one Names entry. medium[0] gives the medium form and
 * medium.last() gives the short form, so the months, which pass one string, get short equal to
 * medium: "Baisakh", "Bai", "Bai". Every string needs at least as many words as full, and at least
 * one must be passed, or indexing throws.
 */
private fun names(full: String, vararg medium: String): List<Names> {
    val fulls = full.split(' ')
    return fulls.indices.map { Names(fulls[it], medium[0].split(' ')[it], medium.last().split(' ')[it]) }
}

/**
 * Weekday names start on Sunday; month names are the twelve Bikram Sambat months from Baisakh.
 */
enum class Language(val weekdayNames: List<Names>, val monthNames: List<Names>) {
    /**
     * Weekday lists begin with Sunday, which lines up with the weekday numbering 1 (Sunday) to 7.
     */
    ENGLISH(
        names("Sunday Monday Tuesday Wednesday Thursday Friday Saturday", "Sun Mon Tue Wed Thu Fri Sat", "Su Mo Tu We Th Fr Sa"),
        names(
            "Baisakh Jestha Asar Shrawan Bhadra Asoj Kartik Mangsir Poush Magh Falgun Chaitra",
            "Bai Jes Asa Shr Bhd Aso Kar Man Pou Mag Fal Cha",
        ),
    ),
    NEPALI(
        names("आइतबार सोमबार मङ्गलबार बुधबार बिहीबार शुक्रबार शनिबार", "आइत सोम मङ्गल बुध बिही शुक्र शनि", "आ सो मं बु बि शु श"),
        names(
            "बैशाख जेठ असार साउन भदौ असोज कार्तिक मंसिर पुस माघ फागुन चैत",
            "बै जे अ सा भ अस का मं पु मा फा चै",
        ),
    ),
}
