/*
 * Ranks account kinds by integer level; matchesLevel checks a raw level for exact equality.
 */
package se.garvera.play.config

enum class AccountType(val level: Int) {
    ANONYMOUS(-1),
    NORMAL(0),
    TRIAL(1),
    CAMPAIGN(2),
    YEARLY_SUBSCRIPTION(3),
    PARTNER(4);

    fun matchesLevel(value: Int): Boolean = level == value
}
