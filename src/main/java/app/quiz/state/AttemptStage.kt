/*
 * Names four stages: question, submitted, result and solution.
 */
package app.quiz.state

enum class AttemptStage { QUESTION, SUBMITTED, RESULT, SOLUTION }
