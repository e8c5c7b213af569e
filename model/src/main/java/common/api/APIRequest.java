package common.api;

import java.util.Map;

/**
 * A request as a server hands it to a resource: the method ("GET", "POST", "PUT" or "DELETE"),
 * the path variables, the query parameters and the content (a JSON body).
 */
public class APIRequest
{
	public String method;
	/**
	 * Keyed by the names given to the blueprint, such as "bookId".
	 */
	public Map<String, String> pathVariables;
	public Map<String, String> parameters;
	/**
	 * This is null when a request carries no body.
	 */
	public String content;

	public APIRequest(String method, Map<String, String> pathVariables, Map<String, String> parameters, String content)
	{
		this.method = method;
		this.pathVariables = pathVariables;
		this.parameters = parameters;
		this.content = content;
	}
}
