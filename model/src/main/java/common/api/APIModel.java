package common.api;

import java.util.Date;

/**
 * Base of every stored model: its key and the times that the store stamps on insert and update.
 * @param <ID> type of the key
 */
public class APIModel<ID>
{
	/**
	 * MongoModel fills this with the hex form of _id.
	 */
	public ID id;
	public Date createdTime;
	public Date lastUpdatedTime;
}
