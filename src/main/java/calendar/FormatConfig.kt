/*
 * Groups the formatting choices; the defaults are NEPALI, SHORT_YMD and FULL for both name styles.
 */
package calendar

data class FormatConfig(
    val language: Language = Language.NEPALI,
    val dateFormat: DateFormat = DateFormat.SHORT_YMD,
    val nameStyle: NameStyle = NameStyle.FULL,
    val monthNameStyle: NameStyle = NameStyle.FULL,
)
