/*
 * Creates map entities from an id, a variant and a flag word, setting their position before
 * returning them.
 */
package unnamed;

public final class SpriteFactory extends BaseFactory 
{
	 public final Entity createSprite(int id, int variant, int x, int y, int flags) 
	 {
	      // flag 0x80 selects a tower
	      Entity sprite = (flags & 128) != 0 ? new Tower(id, variant, flags) : new Entity(id, variant, flags);
	      sprite.x = x;
	      sprite.y = y;
	      return sprite;
	   }	
}
