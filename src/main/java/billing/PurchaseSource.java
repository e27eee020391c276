/*
 * Names the two purchase origins, LIBRARY and NONE, as a closed set of values.
 */
package billing;

public enum PurchaseSource
{
	LIBRARY,
	NONE
}
