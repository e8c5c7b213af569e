package common.api;

import common.api.annotation.DBPersistent;
import common.api.annotation.Updatable;

import java.lang.reflect.Field;

/**
 * The operations that a store offers over one model type.
 * @param <ID> type of the key
 * @param <K> type of the model
 */
public abstract class APIModelService<ID, K extends APIModel<ID>>
{
	/**
	 * Outcomes are reported through the response status.
	 */
	public abstract APIResponse<K> create(K obj);

	public abstract APIResponse<K> get(ID key);

	public abstract APIResponse<K> update(ID key, K value);

	public abstract APIResponse<K> delete(ID key);

	public abstract APIResponse<K> query(K obj, long offset, long limit, boolean reverse);

	/**
	 * Copies into old every stored @Updatable field of value that is not null, inherited ones
	 * too: the fields that an update writes. A null value copies nothing, and the update's own
	 * check refuses it.
	 */
	public void updateAttr(K old, K value)
	{
		if (value==null)
			return;
		// Superclass fields are walked too. A field that cannot be read or written is skipped
		// after its stack trace is printed.
		for (Class<?> c = value.getClass(); c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (f.isAnnotationPresent(DBPersistent.class) && f.isAnnotationPresent(Updatable.class))
				{
					try
					{
						Object v = f.get(value);
						if (v!=null)
							f.set(old, v);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}
}
