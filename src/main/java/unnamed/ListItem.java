package unnamed;

/**
 * A menu node built for createMenu id 3; it draws and behaves like any type-5 node.
 */
public final class ListItem extends SceneNode
{
	/**
	 * The node type is fixed at 5, and nothing else is set here.
	 */
	public ListItem() 
	{
		super(5);
	}
}
