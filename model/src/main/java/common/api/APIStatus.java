/*
 * Status carried by each APIResponse; the tests see OK, INVALID and NOT_FOUND.
 */
package common.api;

public enum APIStatus
{
	OK, INVALID, NOT_FOUND, ERROR
}
