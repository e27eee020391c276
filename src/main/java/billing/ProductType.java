/*
 * Lists the three purchase product kinds, INAPP, SUBS and UNKNOWN, used by PurchaseInfo.
 */
package billing;

public enum ProductType
{
	INAPP, SUBS, UNKNOWN
}
