/*
 * Names two kinds of transaction, adding or replacing, and carries no behavior.
 */
package live.copilot.client.helper

enum class TransactionType {
    ADD,
    REPLACE
}
