package common.api;

/**
 * Protocols that a blueprint is served by.
 */
public enum APIProtocol
{
	/**
	 * HTTP is the only protocol value.
	 */
	HTTP
}
