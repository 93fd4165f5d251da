/*
 * Defines two initially unselected password conditions, at least eight characters and one special
 * character, plus a regex for spotting those characters.
 */
package app.auth.password

import app.condition.ConditionData
import app.condition.ConditionText

private val rules = listOf(
    ConditionData(
        description = ConditionText("Password must be at least 8 characters"),
        isSelected = false,
    ),
    ConditionData(
        description = ConditionText("Password must contain at least one special character (!@~#\$%^&*()_+-)"),
        isSelected = false,
    ),
)

/**
 * The surrounding .* let a whole-string match succeed wherever the symbol sits, and the trailing -
 * in the class is literal.
 */
val specialCharRegex = Regex(".*[!@~#\$%^&*()_+-].*")
