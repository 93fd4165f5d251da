/*
 * Classifies a question as MCQ, SUBJECTIVE or the catch-all OTHER.
 */
package app.test.viewmodel

enum class QuestionType {
    MCQ,
    SUBJECTIVE,
    OTHER,
}
