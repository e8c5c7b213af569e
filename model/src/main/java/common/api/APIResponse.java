package common.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a model service call: a status, a message, the items found (null until the first is
 * added) and, for queries, how many items match in all.
 * @param <T> type of the items
 */
public class APIResponse<T>
{
	public APIStatus status;
	public String message;
	public List<T> data;
	/**
	 * Queries set the full match count. Get sets 1 only on a cache hit.
	 */
	public Long total;

	public APIResponse()
	{}

	public APIResponse(APIStatus status, String message)
	{
		this.status = status;
		this.message = message;
	}

	public void addContent(T item)
	{
		if (data==null)
			data = new ArrayList<>();
		data.add(item);
	}

	/**
	 * Returns null when nothing was added, so callers must check it before using the result.
	 */
	public T getFirst()
	{
		return data==null || data.isEmpty() ? null : data.get(0);
	}

	public List<T> getContent()
	{
		return data;
	}
}
