package datetime

// Result of a countdown duration calculation.
data class CountdownResult(val seconds: Long, val source: CountdownSource)
