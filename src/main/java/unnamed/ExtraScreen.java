/*
 * Scene node of kind 5 that draws nothing itself; each update while visible sets the shared
 * refreshed flag, then runs the normal node update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ExtraScreen extends SceneNode
{
	public ExtraScreen(boolean p) 
	{
		super(5);
	}

	public static boolean refreshed = false;

	public final void countNodes() 
	{
		super.countNodes();
	}
	
	public final void loadNode(ResourceCache data) 
	{
		super.loadNode(data);
	}
	
	public final void updateNode()
	{
		if (isVisible()) {
			refreshed = true;
		}
		super.updateNode();
	}
	
	public final void paintSelf(Graphics g) 
	{
	}
	
}
