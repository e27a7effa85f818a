package unnamed;

import java.io.InputStream;

/**
 * A loaded level: its layered map and the entities placed on it. The level stream holds packed
 * ints: the map's resource id, the entity count, then per entity its id, variant, x, y, flags,
 * a count and that many stats, and a count and that many bounds.
 */
public abstract class BaseFactory
{
	public Entity[] children;
	public Animation map;
	public int mapId;

	public abstract Entity createSprite(int id, int variant, int x, int y, int flags);

	/**
	 * The fields must be read in exactly the order the class comment gives. One value out of place
	 * shifts everything after it.
	 */
	public final void load(InputStream in) throws Exception
	{
		mapId = ResourceCache.readPackedInt(in);
		children = new Entity[ResourceCache.readPackedInt(in)];
		for (int i = 0; i < children.length; i++)
		{
			int id = ResourceCache.readPackedInt(in);
			int variant = ResourceCache.readPackedInt(in);
			int x = ResourceCache.readPackedInt(in);
			int y = ResourceCache.readPackedInt(in);
			// The flags value is read last of the five and goes straight to createSprite.
			Entity e = children[i] = createSprite(id, variant, x, y, ResourceCache.readPackedInt(in));
			e.extraData = new int[ResourceCache.readPackedInt(in)];
			for (int j = 0; j < e.extraData.length; j++)
			{
				e.extraData[j] = ResourceCache.readPackedInt(in);
			}
			e.pixelData = new short[ResourceCache.readPackedInt(in)];
			for (int j = 0; j < e.pixelData.length; j++)
			{
				// Each bound is cut to 16 bits, so values outside the short range wrap.
				e.pixelData[j] = (short) ResourceCache.readPackedInt(in);
			}
		}
		in.close();
	}

	/**
	 * Call this only after load(), because it needs mapId and children.
	 */
	public final void loadNode(ResourceCache cache)
	{
		map = cache.loadAnimation(mapId);
		for (int i = 0; i < children.length; i++)
		{
			children[i].loadAnimation(cache);
		}
	}
}
