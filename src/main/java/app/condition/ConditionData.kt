package app.condition

/** A rule shown in a checklist, ticked when it holds. */
data class ConditionData(
    val description: ConditionText,
    val isSelected: Boolean = false
)

/** The text of a rule. */
data class ConditionText(val text: String)
