package common.api;

/**
 * One resource of a blueprint, at a path under its base path, that answers requests.
 */
public abstract class APIResource
{
	protected String path;

	public APIResource(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Failures are returned as a status in the response.
	 */
	public abstract APIResponse process(APIRequest request);
}
