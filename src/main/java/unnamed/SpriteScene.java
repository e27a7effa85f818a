/*
 * Battle view node. Each paint clears to black, then draws the map around the shared camera, then
 * the sprites in a depth order kept across frames. Each update picks the camera target and turns
 * key events into BattleGame actions according to GameState.mainState and subState. It also places
 * a marker over the target and hands out queued rewards. BattleGame and GameState statics are read
 * directly, so loadNode (through BattleGame.startLevel) must run before the first update or paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SpriteScene extends SceneNode
{
	/**
	 * Static, so every SpriteScene shares one camera; its x, y is the centre of the view in map
	 * coordinates.
	 */
	public static Follower camera = new Follower();

	/**
	 * Built on the first sort and then kept, so each frame starts from the previous order and a
	 * sort usually needs few passes; it is not rebuilt if the unit, child or slot arrays change.
	 */
	private Entity[] sortedSprites = null;
	
	public SpriteScene()
	{
		super(5);
	}
	
	private void sortSprites()
	{
		if (sortedSprites == null) 
		{
			int indexA = 0;
			// Size is every unit, every scene child and every entry of slots[u] for each unit
			// index; slots must have at least as many rows as units.
			int count = BattleGame.units.length + GameState.scene.children.length;
			
			for (int u = 0; u < BattleGame.units.length; u++) 
			{
				count += BattleGame.slots[u].length;
			}
			
			sortedSprites = new Entity[count];
			
			for (int u = 0; u < BattleGame.units.length; u++) 
			{
				sortedSprites[indexA++] = BattleGame.units[u];
			}
			
			for (int t = 0; t < GameState.scene.children.length; t++) 
			{
				sortedSprites[indexA++] = GameState.scene.children[t];
			}
			
			for (int u = 0; u < BattleGame.units.length; u++) 
			{
				for (int s = 0; s < BattleGame.slots[u].length; s++) 
				{
					sortedSprites[indexA++] = BattleGame.slots[u][s];
				}
			}
		}
		
		boolean sorted;
		// Two-way bubble sort by y ascending, running passes in both directions until one makes no
		// swap.
		do 
		{
		    sorted = false;
		    
		    for (int i = 0; i < sortedSprites.length - 1; i++) 
		    {
		        if (sortedSprites[i].y > sortedSprites[i + 1].y) 
		        {
		            Entity temp = sortedSprites[i + 1];
		            sortedSprites[i + 1] = sortedSprites[i];
		            sortedSprites[i] = temp;
		            sorted = true;
		        }
		    }
		    
		    for (int i = sortedSprites.length - 2; i >= 0; i--) 
		    {
		        if (sortedSprites[i].y > sortedSprites[i + 1].y) 
		        {
		            Entity temp = sortedSprites[i + 1];
		            sortedSprites[i + 1] = sortedSprites[i];
		            sortedSprites[i] = temp;
		            sorted = true;
		        }
		    }
		} 
		while (sorted); 
		
		// Second, stable bubble sort by hitRadius, so equal radii keep their y order: A(y 10, r
		// 1), B(y 5, r 2), C(y 20, r 1) become B, A, C after the first sort and A, C, B after this
		// one.
		do 
		{
		    sorted = false;
		    
		    for (int i = 0; i < sortedSprites.length - 1; i++) 
		    {
		        if (sortedSprites[i].hitRadius > sortedSprites[i + 1].hitRadius) 
		        {
		            Entity temp = sortedSprites[i + 1];
		            sortedSprites[i + 1] = sortedSprites[i];
		            sortedSprites[i] = temp;
		            sorted = true;
		        }
		    }
		} 
		while (sorted);
	}

	
	public final void paintSelf(Graphics g) 
	{
		g.setColor(0);
		g.fillRect(0, 0, contentWidth, contentHeight);
		// Top-left of the view in map coordinates: camera.x 400 with a 240-wide view gives 280.
		int xS = camera.x - contentWidth / 2;
		int yS = camera.y - contentHeight / 2;
		GameState.scene.map.draw(g, 0, 0, contentWidth, contentHeight, xS, yS);
		sortSprites();
		// Only entities whose isImmovable() is true are drawn, in sorted order, so later ones are
		// painted over earlier ones.
		for (int i = 0; i < sortedSprites.length; i++) 
		{
			if (sortedSprites[i].isImmovable()) 
			{
				sortedSprites[i].draw(g, 0, 0, contentWidth, contentHeight, xS, yS, BattleGame.busy);
			}
		}
	}
	
	public final void countNodes()
	{
		super.countNodes();
		// Adds the battle's own load steps to the count made by the node tree.
		BattleGame.addLoadSteps(SceneNode.engine);
	}
	
	public final void loadNode(ResourceCache data)
	{
		super.loadNode(data);
		// The level starts only after the children have loaded, and the camera then starts on the
		// active unit.
		BattleGame.startLevel(SceneNode.engine);
		camera.target = BattleGame.activeUnit();
	}
	
	public final void updateNode()
	{
		Entity target;

		// Read once at the start of the update; the marker below is placed over this same entity.
		target = BattleGame.activeTarget();
		
		// In state 1/5 the camera has no target, so the direction keys in the queue loop below
		// scroll it freely.
		if (GameState.mainState == 1 && GameState.subState == 5)
		{
			camera.target = null;
		} 
		else 
		{
			// In state 7 the camera follows a computer-controlled active unit, and otherwise the
			// active target.
			if (GameState.mainState == 7)
			{
				if (BattleGame.activeUnit().isComputer) 
				{
					camera.target = BattleGame.activeUnit();
				} 
				else 
				{
					camera.target = target;
				}
			} 
			else 
			{
				camera.target = target;
			}
		}	

		// Limits for the camera centre: a 240-wide view and getMaxOffsetX of 640 give 120..520,
		// which keeps the view within 0..640.
		camera.minX = contentWidth / 2;
		camera.minY = contentHeight / 2;
		camera.maxX = GameState.scene.map.getMaxOffsetX() - contentWidth / 2;
		camera.maxY = GameState.scene.map.getMaxOffsetY() - contentHeight / 2;
	
		// While busy, the camera is still moved each frame.
		if (BattleGame.busy)
		{
			camera.moveToward(640/2, 640/2);
		}
		
		// Everything below runs only when the battle is not busy and this node is visible: key
		// handling, BattleGame.update, the marker, rewards and child updates.
		if (!BattleGame.busy && isVisible()) 
		{
		    // First pass: each event in keyHistory is handled once, with the action chosen by
		    // mainState and subState.
		    for (int k = 0; k < GameCanvas.keyHistorySize; k++) 
		    {
		        int ks = GameCanvas.keyHistory[k];
		        
		        // In state 7/2 on a human turn, confirm keys remove a choice and key 22 clears a
		        // slot. Each direction shifts the target one step and resets stepCount, so repeats
		        // from keyQueue wait.
		        if (GameState.mainState == 7 && GameState.subState == 2) 
		        {
		            if (!BattleGame.currentUnit().isComputer) 
		            {
		                // Each test accepts either the Canvas game-action constant or the numeric
		                // key code.
		                if (ks == 21 || ks == Canvas.FIRE || ks == Canvas.KEY_NUM5) 
		                {
		                    BattleGame.removeChoice();
		                } 
		                else if (ks == 22) 
		                {
		                    BattleGame.clearSlot();
		                } 
		                else if (ks == Canvas.KEY_NUM4 || ks == Canvas.LEFT)
		                {
		                    BattleGame.stepCount = 0;
		                    BattleGame.shiftTarget(-1, 0);
		                } 
		                else if (ks == Canvas.KEY_NUM6 || ks == Canvas.RIGHT)
		                {
		                    BattleGame.stepCount = 0;
		                    BattleGame.shiftTarget(1, 0);
		                } 
		                else if (ks == Canvas.KEY_NUM2 || ks == Canvas.UP)
		                {
		                    BattleGame.stepCount = 0;
		                    BattleGame.shiftTarget(0, -1);
		                } 
		                else if (ks == Canvas.KEY_NUM8 || ks == Canvas.DOWN)
		                {
		                    BattleGame.stepCount = 0;
		                    BattleGame.shiftTarget(0, 1);
		                }
		            }
		        } 
		        else 
		        {
		        // In state 5/1 any key sets smsFlag. Key 22 sets bonusLevel to levelIndex + 2 if
		        // smsSent is set, checks achievements and opens menu 903 or 901.
		        if (GameState.mainState == 5 && GameState.subState == 1) 
		        {
		            SmsPurchaseCanvas.smsFlag = true;
		            if (ks == 22) 
		            {
		                if (SmsPurchaseCanvas.smsSent) 
		                {
		                    GameState.bonusLevel = BattleGame.levelIndex + 2;
		                }
		                Achievements.check();
		                if (BattleGame.restoring) 
		                {
		                    SceneNode menuDialog = engine.findMenu(903);
		                    menuDialog.isActive();
		                    // Returning here ends the whole update for this frame, so neither
		                    // BattleGame.update nor the child updates run.
		                    return;
		                } 
		                SceneNode menuDialog = engine.findMenu(901);
		                menuDialog.isActive();
		                return;
		            }
		        } 
		        if (GameState.mainState == 5 && GameState.subState == 2 
		                && (ks == 21 || ks == Canvas.FIRE || ks == Canvas.KEY_NUM5 || ks == 22)) 
		        {
		            // In state 5/2 a confirm key or key 22 opens menu 903 when restoring,
		            // otherwise 902, and ends the update.
		            SceneNode menuDialog = engine.findMenu(BattleGame.restoring ? 903 : 902);
		            menuDialog.isActive();
		            return;
		        } 
		        // A confirm key in state 1/5 switches to subMode 4. The event is set to -1, a
		        // value no test here matches, so it counts as used.
		        if (GameState.mainState == 1 && GameState.subState == 5 
		                && (ks == 21 || ks == Canvas.FIRE || ks == Canvas.KEY_NUM5 || ks == 22)) 
		        {
		            GameCanvas.keyHistory[k] = -1;
		            BattleGame.setSubMode(4);
		        } 
		        else 
		        {
		            // Confirm keys do nothing in states 1/3, 7/0 and 6/1. In 1/4 only key 21 opens
		            // menu 401; FIRE or 5 there fall through to the turn handling, which calls
		            // autoAdvance on a computer turn and handleInput(true) otherwise.
		            if (ks == 21 || ks == Canvas.FIRE || ks == Canvas.KEY_NUM5) 
		            {
		                if ((GameState.mainState == 1 && GameState.subState == 3) || 
		                    (GameState.mainState == 7 && GameState.subState == 0) || 
		                    (GameState.mainState == 6 && GameState.subState == 1)) 
		                {
		                    // no-op
		                } 
		                else if (ks == 21 && GameState.mainState == 1 && GameState.subState == 4) 
		                {
		                    engine.findMenu(401).setVisible(true);
		                    GameCanvas.keyHistory[k] = -1;
		                } 
		                else if (GameState.mainState == 3 && 
		                        (GameState.subState == 55 || GameState.subState == 54)) 
		                {
		                    // In states 3/54 and 3/55 the active unit decides; if that unit is
		                    // computer-controlled, the key is ignored.
		                    if (!BattleGame.activeUnit().isComputer) 
		                    {
		                        BattleGame.handleInput(true);
		                    }
		                } 
		                else if (BattleGame.currentUnit().isComputer) 
		                {
		                    BattleGame.autoAdvance();
		                } 
		                else 
		                {
		                    BattleGame.handleInput(true);
		                }
		                
		            } 
		            else if (ks == 22) 
		            {
		                // Menu 251 is looked up on the current screen, while panels 252 and 253
		                // come from engine.
		                if (GameMidlet.currentScreen.findMenu(251).isVisible()) 
		                {
		                    SceneNode panelA = engine.findMenu(252);
		                    SceneNode panelB = engine.findMenu(253);
		                    panelA.setVisible(false);
		                    panelB.setVisible(false);
		                }
		                
		                // Key 22 does nothing further in states 1/3, 6/1 and 1/4.
		                if ((GameState.mainState == 1 && GameState.subState == 3) || 
		                    (GameState.mainState == 6 && GameState.subState == 1) || 
		                    (GameState.mainState == 1 && GameState.subState == 4)) 
		                {
		                    // no-op
		                } 
		                else 
		                {
		                    if (GameState.mainState == 3 && 
		                        (GameState.subState == 31 || GameState.subState == 30)) 
		                    {
		                        GameCanvas.keyHistory[k] = -1;
		                    }
		                    
		                    // The tests below read GameState afresh, so they see any change made
		                    // by enterModeWith.
		                    if (GameState.mainState == 3 && GameState.subState == 104) 
		                    {
		                        BattleGame.enterModeWith(3, 100);
		                        SceneNode panelA = engine.findMenu(252);
		                        SceneNode panelB = engine.findMenu(253);
		                        panelA.setVisible(false);
		                        panelB.setVisible(false);
		                    }
		                    
		                    // As with confirm, states 3/54 and 3/55 follow the active unit and
		                    // other states the current unit, with handleInput(false) on a human
		                    // turn.
		                    if (GameState.mainState == 3 && 
		                        (GameState.subState == 55 || GameState.subState == 54)) 
		                    {
		                        if (BattleGame.activeUnit().isComputer) 
		                        {
		                            BattleGame.autoAdvance();
		                        } 
		                        else 
		                        {
		                            BattleGame.handleInput(false);
		                        }
		                    } 
		                    else if (BattleGame.currentUnit().isComputer) 
		                    {
		                        BattleGame.autoAdvance();
		                    } 
		                    else 
		                    {
		                        BattleGame.handleInput(false);
		                    }
		                }
		            } 
		            else if (ks == Canvas.KEY_NUM0)
		            {
		                // Key 0 only moves a computer turn on; the queue loop below also runs an
		                // extra BattleGame.update for each queued 0.
		                if (BattleGame.currentUnit().isComputer) 
		                {
		                    BattleGame.autoAdvance();
		                }
		            } 
		            else if (ks == Canvas.KEY_NUM4 || ks == Canvas.LEFT) 
		            {
		                // In state 1/2, on a human turn with shieldTurns above 0, left and right
		                // cycle moveCount through 0..5: left from 0 gives 5 and right from 5 gives
		                // 0.
		                if (GameState.mainState == 1 && GameState.subState == 2 && 
		                    !BattleGame.currentUnit().isComputer && 
		                    BattleGame.currentUnit().shieldTurns > 0) 
		                {
		                    BattleGame.moveCount--;
		                    if (BattleGame.moveCount < 0)
		                    {
		                        BattleGame.moveCount = 5;
		                    }
		                }
		                
		                if (GameState.mainState == 3 && GameState.subState == 31) 
		                {
		                    BattleGame.selectPrevHand();
		                }
		                
		                // Spare selection checks the selected unit, not the current one.
		                if (GameState.mainState == 3 && 
		                    (GameState.subState == 30 || GameState.subState == 56) && 
		                    !BattleGame.selectedUnit().isComputer) 
		                {
		                    BattleGame.selectPrevSpare();
		                }
		            } 
		            else if (ks == Canvas.KEY_NUM6 || ks == Canvas.RIGHT) 
		            {
		                if (GameState.mainState == 1 && GameState.subState == 2 && 
		                    !BattleGame.currentUnit().isComputer && 
		                    BattleGame.currentUnit().shieldTurns > 0) 
		                {
		                    BattleGame.moveCount++;
		                    if (BattleGame.moveCount > 5) 
		                    {
		                        BattleGame.moveCount = 0;
		                    }
		                }
		                
		                if (GameState.mainState == 3 && GameState.subState == 31) 
		                {
		                    BattleGame.selectNextHand();
		                }
		                
		                if (GameState.mainState == 3 && 
		                    (GameState.subState == 30 || GameState.subState == 56) && 
		                    !BattleGame.selectedUnit().isComputer) 
		                {
		                    BattleGame.selectNextSpare();
		                }
		            }
		        }
		        }
		    }
		    // The battle advances once per frame, after the presses are handled.
		    BattleGame.update();
		    int k = 0;
		    // Second pass over keyQueue: only movement is handled here, and each queued 0 adds an
		    // update.
		    for (k = 0; k < GameCanvas.keyQueueSize; k++) 
		    {
		        int key = GameCanvas.keyQueue[k];
		        
		    	if (key == Canvas.KEY_NUM0)
		    	{
		    		BattleGame.update();
		    	}
		    
		        if (GameState.mainState == 7 && GameState.subState == 2) 
		        {
		            // Target moves from the queue happen only while stepCount is above 3; a fresh
		            // press in keyHistory has just set it to 0.
		            if (BattleGame.stepCount > 3) 
		            {
		                if (key == Canvas.KEY_NUM4 || key == Canvas.LEFT)
		                {
		                    BattleGame.shiftTarget(-1, 0);
		                } 
		                else if (key == Canvas.KEY_NUM6 || key == Canvas.RIGHT) 
		                {
		                    BattleGame.shiftTarget(1, 0);
		                } 
		                else if (key == Canvas.KEY_NUM2 || key == Canvas.UP) 
		                {
		                    BattleGame.shiftTarget(0, -1);
		                } 
		                else if (key == Canvas.KEY_NUM8 || key == Canvas.DOWN) 
		                {
		                    BattleGame.shiftTarget(0, 1);
		                }
		            }
		        } 
		        else if (GameState.mainState == 1 && (GameState.subState == 5 || GameState.subState == 4)) 
		        {
		            if (!engine.findMenu(401).isVisible()) 
		            {
		                if (key == Canvas.UP || key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3) 
		                {
		                    BattleGame.setSubMode(5);
		                    camera.y -= 8;
		                }
		                if (key == Canvas.DOWN || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9) 
		                {
		                    BattleGame.setSubMode(5);
		                    camera.y += 8;
		                }
		                if (key == Canvas.LEFT || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM7) 
		                {
		                    BattleGame.setSubMode(5);
		                    camera.x -= 8;
		                }
		                if (key == Canvas.RIGHT || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM9) 
		                {
		                    BattleGame.setSubMode(5);
		                    camera.x += 8;
		                }
		            }
		        }
		    }
		    
		    camera.moveToward(640 / 2, 640 / 2);
		    
		    // Position the marker above the current target
		    SceneNode marker = engine.findMenu(1095);
		    // The marker is hidden each frame and shown only in state 3 with subState 30, 31 or
		    // 56.
		    marker.setVisible(false);
		    if (GameState.mainState == 3) 
		    {
		        switch (GameState.subState) 
		        {
		            case 30:
		            case 31:
		            case 56:
		            {
		                int left = camera.x - contentWidth / 2;
		                int top = camera.y - contentHeight / 2;
		                marker.setVisible(true);
		                // Map to screen: with the camera at 400, 300 and a 240 by 320 view, left
		                // is 280 and top is 140. A target at 450, 260 then puts the marker at 170,
		                // 56, which is 64 pixels above the target.
		                marker.setXY((short)(target.x - left), (short)(target.y - top - 64));
		                break;
		            }
		        }
		    }
		    
		    // Node page 12 is shown exactly when the marker is.
		    findNodeByPage(12).setVisible(marker.isVisible());
		    // A pending value is passed to mapKey once and then cleared; that frame skips rewards
		    // and the child updates.
		    if (BattleGame.pendingSound >= 0)
		    {
		    	((MenuScreen)engine).mapKey(BattleGame.pendingSound);
		        BattleGame.pendingSound = -1;
		    } 
		    else 
		    {
		        // In state 4 usedIds works as a queue: the first id is taken, the rest shift down
		        // one place, and one reward is claimed per frame.
		        if (BattleGame.usedCount > 0 && GameState.mainState == 4) 
		        {
		            // Used when a player picks up rewards
		            int rewardIndex = BattleGame.usedIds[0];
		        
		            for (int i = 0; i < BattleGame.usedCount - 1; i++)
		            {
		                BattleGame.usedIds[i] = BattleGame.usedIds[i + 1];
		            }
		            
		            BattleGame.usedCount--;
		            claimReward(rewardIndex);
		        }
		
		        super.updateNode();
		    }
		}
	}
	
	/**
	 * Marks the item cleared and sets busy, which stops updateNode handling input. It then shows
	 * menu 601 with the item's icon animation and name, and saves settings.
	 */
	private static void claimReward(int itemIndex) 
	{
	    GameState.cleared[itemIndex] = true;
	    BattleGame.busy = true;
	    final SceneNode container;

	    // Load the reward icon
	    (container = engine.findMenu(601)).setVisible(true);
	    container.findNodeByPage(10).setAnimationIndex(GameState.rewardTypes[itemIndex]);
	    container.findNodeByPage(11).text = GameState.rewardNames[itemIndex];

	    BattleGame.saveSettings();
	}
}
