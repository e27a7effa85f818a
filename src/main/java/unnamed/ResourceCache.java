/*
 * Base for resource containers. Subclasses supply dimensions, a StringTable and streams by entry
 * id. This class keeps one slot per id that caches the decoded SpriteSheet, FrameSet or Animation,
 * and provides the byte and packed-integer readers used for headers.
 */
package unnamed;

import java.io.InputStream;

public abstract class ResourceCache 
{
	public int getWidth() 
	{
		return 0;
	}
	
	public int getHeight() 
	{
		return 0;
	}
	
	public StringTable getTable() 
	{
		return null;
	}
	
	public int getResourceSize(int resIndex) 
	{
		return -1;
	}
	
	public InputStream openResource(int resIndex) throws Exception
	{
		return null;
	}
	
	public Object[] slots;
	
	public final void clearSlots()
	{
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = null;
		}
		System.gc();
	}
	
	public final void setSlot(int i, Object v)
	{
		slots[i] = v;
	}
	
	/**
	 * A filled slot must hold the type requested, or the cast throws; a failed load leaves the
	 * slot empty and returns null.
	 */
	public final SpriteSheet loadSpriteSheet(int resId)
	{
		if (slots[resId] != null) 
		{
			return (SpriteSheet)slots[resId];
		}
	    try 
	    {
	    	SpriteSheet tex;
	        slots[resId] = tex = SpriteSheet.load(openResource(resId));
	        return tex;
	    }
	    catch (Exception e) 
	    {
	    	// Intentionally do nothing
	    }
	    return null;
	}
	
	public final FrameSet loadFrameSet(int resId)
	{
	    if (slots[resId] != null) 
	    {
	    	return (FrameSet)slots[resId];
	    }
	    FrameSet tiles;
	    try 
	    {
	    	if ((tiles = FrameSet.read(openResource(resId))) != null) 
		    { 
		    	tiles.bindImage(this);
		    }
	        // A null from FrameSet.read is stored as null, which leaves the slot empty, so a later
	        // call reads the entry again.
	        slots[resId] = tiles;
	        return tiles;
	    }
	    catch (Exception e) 
	    {
	    	// Intentionally do nothing
	    }
	    return null;
	}
	
	public final Animation loadAnimation(int resId)
	{
	    if (slots[resId] != null) 
	    {
	    	return (Animation)slots[resId];
	    }
	    Animation anim;
	    try 
	    {
	    	(anim = Animation.load(openResource(resId))).update(this);
	        slots[resId] = anim;
	        return anim;
	    }
	    catch (Exception e) 
	    {
	    	// Intentionally do nothing
	    }
	    return null;
	}
	
	public static int readByte(InputStream input) throws Exception	
	{
		int byteValue = input.read(); 
		
		if (byteValue == -1) 
		{
			throw new Exception("EOF");
		} 
		else 
		{
			return byteValue & 0xFF;
		}
	}
	
	/**
	 * Packed signed integer: the leading 1 bits of the first byte count the extra bytes, the bit
	 * after the first 0 is the sign, and the remaining bits are the high bits. 0x05 gives 5, 0x7F
	 * gives -1, and 0x81 0x00 gives 256.
	 */
	public static int readPackedInt(InputStream input) throws Exception
	{
		int signBit;
		int extensionCount;
		int result;
		
		int startByte = readByte(input);
		signBit = 1 << 8 - 1;
		for (extensionCount = 1; extensionCount <= 5; extensionCount++) 
		{
			if ((startByte & signBit) == 0) 
			{
				break;
			}
			signBit >>= 1;
		}
		signBit >>= 1;
		if ((startByte & signBit) == 0) 
		{
			result = startByte & signBit - 1;
		} 
		else 
		{
			result = startByte | -1 << 8 - extensionCount;
		}
		int i = 1;
		while (i < extensionCount) 
		{
			result <<= 8;
			result |= readByte(input);
			i++;
		}
		return result;
	}	
}
