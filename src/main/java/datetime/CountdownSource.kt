package datetime

// Identifies which input(s) produced a [CountdownResult].
enum class CountdownSource {
    DURATION_ONLY,
    END_DATE_ONLY,
    /**
     * CAPPED values mean both inputs were present; the name tells which one won.
     */
    END_DATE_CAPPED,
    DURATION_CAPPED,
    END_DATE_EXPIRED,
}
