/*
 * Holds the PeriodUnit enum, the time units a subscription period can use, plus an unknown value.
 */
package billing;

public class SubscriptionPeriod {
    public enum PeriodUnit {
        TIME_UNIT_UNKNOWN, DAY, WEEK, MONTH, YEAR
    }
}
