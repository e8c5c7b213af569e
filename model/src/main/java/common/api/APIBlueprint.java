package common.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The resources served under one base path, in the order they were added.
 */
public class APIBlueprint
{
	protected String basePath;
	protected List<APIResource> resources = new ArrayList<>();

	/**
	 * The base path is the path that every resource path is appended to.
	 */
	public APIBlueprint(String basePath)
	{
		this.basePath = basePath;
	}

	public String getBasePath()
	{
		return basePath;
	}

	/**
	 * This is the live list, so changes to it change the blueprint.
	 */
	public List<APIResource> getResources()
	{
		return resources;
	}

	public void addResouce(APIResource resource)
	{
		resources.add(resource);
	}
}
