/*
 * Runs a turn-based board match as a set of static state machines: startLevel builds units and
 * placeable grid tiles from level data or from a saved snapshot, update is called once per tick
 * and drives the current GameState.mainState/subState pair, and handleInput carries confirm or
 * cancel answers that move between sub-states. All match state lives in static fields shared by
 * these methods, and enterMode, enterModeWith and setSubMode are the paths that change the state
 * pair; each resets stepCount, which delays and the computer timeout count against. Landing on a
 * tile resolves in main state 3 through buying, rent, upgrades, weighted event tables and card
 * effects applied to units or towers. Two record stores are used: a settings record (unlock level,
 * flags, cleared levels, item and choice lists) and a mid-match snapshot that saveGame writes and
 * that loadGameState and then startLevel read back in two parts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class BattleGame extends GameState {
   /**
    * Set when a result menu is opened from the walk in update; startLevel clears it at the end of
    * setup.
    */
   public static boolean busy = false;
   /**
    * Outcome of a computer unit's purchase on tile 23: 1 when a card was bought (chosenIdx then
    * holds its id), 2 when none was affordable.
    */
   public static int actionResult = 0;
   public static int prevMode = 0;
   /**
    * Encodes the last random reward from tile 22: a positive value is money gained, a negative
    * value is mana gained, 10000 plus a card id is a card received, and 20000 means the card could
    * not be added.
    */
   public static int lastReward = 0;
   /**
    * update keeps retrying the level music while this is at most 1 or the music is not loaded;
    * startLevel resets it.
    */
   public static int loadAttempts = 0;
   /**
    * Ticks since the last state change; every state setter zeroes it, and advanceAfter, the walk
    * in main state 2 and timeout() all compare against it.
    */
   public static int stepCount = 0;
   public static int levelIndex = 0;
   /**
    * Read from and written into the snapshot; when set, unit setup uses fixed money and random
    * computer opponents, item lists are not copied to or from saveIds, markTrigger does nothing,
    * and reset skips saving settings.
    */
   public static boolean restoring = false;
   public static int savedUnitIndex = 0;
   /**
    * One entry per five-int record of the level's levelData row; an entry's index is also its team
    * number, which tower ownership in the snapshot refers to.
    */
   public static PlayerData[] units;
   public static int unitIndex = 0;
   public static FrameSet hud;
   public static int pendingSound = -1;
   /**
    * Definition index per unit; four entries, so setup assumes at most four units.
    */
   public static int[] unitIds = new int[4];
   public static int unitCounter = 0;
   public static PlayerData focusUnit = null;
   /**
    * Indices into slots[unitIndex] that are still waiting to be placed; removeChoice compacts it
    * as tiles are placed.
    */
   public static int[] choices = null;
   public static int choiceCount;
   /**
    * Per-unit grid tiles built by buildChoices; their col, row and flags are saved and restored
    * with the snapshot.
    */
   public static GridTile[][] slots = null;
   /**
    * Ids recorded by markSeenId whose cleared flag was false, each listed once, with usedCount
    * entries in use.
    */
   public static int[] usedIds = null;
   public static int usedCount;
   public static boolean scrollingText = false;
   /**
    * Result of the dice roll; stop tiles decrement it, -1 marks a walk ended by a placed tile, and
    * updateUnitState sends any value outside 0 to 5 straight to resolution.
    */
   public static int moveCount;
   public static PlayerData targetUnit;
   /**
    * Index into the A or B event tables picked by chooseMoveSet or chooseAttackSet; groupType
    * records which family (1 or 2) and both are set to -1 once an effect finishes.
    */
   public static int groupIndex = -1;
   public static int groupType = 1;
   /**
    * Unit targets of the current effect, walked by selectedUnitIdx up to selectedCount.
    */
   public static PlayerData[] selectedUnits = new PlayerData[4];
   public static int selectedUnitIdx;
   public static int selectedCount = 0;
   /**
    * Candidate units offered in a selection menu, with spareIdx as the cursor and spareCount as
    * the length.
    */
   public static PlayerData[] spareUnits = new PlayerData[4];
   public static int spareIdx;
   public static int spareCount = 0;
   /**
    * Tower targets of the current effect, walked by cardIdx up to cardCount.
    */
   public static Tower[] selectedCards = new Tower[100];
   public static int cardIdx;
   public static int cardCount = 0;
   /**
    * Candidate towers offered in the tower selection menu, with handIdx as the cursor.
    */
   public static Tower[] handCards = new Tower[100];
   public static int handIdx;
   public static int handCount = 0;
   /**
    * Effect code, amount and target scope of the pending effect; a negative scope means the effect
    * targets towers and the card arrays are used, otherwise the unit arrays.
    */
   public static int actionCode;
   public static int actionArg;
   public static int actionScope;
   /**
    * True for effects started by an event tile, false for a card played from a unit's items; it
    * decides whether finishing the effect returns to resolution sub-state 100 or to main state 1
    * at pendingMode.
    */
   public static boolean autoPlay = true;
   /**
    * Answer given in the half-price prompt (sub-state 21); the re-run purchase halves its price
    * only when this is true.
    */
   public static boolean fastTurn = false;
   /**
    * Set when a card grant stops because addItem refused a card.
    */
   public static boolean blocked;
   /**
    * Rows of the active group table; column 0 chooses where a row's animation plays: 0 on the
    * acting unit (buildSlots), 1 on the current target (buildSlotsFromTable).
    */
   private static int[][] currentTable;
   public static Tower targetCard;
   /**
    * Main state 1 sub-state to return to after a card effect; -1 means unset, and finishing
    * defaults it to 0 for tower scopes or 4 for unit scopes.
    */
   public static int pendingMode = -1;
   public static LcgRandom rng = new LcgRandom();
   /**
    * Per-level record of which trigger codes already fired; built lazily by markEvent and dropped
    * by reset, so each trigger fires once per level.
    */
   private static boolean[] activated;
   public static int prevMainMode;
   public static int prevSubMode;
   public static PlayerData pendingUnit;
   /**
    * Either a card id (when a card is played) or an index into slots[unitIndex] (during tile
    * placement); -1 means no card, which dispatchAction and sub-state 41 treat as an event-driven
    * effect.
    */
   public static int chosenIdx = -1;
   public static int chosenSlot = -1;
   /**
    * Target cell for a computer unit moving its tile; -1 tells moveCursor to choose a new target.
    */
   public static int targetX = -1;
   public static int targetY = -1;
   /**
    * Tile found by the last successful hasMatchingSlot call; setSubMode's sub-state 57 reads its
    * stage to choose an animation table, so it must be set before entering 57.
    */
   private static GridTile pickedSlot = null;
   /**
    * Selects what handleFinish does; only 0 is ever assigned, by handleCommand.
    */
   private static int mode;
   public static GridTile highlighted;
   public static boolean moved = false;
   /**
    * Snapshot stream left open by loadGameState and consumed by startLevel; a non-null value makes
    * startLevel take the restore path, and it is cleared afterwards.
    */
   public static DataInputStream input;
   /**
    * Kind of the last rollEvent outcome (0, 1 or 2); -1 until the first roll and reset when a
    * result menu opens.
    */
   public static int resultKind = -1;
   public static int lastResult = -1;
   /**
    * Both arrays hold 20 ints and are stored in both record stores; saveIds[0] is the item count,
    * [1] the item capacity, [2..] item ids, and saveStats[0] is the choice count with choice ids
    * from [2].
    */
   public static int[] saveIds = new int[20];
   public static int[] saveStats = new int[20];

   /**
    * Lazily sizes the list to cleared.length; since an id is added only when absent, each id
    * appears at most once and the list cannot overflow for ids within that range.
    */
   public static void markSeenId(int id) {
      if (usedIds == null) {
         usedCount = 0;
         usedIds = new int[GameState.cleared.length];
      }

      if (!GameState.cleared[id]) {
         for(int i = 0; i < usedCount; ++i) {
            if (usedIds[i] == id) {
               return;
            }
         }

         usedIds[usedCount++] = id;
      }

   }

   /**
    * Tears a match down so the next startLevel begins from nothing; item lists are written to
    * settings first, because saveSettings reads units and must run before units is nulled.
    */
   public static void reset() {
      if (!restoring && units != null) {
         saveSettings();
      }

      SmsPurchaseCanvas.saveTicketCount();
      SmsPurchaseCanvas.saveSavedFlag();
      restoring = false;
      units = null;
      GameState.scene = null;
      slots = null;
      stepCount = 0;
      GameState.mainState = 0;
      GameState.subState = 0;
      unitCounter = 0;

      int i;
      for(i = 0; i < unitIds.length; ++i) {
         unitIds[i] = 0;
      }

      for(i = 0; i < selectedCards.length; ++i) {
         selectedCards[i] = null;
      }

      for(i = 0; i < handCards.length; ++i) {
         handCards[i] = null;
      }

      for(i = 0; i < selectedUnits.length; ++i) {
         selectedUnits[i] = null;
      }

      for(i = 0; i < spareUnits.length; ++i) {
         spareUnits[i] = null;
      }

      targetCard = null;
      hud = null;
      activated = null;
      Audio.playMusic(null);
      rng = new LcgRandom();
      GameState.cache.clearSlots();
      System.gc();
   }

   /**
    * Builds the scene from the levelTable resource for levelIndex; a load exception is swallowed
    * here.
    */
   private static void loadLevel() {
      try {
         GameState.scene = new SpriteFactory();
         GameState.scene.load(GameState.cache.openResource(GameState.levelTable[levelIndex]));
      } catch (Exception e) {
      }

   }

   /**
    * Adds the number of advanceProgress calls startLevel will make: two fixed steps plus one per
    * unit; with a loaded snapshot the unit count is units.length, otherwise five level-data ints
    * per unit, so a 20-int row adds 4 for a total of 6.
    */
   public static void addLoadSteps(GameCanvas canvas) {
      canvas.progressStep++;
      canvas.progressStep++;
      if (units != null) {
         canvas.progressStep += units.length;
         return;
      }

      canvas.progressStep += GameState.levelData[levelIndex].length / 5;
   }

   // Picks a random unit definition that no other slot uses yet.
   private static void assignUniqueId(int slot) {
      int id;
      int i;
      do {
         // The inner loop compares against all four unitIds entries, including slots not yet
         // filled, and a match redraws.
         id = rng.nextInt(GameState.unitDefs.length);
         for(i = 0; i < unitIds.length && unitIds[i] != id; ++i) {
         }
      } while(i != unitIds.length);

      unitIds[slot] = id;
   }

   /**
    * Builds the match for levelIndex, restoring from input when loadGameState left a stream,
    * otherwise creating units from levelData; then loads shared resources, builds tiles if still
    * missing, and sets the acting unit.
    */
   public static void startLevel(GameCanvas canvas) {
      int i = 0;
      int turn = 0;
      loadAttempts = 0;
      loadLevel();
      GameState.scene.loadNode(GameState.cache);
      slots = null;
      canvas.advanceProgress();
      // The reads below must follow the exact order saveGame wrote after saveStats: each unit, the
      // acting unit index, level and owner team per tower in scene order, then each unit's tile
      // count and col/row/flags triples.
      if (input != null) {
         int count;
         try {
            for(i = 0; i < units.length; ++i) {
               units[i] = PlayerData.readFrom(input);
               units[i].team = i;
               units[i].loadAnimation(GameState.cache);
               // Human units take their item list from saveIds, the same values saveGame copied
               // from them, so the restored lists match the saved ones.
               if (!restoring && !units[i].isComputer) {
                  units[i].itemCount = saveIds[0];
                  units[i].itemCapacity = saveIds[1];

                  for(int j = 0; j < units[i].itemIds.length; ++j) {
                     units[i].itemIds[j] = saveIds[j + 2];
                  }
               }

               canvas.advanceProgress();
            }

            turn = input.readInt();

            int idx;
            for(idx = 0; idx < GameState.scene.children.length; ++idx) {
               if (GameState.scene.children[idx] instanceof Tower) {
                  Tower tower;
                  (tower = (Tower)GameState.scene.children[idx]).level = input.readInt();
                  int ownerIndex;
                  // An owner index of -1 marks an unowned tower and leaves it without an owner.
                  if ((ownerIndex = input.readInt()) >= 0) {
                     tower.setOwner(units[ownerIndex]);
                  }
               }
            }

            // buildChoices fills slots[unitIndex], so the loop reuses the static unitIndex as its
            // counter. The saved turn read above is kept in turn and set at the end of this method.
            slots = new GridTile[units.length][];

            for(unitIndex = 0; unitIndex < units.length; ++unitIndex) {
               buildChoices();
            }

            // Overwrites the freshly built tiles with saved positions and flags; a tile with flag
            // 8 set is still armed for hasMatchingSlot.
            for(idx = 0; idx < units.length; ++idx) {
               count = input.readInt();

               for(int j = 0; j < count && j < slots[idx].length; ++j) {
                  GridTile tile;
                  (tile = slots[idx][j]).col = input.readInt();
                  tile.row = input.readInt();
                  tile.flags = input.readInt();
               }
            }

            // Clearing the stream makes the next startLevel take the fresh path.
            input = null;
         } catch (Exception e) {
         }

         // A restored match resumes at the start of a turn (main state 1, sub 0), while a fresh
         // one starts in main state 0, which leads to tile placement.
         GameState.mainState = 1;
         GameState.subState = 0;
      } else {
         // Each unit record is five ints: definition id (negative means random), start tile x,
         // start tile y, starting money, and a nonzero computer flag.
         units = new PlayerData[GameState.levelData[levelIndex].length / 5];
         // Outside restoring mode the definitions come from level data and negative ones are
         // replaced with unused random ids; in restoring mode unitIds keeps what the previous
         // match left.
         if (!restoring) {
            for(i = 0; i < units.length; ++i) {
               unitIds[i] = GameState.levelData[levelIndex][i * 5];
            }

            for(i = 0; i < units.length; ++i) {
               if (unitIds[i] < 0) {
                  assignUniqueId(i);
               }
            }
         }

         for(i = 0; i < units.length; ++i) {
            int base = i * 5;
            int defId = unitIds[i];
            // In restoring mode a negative id becomes a random computer opponent and any other id
            // a human unit, and every unit starts with 20000 money regardless of level data.
            if (restoring) {
               if (defId < 0) {
                  assignUniqueId(i);
                  defId = unitIds[i];
                  units[i] = new PlayerData(GameState.unitDefs[defId][1]);
                  units[i].isComputer = true;
               } else {
                  units[i] = new PlayerData(GameState.unitDefs[defId][1]);
                  units[i].isComputer = false;
               }

               units[i].money = 20000;
            } else {
               units[i] = new PlayerData(GameState.unitDefs[defId][1]);
               units[i].isComputer = GameState.levelData[levelIndex][base + 4] != 0;
               if (!units[i].isComputer) {
                  units[i].itemCount = saveIds[0];
                  units[i].itemCapacity = saveIds[1];

                  for(int j = 0; j < units[i].itemIds.length; ++j) {
                     units[i].itemIds[j] = saveIds[j + 2];
                  }
               }

               units[i].money = GameState.levelData[levelIndex][base + 3];
            }

            units[i].team = i;
            units[i].kind = defId;
            // The start tile is kept separately so resetToStart can send the unit back to it.
            units[i].tileX = units[i].startTileX = GameState.levelData[levelIndex][base + 1];
            units[i].tileY = units[i].startTileY = GameState.levelData[levelIndex][base + 2];
            units[i].name = GameState.cache.getTable().getString(GameState.unitDefs[defId][0]);
            // unitDefs rows hold: [0] name string id, [1] constructor argument, [2] hit points,
            // [3] sprite row, [4] sprite column, [5] variant.
            units[i].maxHp = units[i].hp = GameState.unitDefs[defId][2];
            units[i].spriteRow = GameState.unitDefs[defId][3];
            units[i].spriteCol = GameState.unitDefs[defId][4];
            units[i].variant = GameState.unitDefs[defId][5];
            units[i].loadAnimation(GameState.cache);
            canvas.advanceProgress();
         }

         GameState.mainState = 0;
         GameState.subState = 0;
      }

      SmsPurchaseCanvas.resetTouch();
      // Only unit 0's mana is set: the stored ticket count when the saved flag is present,
      // otherwise 30.
      if (!restoring) {
         SmsPurchaseCanvas.loadSavedFlag();
         if (SmsPurchaseCanvas.savedFlag) {
            units[0].mana = SmsPurchaseCanvas.loadTicketCount();
         } else {
            units[0].mana = 30;
         }
      }

      // A pending purchase adds maxPoints mana to unit 0 once and clears the request so it is not
      // granted again.
      if (SmsPurchaseCanvas.smsRequested) {
         units[0].mana += SmsPurchaseCanvas.maxPoints;
         SmsPurchaseCanvas.smsRequested = false;
         Achievements.recordRun();
      }

      hud = GameState.cache.loadFrameSet(GameState.hudResource);
      hud.bindImage(GameState.cache);
      canvas.advanceProgress();

      // Loads every frame set referenced by column 2 of the three group tables during setup; a
      // negative id means the row has none.
      for(i = 0; i < GameState.groupTablesA.length; ++i) {
         for(int j = 0; j < GameState.groupTablesA[i].length; ++j) {
            if (GameState.groupTablesA[i][j][2] >= 0) {
               GameState.cache.loadFrameSet(GameState.groupTablesA[i][j][2]);
            }
         }
      }

      for(i = 0; i < GameState.groupTablesB.length; ++i) {
         for(int j = 0; j < GameState.groupTablesB[i].length; ++j) {
            if (GameState.groupTablesB[i][j][2] >= 0) {
               GameState.cache.loadFrameSet(GameState.groupTablesB[i][j][2]);
            }
         }
      }

      for(i = 0; i < GameState.groupTablesC.length; ++i) {
         for(int j = 0; j < GameState.groupTablesC[i].length; ++j) {
            if (GameState.groupTablesC[i][j][2] >= 0) {
               GameState.cache.loadFrameSet(GameState.groupTablesC[i][j][2]);
            }
         }
      }

      // Reached on the fresh path, or when the restore path failed before slots was allocated.
      if (slots == null) {
         slots = new GridTile[units.length][];

         for(unitIndex = 0; unitIndex < units.length; ++unitIndex) {
            buildChoices();
         }
      }

      // turn is 0 on the fresh path and the saved acting unit on the restore path.
      unitIndex = turn;
      busy = false;
   }

   public static PlayerData currentUnit() {
      return units[unitIndex];
   }

   /**
    * During sub-states 54 to 56 the unit deciding is the victim in focusUnit, so input handling
    * and the computer timeout check act for the victim rather than the turn's unit.
    */
   public static PlayerData selectedUnit() {
      switch(GameState.mainState) {
      case 3:
         switch(GameState.subState) {
         case 54:
         case 55:
         case 56:
            return focusUnit;
         default:
            return currentUnit();
         }
      default:
         return currentUnit();
      }
   }

   /**
    * Returns the unit the current display concerns: the spare-menu cursor in 30 and 56, the unit
    * target or a tower's owner while targets resolve, the bankrupt unit in 60, and the result unit
    * in main state 5; otherwise the acting unit.
    */
   public static PlayerData activeUnit() {
      if (GameState.mainState == 3) {
         switch(GameState.subState) {
         case 30:
         case 56:
            return spareUnits[spareIdx];
         case 50:
         case 54:
         case 55:
            // For a unit scope the target itself; for a tower scope its owner, and an unowned
            // tower falls through to the acting unit.
            if (actionScope >= 0) {
               return selectedUnits[selectedUnitIdx];
            }

            if (selectedCards[cardIdx] != null && selectedCards[cardIdx].owner != null) {
               return selectedCards[cardIdx].owner;
            }
            break;
         case 60:
            return targetUnit;
         default:
            break;
         }
      } else if (GameState.mainState == 5 && targetUnit != null) {
         return targetUnit;
      }

      return units[unitIndex];
   }

   /**
    * Like activeUnit but may return a tower: the hand cursor in 31, the tower target in 50 for
    * tower scopes, or the tile being placed in main state 7 sub 2.
    */
   public static Entity activeTarget() {
      if (GameState.mainState == 3) {
         switch(GameState.subState) {
         case 31:
            return handCards[handIdx];
         case 50:
            // For unit scopes case 50 falls through to the default and returns activeUnit().
            if (actionScope < 0) {
               return selectedCards[cardIdx];
            }
         default:
            return activeUnit();
         }
      } else if (GameState.mainState == 7 && GameState.subState == 2) {
         return slots[unitIndex][chosenIdx];
      } else {
         return activeUnit();
      }
   }

   /**
    * Weighted pick from table A: the roll is reduced by each weight until it falls below one; with
    * weights 30, 50, 20 a roll of 65 becomes 35 after the first and picks index 1. If no weight is
    * reached, index 0 is used.
    */
   private static void chooseMoveSet() {
      int roll = rng.nextInt(GameState.moveRollMax);
      int i = 0;
      if (!currentUnit().isComputer) {
         // Human units consume one extra draw here, so the random sequence after this point
         // depends on who is acting.
         rng.nextInt(4);
      }

      groupIndex = 0;

      for(i = 0; i < GameState.eventCodesA.length; ++i) {
         if (roll < GameState.eventWeightsA[i]) {
            groupIndex = i;
            break;
         }

         roll -= GameState.eventWeightsA[i];
      }

      currentTable = GameState.groupTablesA[groupIndex];
      groupType = 1;
      chosenIdx = -1;
   }

   /**
    * Same weighted pick as chooseMoveSet over table B, without the extra draw, and marks the
    * family as 2.
    */
   private static void chooseAttackSet() {
      int roll = rng.nextInt(GameState.attackRollMax);
      int i = 0;
      groupIndex = 0;

      for(i = 0; i < GameState.eventCodesB.length; ++i) {
         if (roll < GameState.eventWeightsB[i]) {
            groupIndex = i;
            break;
         }

         roll -= GameState.eventWeightsB[i];
      }

      currentTable = GameState.groupTablesB[groupIndex];
      groupType = 2;
      chosenIdx = -1;
   }

   /**
    * Applies the pending effect to the current tower target; -6 clears it, 10 charges the acting
    * unit the value returned by upgrade(), pays that value to the previous owner and transfers
    * ownership, and 11 pays the previous owner then clears the tower.
    */
   private static void applyCardToSlot() {
      Tower tower = selectedCards[cardIdx];
      int price;
      switch(actionCode) {
      case -6:
         tower.level = 0;
         tower.setOwner(null);
         break;
      case 10:
         price = tower.upgrade();
         units[unitIndex].applyDamage(price);
         if (tower.owner != null) {
            tower.owner.money += price;
         }

         tower.setOwner(units[unitIndex]);
         Audio.playSfx(1);
         break;
      case 11:
         price = tower.upgrade();
         if (tower.owner != null) {
            tower.owner.money += price;
         }

         tower.level = 0;
         tower.setOwner(null);
      }

   }

   /**
    * Applies the pending effect code to the current unit target using actionArg as the amount;
    * dead targets are skipped, and -4 returns before the shared end because it already handled its
    * case.
    */
   private static void applyItemToUnit() {
      PlayerData target;
      if ((target = selectedUnits[selectedUnitIdx]).dead) {
         return;
      }

      effect:
      switch(actionCode) {
      case -9:
         target.slowTicks += actionArg;
         break;
      case -8:
         // Steals a random amount bounded by 40 percent of the target's money; 5000 money gives
         // rng.nextInt(2000).
         int amount = rng.nextInt(target.money * 4 / 10);
         target.money -= amount;
         currentUnit().money += amount;
         break;
      case -7:
         currentUnit().takeItemFrom(target);
         break;
      case -6:
         // Counts the target's towers, then counts down a random pick while walking them again so
         // one owned tower is chosen and cleared.
         int owned = 0;

         for(int i = 0; i < GameState.scene.children.length; ++i) {
            Tower tower;
            if (GameState.scene.children[i] instanceof Tower && (tower = (Tower)GameState.scene.children[i]).owner == target) {
               ++owned;
            }
         }

         int pick = rng.nextInt(owned);

         for(int i = 0; i < GameState.scene.children.length; ++i) {
            Tower tower;
            if (GameState.scene.children[i] instanceof Tower && (tower = (Tower)GameState.scene.children[i]).owner == target && pick-- == 0) {
               tower.setOwner(null);
               tower.level = 0;
               break effect;
            }
         }
         break;
      case -5:
         target.resetToStart();
         break;
      case -4:
         if (target.itemCount > 0) {
            int slot = rng.nextInt(target.itemCount);
            target.removeItemAt(target.itemIds[slot], slot);
            return;
         }
         break;
      case -3:
         // Pressure is consumed one per turn at the start of main state 1, each consumption
         // skipping that turn's roll.
         target.pressure += actionArg;
         break;
      case -2:
         target.money -= actionArg;
         Audio.playSfx(1);
         break;
      case -1:
         // Damage that brings hit points to 0 or below sends the unit back to its start tile.
         target.hp -= actionArg;
         if (target.hp <= 0) {
            target.resetToStart();
            target.notifyEvent(17);
         }
         break;
      case 1:
         // Healing is capped at maxHp; a unit at 90 of 100 healed by 30 ends at 100.
         target.hp += actionArg;
         if (target.hp > target.maxHp) {
            target.hp = target.maxHp;
         }
         break;
      case 2:
         target.poisonTicks += actionArg;
         break;
      case 3:
         target.mana += actionArg;
         break;
      case 4:
         target.money += actionArg;
         Audio.playSfx(1);
         break;
      case 5:
         // Grants actionArg random cards, stopping at the first card addItem refuses and setting
         // blocked.
         for(int i = 0; i < actionArg; ++i) {
            if (!target.addItem(rng.nextInt(GameState.unitNames.length))) {
               blocked = true;
               break;
            }
         }
         break;
      case 6:
      default:
         break;
      // Sets rather than adds shield turns, and requests a return to main state 1 sub-state 1
      // after the effect.
      case 7:
         target.shieldTurns = actionArg;
         pendingMode = 1;
         break;
      case 8:
         // Gives every living unit the integer average of their money; 3000, 5000 and 1000 become
         // 3000 each, and any remainder of the division is dropped.
         int total = 0;
         int alive = 0;

         for(int i = 0; i < units.length; ++i) {
            PlayerData other;
            if (!(other = units[i]).dead) {
               total += other.money;
               ++alive;
            }
         }

         int average = total / alive;

         for(int i = 0; i < units.length; ++i) {
            PlayerData other;
            if (!(other = units[i]).dead) {
               other.money = average;
            }
         }
         break;
      case 9:
         target.stunTicks += actionArg;
         break;
      // Empties the target's items by zeroing the count only.
      case 10:
         target.itemCount = 0;
      }

   }

   /**
    * Opens the unit selection menu at its first entry, or sub-state 32 when there are no
    * candidates.
    */
   private static void beginSpareMenu() {
      if (spareCount == 0) {
         setSubMode(32);
      } else {
         spareIdx = 0;
         setSubMode(30);
      }

   }

   /**
    * Same as beginSpareMenu for the tower list: sub-state 31 with the cursor at 0, or 32 when
    * empty.
    */
   private static void beginHandMenu() {
      if (handCount == 0) {
         setSubMode(32);
      } else {
         handIdx = 0;
         setSubMode(31);
      }

   }

   /**
    * Moves the cursor back with wrap-around; from 0 it goes to the last of spareCount entries.
    */
   public static void selectPrevSpare() {
      if (spareIdx == 0) {
         spareIdx = spareCount - 1;
      } else {
         --spareIdx;
      }

   }

   /**
    * Moves the cursor forward with wrap-around; from the last entry it returns to 0.
    */
   public static void selectNextSpare() {
      if (spareIdx == spareCount - 1) {
         spareIdx = 0;
      } else {
         ++spareIdx;
      }

   }

   /**
    * Builds the acting unit's animations from table rows marked 0, counting first so the array is
    * exactly sized, then filling in table order.
    */
   private static void buildSlots() {
      int count = 0;
      int next = 0;

      int i;
      for(i = 0; i < currentTable.length; ++i) {
         if (currentTable[i][0] == 0) {
            ++count;
         }
      }

      Entity entity;
      (entity = units[unitIndex]).actions = new AnimationState[count];

      for(i = 0; i < currentTable.length; ++i) {
         if (currentTable[i][0] == 0) {
            entity.actions[next++] = new AnimationState(currentTable[i], entity);
         }
      }

   }

   /**
    * Drops the animations of the current target, which is a tower for negative scopes and a unit
    * otherwise.
    */
   private static void clearSlots() {
      Entity entity;
      if (actionScope < 0) {
         entity = selectedCards[cardIdx];
      } else {
         entity = selectedUnits[selectedUnitIdx];
      }

      entity.actions = null;
   }

   /**
    * Builds animations on the current target from table rows marked 1, counting then filling as
    * buildSlots does.
    */
   private static void buildSlotsFromTable() {
      Entity entity;
      if (actionScope < 0) {
         entity = selectedCards[cardIdx];
      } else {
         entity = selectedUnits[selectedUnitIdx];
      }

      int count = 0;
      int next = 0;

      int i;
      for(i = 0; i < currentTable.length; ++i) {
         if (currentTable[i][0] == 1) {
            ++count;
         }
      }

      entity.actions = new AnimationState[count];

      for(i = 0; i < currentTable.length; ++i) {
         if (currentTable[i][0] == 1) {
            entity.actions[next++] = new AnimationState(currentTable[i], entity);
         }
      }

   }

   /**
    * Starts the target's animations and waits in sub-state 50 until they all finish before the
    * effect is applied.
    */
   private static void openWaitSlots() {
      buildSlotsFromTable();
      setSubMode(50);
   }

   /**
    * Only harmful effects (negative action codes) can be blocked; an unowned tower has no victim
    * and goes straight to the animations.
    */
   private static void checkImmunityCard() {
      PlayerData victim;
      if (actionScope < 0) {
         victim = selectedCards[cardIdx].owner;
      } else {
         victim = selectedUnits[selectedUnitIdx];
      }

      focusUnit = victim;
      if (actionCode < 0 && victim != null && victim.hasImmunityCard()) {
         setSubMode(55);
      } else {
         openWaitSlots();
      }

   }

   /**
    * Checks the victim's passive cards, offering transfer (54) before immunity (55); event effects
    * always qualify, while a played card qualifies only when the victim is not the unit playing
    * it.
    */
   private static void checkPassiveCards() {
      PlayerData victim;
      if (actionScope < 0) {
         victim = selectedCards[cardIdx].owner;
      } else {
         victim = selectedUnits[selectedUnitIdx];
      }

      focusUnit = victim;
      if (actionCode < 0 && (chosenIdx == -1 || victim != currentUnit()) && victim != null) {
         if (victim.hasTransferCard()) {
            setSubMode(54);
            return;
         }

         if (victim.hasImmunityCard()) {
            setSubMode(55);
            return;
         }
      }

      openWaitSlots();
   }

   /**
    * A played card first runs the user's own animations in sub-state 41 and reports some action
    * types as unit events; once 41 finishes, handleInput continues to the victim checks. Event
    * effects go directly to the checks.
    */
   private static void dispatchAction() {
      if (chosenIdx != -1) {
         buildSlots();
         PlayerData unit = units[unitIndex];
         if (GameState.actionTypes[chosenIdx] == -1) {
            unit.notifyEvent(5);
         } else if (GameState.actionTypes[chosenIdx] == 7) {
            unit.notifyEvent(6);
         } else if (GameState.actionTypes[chosenIdx] == -6) {
            unit.notifyEvent(9);
         } else if (GameState.actionTypes[chosenIdx] == 9) {
            unit.notifyEvent(10);
         } else if (GameState.actionTypes[chosenIdx] == -9) {
            unit.notifyEvent(11);
         }

         setSubMode(41);
      } else if (actionScope < 0) {
         checkImmunityCard();
      } else {
         checkPassiveCards();
      }

   }

   /**
    * Makes the unit under the menu cursor the sole target; for a played card the item is removed
    * from its slot and upgradeCount raised before dispatch.
    */
   private static void confirmSpare() {
      selectedUnitIdx = 0;
      selectedCount = 1;
      selectedUnits[0] = spareUnits[spareIdx];
      if (chosenSlot != -1) {
         PlayerData unit = units[unitIndex];
         unit.removeItemAt(chosenIdx, chosenSlot);
         unit.upgradeCount++;
         chosenSlot = -1;
      }

      dispatchAction();
   }

   public static void selectPrevHand() {
      if (handIdx == 0) {
         handIdx = handCount - 1;
      } else {
         --handIdx;
      }

   }

   public static void selectNextHand() {
      if (handIdx == handCount - 1) {
         handIdx = 0;
      } else {
         ++handIdx;
      }

   }

   /**
    * Makes the tower under the hand cursor the sole target, consuming the played card as
    * confirmSpare does.
    */
   private static void confirmHand() {
      cardIdx = 0;
      cardCount = 1;
      selectedCards[0] = handCards[handIdx];
      if (chosenSlot != -1) {
         PlayerData unit;
         (unit = units[unitIndex]).upgradeCount++;
         unit.removeItemAt(chosenIdx, chosenSlot);
         chosenSlot = -1;
      }

      dispatchAction();
   }

   /**
    * Releases every tower owned by the given unit, leaving tower levels as they are.
    */
   private static void clearCardsFor(PlayerData owner) {
      for(int i = 0; i < GameState.scene.children.length; ++i) {
         Tower tower;
         if (GameState.scene.children[i] instanceof Tower && (tower = (Tower)GameState.scene.children[i]).owner == owner) {
            tower.setOwner(null);
         }
      }

   }

   /**
    * Scans units starting at the acting one and wrapping (with 4 units and unitIndex 2: 2, 3, 0,
    * 1); the first living unit with negative money is marked dead, stored in targetUnit and its
    * towers are released. Returns whether one was found.
    */
   private static boolean findDyingUnit() {
      for(int i = 0; i < units.length; ++i) {
         PlayerData unit;
         if (!(unit = units[(i + unitIndex) % units.length]).dead && unit.money < 0) {
            targetUnit = unit;
            unit.dead = true;
            int human = -1;

            // human ends as the index of the only human unit, -1 for none, or -2 for several.
            for(int j = 0; j < units.length; ++j) {
               if (!units[j].isComputer) {
                  if (human == -1) {
                     human = j;
                  } else {
                     human = -2;
                  }
               }
            }

            if (human > 0) {
               units[human].notifyEvent(18);
            }

            clearCardsFor(unit);
            return true;
         }
      }

      return false;
   }

   /**
    * Ends the match when possible: with no living human units it enters the loss screen (5, 2)
    * showing a human unit; with exactly one living unit it enters the win screen (5, 1) for that
    * unit. Returns true when main state 5 was entered.
    */
   private static boolean trySelectLastUnit() {
      int count = 0;

      int i;
      for(i = 0; i < units.length; ++i) {
         if (!units[i].isComputer && !units[i].dead) {
            ++count;
         }
      }

      if (count == 0) {
         // Keeps a human target already chosen, otherwise picks the first human unit.
         if (targetUnit == null || targetUnit.isComputer) {
            for(i = 0; i < units.length; ++i) {
               if (!units[i].isComputer) {
                  targetUnit = units[i];
                  break;
               }
            }
         }

         enterModeWith(5, 2);
         return true;
      } else {
         count = 0;

         for(i = 0; i < units.length; ++i) {
            if (!units[i].dead) {
               ++count;
            }
         }

         if (count == 1) {
            for(i = 0; i < units.length; ++i) {
               if (!units[i].dead) {
                  targetUnit = units[i];
                  break;
               }
            }

            enterModeWith(5, 1);
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Picks the unit with the highest totalScore; ties keep the earlier unit, and if no score
    * exceeds 0 unit 0 is chosen. A computer winner shows the loss screen for the first human, a
    * human winner the win screen.
    */
   private static void pickBestUnit() {
      int best = 0;
      PlayerData winner = units[0];

      int i;
      for(i = 0; i < units.length; ++i) {
         if (units[i].totalScore > best) {
            best = units[i].totalScore;
            winner = units[i];
         }
      }

      unitIndex = winner.team;
      if (winner.isComputer) {
         for(i = 0; i < units.length; ++i) {
            if (!units[i].isComputer) {
               targetUnit = units[i];
               break;
            }
         }

         enterModeWith(5, 2);
      } else {
         targetUnit = winner;
         enterModeWith(5, 1);
      }

   }

   /**
    * Gathers targets for the effect scope into the card, hand, unit or spare lists and then either
    * opens a menu or dispatches directly; negative scopes use towers within distance 18 (or any
    * tower), positive ones use units.
    */
   private static void setupAction(int scope) {
      selectedCount = 0;
      spareCount = 0;
      cardCount = 0;
      handCount = 0;
      actionScope = scope;
      int i;
      PlayerData unit;
      Tower tower;
      int k;
      switch(scope) {
      // Menu scopes -6 to -2 list towers: nearby with a level, nearby and owned, nearby and owned
      // by another unit, any with a level, or every tower.
      case -6:
         unit = units[unitIndex];

         for(k = 0; k < GameState.scene.children.length; ++k) {
            if (GameState.scene.children[k] instanceof Tower) {
               tower = (Tower)GameState.scene.children[k];
               if (unit.distanceTo(tower.getCenterX(), tower.getCenterY()) < 18 && tower.level > 0) {
                  handCards[handCount++] = tower;
               }
            }
         }

         beginHandMenu();
         return;
      case -5:
         unit = units[unitIndex];

         for(k = 0; k < GameState.scene.children.length; ++k) {
            if (GameState.scene.children[k] instanceof Tower) {
               tower = (Tower)GameState.scene.children[k];
               if (unit.distanceTo(tower.getCenterX(), tower.getCenterY()) < 18 && tower.owner != null) {
                  handCards[handCount++] = tower;
               }
            }
         }

         beginHandMenu();
         return;
      case -4:
         unit = units[unitIndex];

         for(k = 0; k < GameState.scene.children.length; ++k) {
            if (GameState.scene.children[k] instanceof Tower) {
               tower = (Tower)GameState.scene.children[k];
               if (unit.distanceTo(tower.getCenterX(), tower.getCenterY()) < 18 && unit != tower.owner && tower.owner != null) {
                  handCards[handCount++] = tower;
               }
            }
         }

         beginHandMenu();
         return;
      case -3:
         for(k = 0; k < GameState.scene.children.length; ++k) {
            if (GameState.scene.children[k] instanceof Tower) {
               tower = (Tower)GameState.scene.children[k];
               if (tower.level > 0) {
                  handCards[handCount++] = tower;
               }
            }
         }

         beginHandMenu();
         return;
      case -2:
         for(k = 0; k < GameState.scene.children.length; ++k) {
            if (GameState.scene.children[k] instanceof Tower) {
               Tower anyTower = (Tower)GameState.scene.children[k];
               handCards[handCount++] = anyTower;
            }
         }

         beginHandMenu();
         return;
      // Targets the tower on the acting unit's tile, but only when it exists and is not the acting
      // unit's own.
      case -1:
         PlayerData current;
         targetCard = findCardAt((current = units[unitIndex]).tileX, current.tileY);
         if (targetCard == null || targetCard.owner == current) {
            cardCount = 0;
            break;
         }

         cardCount = 1;
         selectedCards[0] = targetCard;
         break;
      // Scope 1 targets the acting unit, 2 every living unit, and 3 every other living unit, with
      // no menu.
      case 1:
         selectedCount = 1;
         selectedUnits[0] = units[unitIndex];
         break;
      case 2:
         for(i = 0; i < units.length; ++i) {
            if (!units[i].dead) {
               selectedUnits[selectedCount++] = units[i];
            }
         }
         break;
      case 3:
         for(i = 0; i < units.length; ++i) {
            if (i != unitIndex && !units[i].dead) {
               selectedUnits[selectedCount++] = units[i];
            }
         }
         break;
      // Scopes 4 to 8 offer a unit menu: 4 all living units, 5 other living units, 6 living units
      // within distance 18 including the actor, 7 and 8 other living units within distance 18.
      case 4:
         for(i = 0; i < units.length; ++i) {
            if (!units[i].dead) {
               spareUnits[spareCount++] = units[i];
            }
         }

         beginSpareMenu();
         return;
      case 5:
         for(i = 0; i < units.length; ++i) {
            if (i != unitIndex && !units[i].dead) {
               spareUnits[spareCount++] = units[i];
            }
         }

         beginSpareMenu();
         return;
      case 6:
         unit = units[unitIndex];

         for(k = 0; k < units.length; ++k) {
            if (!units[k].dead && units[k].distanceTo(unit.tileX, unit.tileY) <= 18) {
               spareUnits[spareCount++] = units[k];
            }
         }

         beginSpareMenu();
         return;
      case 7:
         unit = units[unitIndex];

         for(k = 0; k < units.length; ++k) {
            if (k != unitIndex && !units[k].dead && units[k].distanceTo(unit.tileX, unit.tileY) <= 18) {
               spareUnits[spareCount++] = units[k];
            }
         }

         beginSpareMenu();
         return;
      case 8:
         System.out.println("\u62a2\u593a\u5361\u5224\u65ad");
         unit = units[unitIndex];

         for(k = 0; k < units.length; ++k) {
            if (k != unitIndex && !units[k].dead && units[k].distanceTo(unit.tileX, unit.tileY) <= 18) {
               spareUnits[spareCount++] = units[k];
            }
         }

         beginSpareMenu();
         return;
      default:
         selectedCount = 0;
         cardCount = 0;
      }

      // For scopes resolved without a menu, an empty target list goes to sub-state 32; otherwise
      // the effect starts and a played card is then removed from its item slot.
      if (scope < 0) {
         if (cardCount == 0) {
            setSubMode(32);
            return;
         }

         cardIdx = 0;
         dispatchAction();
         if (chosenSlot != -1) {
            PlayerData user;
            (user = units[unitIndex]).upgradeCount++;
            user.removeItemAt(chosenIdx, chosenSlot);
            chosenSlot = -1;
            return;
         }
      } else {
         if (selectedCount == 0) {
            setSubMode(32);
            return;
         }

         selectedUnitIdx = 0;
         dispatchAction();
         if (chosenSlot != -1) {
            PlayerData user;
            (user = units[unitIndex]).upgradeCount++;
            user.removeItemAt(chosenIdx, chosenSlot);
            chosenSlot = -1;
            return;
         }
      }

   }

   /**
    * Loads event table A's code and amount for the picked group and starts it as an event effect,
    * so completion returns to resolution.
    */
   private static void enterActionA() {
      actionCode = GameState.eventArgsA1[groupIndex];
      actionArg = GameState.eventArgsA2[groupIndex];
      autoPlay = true;
      setupAction(GameState.eventCodesA[groupIndex]);
   }

   /**
    * Same as enterActionA for event table B.
    */
   private static void enterActionB() {
      actionCode = GameState.eventArgsB1[groupIndex];
      actionArg = GameState.eventArgsB2[groupIndex];
      autoPlay = true;
      setupAction(GameState.eventCodesB[groupIndex]);
   }

   /**
    * Fires every level trigger that matches the code and has not fired yet, queueing its sound in
    * pendingSound; if several match, the last one's value remains.
    */
   private static void markEvent(int code) {
      if (activated == null && GameState.triggerCodes[levelIndex].length > 0) {
         activated = new boolean[GameState.triggerCodes[levelIndex].length];

         for(int i = 0; i < activated.length; ++i) {
            activated[i] = false;
         }
      }

      for(int i = 0; i < GameState.triggerCodes[levelIndex].length; ++i) {
         if (GameState.triggerCodes[levelIndex][i] == code && !activated[i]) {
            activated[i] = true;
            pendingSound = GameState.triggerValues[levelIndex][i];
         }
      }

   }

   /**
    * Fires a global flag once, queuing its sound; flags are written by saveSettings, so a fired
    * flag stays fired across matches.
    */
   private static void markTrigger(int flag) {
      if (!restoring && flag < GameState.flagSounds.length && !GameState.flags[flag]) {
         GameState.flags[flag] = true;
         pendingSound = GameState.flagSounds[flag];
      }

   }

   /**
    * Advances the match one tick: plays queued audio, runs the logic of the current main/sub
    * state, updates units, tiles and scene children, lets computer units act once their timeout
    * passes, then counts the tick.
    */
   public static void update() {
      if (units == null) {
         return;
      }

      // A queued sound effect plays once and the queue is cleared.
      if (Audio.currentSfx >= 0) {
         Audio.playSfx(Audio.currentSfx);
         Audio.currentSfx = -1;
      }

      if (!Audio.isMusicLoaded() || loadAttempts <= 1) {
         try {
            Audio.playMusic(GameState.cache.openResource(GameState.soundIds[levelIndex]));
            ++loadAttempts;
         } catch (Exception e) {
         }
      }

      // The unit for this tick is taken before any state change, so state handlers below act on
      // the unit that was active when the tick began.
      PlayerData unit = activeUnit();
      int result;
      int i;
      states:
      switch(GameState.mainState) {
      // The first tick of a fresh level fires level trigger 1.
      case 0:
         if (stepCount == 0 && !restoring) {
            markEvent(1);
         }
         break;
      case 1:
         switch(GameState.subState) {
         case 0:
            // Pressure skips the turn: one point is consumed and sub-state 6 sends the unit
            // straight to resolution without rolling.
            if (unit.pressure > 0) {
               --unit.pressure;
               enterModeWith(1, 6);
            } else {
               if (unit.isComputer) {
                  autoAdvance();
                  break;
               }

               setSubMode(3);
            }
            break;
         // Sub-states 1 and 2 confirm themselves after 20 ticks; in sub-state 2 shield turns hold
         // the unit waiting, and a computer unit decides through autoAdvance.
         case 1:
            advanceAfter(20, true);
            break;
         case 2:
            if (unit.shieldTurns > 0) {
               if (unit.isComputer) {
                  autoAdvance();
               }
               break;
            }

            advanceAfter(20, true);
            break;
         default:
            break;
         }
         break;
      // The unit takes one step only when stepCount reaches 3, so a step happens every few ticks
      // while moveSteps reports progress.
      case 2:
         unit.moveSteps = stepCount + 1;
         if (stepCount != 3) {
            break;
         }

         unit.move();
         // Tile values above 15 are stop tiles: each lowers moveCount and checks for an armed tile
         // that ends the walk.
         if ((result = units[unitIndex].getTileValueFor(GameState.scene)) > 15) {
            --moveCount;
            setMoveFailed(unit);
         }

         if (!unit.isComputer) {
            // For human units, tile 24 shows menu 1096, and tile 23 opens the result menu with its
            // progress bar, slot list, nine buttons reset and its text measured.
            if (result == 24) {
               SceneNode menu = GameMidlet.currentScreen.findMenu(1096);
               menu.setVisible(true);
               busy = true;
            } else if (result == 23) {
               MenuScreen.updateProgressBar();
               SceneNode slotMenu = GameMidlet.currentScreen.findMenu(251);
               ((MenuScreen)GameMidlet.currentScreen).updateSlots(slotMenu);
               SceneNode resultMenu = GameMidlet.currentScreen.findMenu(260);
               GameMidlet.currentScreen.setMenu(resultMenu);
               busy = true;
               resultKind = -1;
               SceneNode buttons = resultMenu.findNodeByPage(1003);

               for(i = 0; i < 9; ++i) {
                  buttons.findNodeByPage(i + 1).setAnimationIndex(4);
               }

               TextPager pager;
               (pager = (TextPager)resultMenu.findNodeByPage(1010).children[1].children[1].children[0]).measureText();
               resultMenu.setVisible(true);
            }
         }

         stepCount = 0;
         // A negative count ends the walk; a kind 2 unit then takes from each unit sharing its
         // tile a random amount bounded by that unit's money, capped at 4000.
         if (moveCount < 0) {
            if (unit.kind == 2) {
               for(i = 0; i < units.length; ++i) {
                  if (units[i] != unit && units[i].tileX == unit.tileX && units[i].tileY == unit.tileY) {
                     int stake;
                     if ((stake = units[i].money) > 4000) {
                        stake = 4000;
                     }

                     int amount = rng.nextInt(stake);
                     units[i].money -= amount;
                     unit.money += amount;
                     unit.notifyEvent(21);
                  }
               }
            }

            unit.setState(0);
            enterMode(3);
            return;
         }

         // Otherwise updateUnitState decides whether the walk continues or resolution begins.
         updateUnitState();
         break;
      case 3:
         switch(GameState.subState) {
         case 0:
            if (!unit.isComputer && unit.poisonTicks > 0 && !unit.isComputer) {
               markTrigger(7);
            }

            // Resolves the tile the unit stopped on; every case leaves via break states so none
            // falls into sub-state 41.
            switch(unit.getTileValueFor(GameState.scene)) {
            // Tower tile: an unowned tower offers purchase (1) or reports too little money (99),
            // using half the value when a half-price card is held; an own tower is at max (101),
            // unaffordable (99) or offers an upgrade (3); another unit's tower charges rent (2).
            case 17:
               targetCard = findCardAt(unit.tileX, unit.tileY);
               if (targetCard != null) {
                  if (targetCard.owner == null) {
                     if (!unit.isComputer) {
                        markTrigger(2);
                     }

                     if (unit.money < (unit.hasHalfPriceCard() ? targetCard.value / 2 : targetCard.value)) {
                        setSubMode(99);
                     } else {
                        setSubMode(1);
                     }
                  } else if (targetCard.owner == unit) {
                     if (!unit.isComputer) {
                        markTrigger(3);
                     }

                     if (targetCard.isMaxLevel()) {
                        setSubMode(101);
                     } else if (unit.money < targetCard.getUpgradeCost()) {
                        setSubMode(99);
                     } else {
                        setSubMode(3);
                     }
                  } else {
                     if (!unit.isComputer) {
                        markTrigger(4);
                     }

                     pendingUnit = unit;
                     setSubMode(2);
                  }
               } else {
                  setSubMode(100);
               }
               break states;
            // Tiles 18 and 19 pick a weighted event from table A or B, play the unit's animations
            // and wait in sub-state 41.
            case 18:
               ++unit.killCount;
               if (!unit.isComputer) {
                  markTrigger(5);
               }

               chooseMoveSet();
               buildSlots();
               setSubMode(41);
               break states;
            case 19:
               ++unit.repairCount;
               if (!unit.isComputer) {
                  markTrigger(6);
               }

               chooseAttackSet();
               buildSlots();
               setSubMode(41);
               break states;
            // Tile 21 remembers the acting unit and shows the ranking list (5, 5).
            case 21:
               Audio.playSfx(1);
               savedUnitIndex = unitIndex;
               enterModeWith(5, 5);
               break states;
            // Tile 22 gives a random reward by roll: 40 or less gives money, 70 or less gives
            // mana, anything higher a random card; lastReward records which.
            case 22:
               result = rng.nextIntRange(1, 100);
               if (result <= 40) {
                  int gain = rng.nextIntRange(1000, 5000);
                  unit.money += gain;
                  Audio.playSfx(1);
                  lastReward = gain;
                  unit.notifyEvent(14);
               } else if (result <= 70) {
                  int manaGain = rng.nextIntRange(10, 50);
                  unit.mana += manaGain;
                  lastReward = -manaGain;
                  unit.notifyEvent(12);
               } else {
                  int cardId = rng.nextInt(GameState.unitNames.length);
                  if (unit.addItem(cardId)) {
                     lastReward = 10000 + cardId;
                  } else {
                     lastReward = 20000;
                  }

                  unit.notifyEvent(13);
               }

               setSubMode(103);
               break states;
            // Tile 23: humans just finish the turn, while a computer holding fewer than 6 items
            // makes up to five draws, buying the drawn card when costs[j] for attempt j fits its
            // mana.
            case 23:
               MenuScreen.updateProgressBar();
               if (!unit.isComputer) {
                  setSubMode(100);
               } else {
                  result = -1;
                  if (unit.itemCount < 6) {
                     for(int j = 0; j < 5; ++j) {
                        result = rng.nextInt(GameState.unitNames.length);
                        if (GameState.costs[j] <= unit.mana) {
                           unit.mana -= GameState.costs[j];
                           unit.addItem(result);
                           break;
                        }

                        result = -1;
                     }
                  }

                  if (result >= 0) {
                     chosenIdx = result;
                     actionResult = 1;
                  } else {
                     actionResult = 2;
                  }

                  enterModeWith(3, 98);
               }
               break states;
            case 24:
               if (!unit.isComputer) {
                  setSubMode(100);
               } else {
                  setSubMode(100);
               }
               break states;
            default:
               setSubMode(100);
               break states;
            }
         // Waits until every animation on the acting unit has finished, then confirms.
         case 41:
            if (unit.actions != null) {
               i = 0;

               while(i < unit.actions.length && unit.actions[i].finished) {
                  ++i;
               }

               if (i < unit.actions.length) {
                  break;
               }
            }

            handleInput(true);
            break;
         // Waits for the target's animations, on a tower or unit according to the scope, then
         // confirms so the effect is applied.
         case 50:
            Entity target;
            if (actionScope < 0) {
               target = selectedCards[cardIdx];
            } else {
               target = selectedUnits[selectedUnitIdx];
            }

            if (target.actions != null) {
               int k = 0;

               while(k < target.actions.length && target.actions[k].finished) {
                  ++k;
               }

               if (k < target.actions.length) {
                  break;
               }
            }

            handleInput(true);
            break;
         // Moves to the next target after an effect; when the list is exhausted it clears the card
         // and group selection and returns to resolution (events) or to main state 1 at
         // pendingMode (played cards).
         case 51:
            clearSlots();
            if (actionScope < 0) {
               if (++cardIdx == cardCount) {
                  groupType = -1;
                  groupIndex = -1;
                  chosenIdx = -1;
                  chosenSlot = -1;
                  if (pendingMode == -1) {
                     pendingMode = 0;
                  }

                  if (autoPlay) {
                     setSubMode(100);
                  } else {
                     enterModeWith(1, pendingMode);
                  }

                  pendingMode = -1;
               } else {
                  buildSlotsFromTable();
                  setSubMode(50);
               }
               break states;
            }

            if (++selectedUnitIdx == selectedCount) {
               groupType = -1;
               groupIndex = -1;
               chosenIdx = -1;
               chosenSlot = -1;
               if (pendingMode == -1) {
                  pendingMode = 4;
               }

               if (autoPlay) {
                  setSubMode(100);
               } else {
                  enterModeWith(1, pendingMode);
               }

               pendingMode = -1;
               break;
            }

            // More unit targets remain, so the next one goes through the passive-card checks
            // again.
            checkPassiveCards();
            break;
         // Waits for the animations built from the picked tile's table, runs handleFinish, waits
         // for any animations it started, then confirms.
         case 57:
            if (unit.actions != null) {
               i = 0;

               while(i < unit.actions.length && unit.actions[i].finished) {
                  ++i;
               }

               if (i < unit.actions.length) {
                  break;
               }
            }

            handleFinish();
            if (unit.actions != null) {
               i = 0;

               while(i < unit.actions.length && unit.actions[i].finished) {
                  ++i;
               }

               if (i < unit.actions.length) {
                  break;
               }
            }

            handleInput(true);
            break;
         // End of resolution: a bankrupt unit is shown first (60); else the match may end;
         // otherwise main state 4 ends the turn.
         case 100:
            if (findDyingUnit()) {
               setSubMode(60);
               break;
            } else if (trySelectLastUnit()) {
               break;
            } else {
               enterMode(4);
               break;
            }
         }
         break;
      // Sub-state 0 pauses 20 ticks before sub-state 1 hands the turn on.
      case 4:
         switch(GameState.subState) {
         case 0:
            advanceAfter(20, true);
            break;
         case 1:
            advanceUnit();
         }
         break;
      case 7:
         switch(GameState.subState) {
         // Computer tile placement: in sub-state 1 it always picks the first pending choice with a
         // fresh target; in sub-state 2 it moves the tile one step per tick.
         case 1:
            if (currentUnit().isComputer) {
               targetX = -1;
               targetY = -1;
               selectChoice(0);
            }
            break;
         case 2:
            if (currentUnit().isComputer) {
               moveCursor();
            }
            break;
         // After the last unit has placed its tiles, the first turn starts with unit 0.
         case 3:
            if (++unitIndex == units.length) {
               unitIndex = 0;
               enterMode(1);
            } else {
               buildChoices();
               setSubMode(1);
            }
            break;
         default:
            break;
         }
      }

      // Every unit and every non-null placed tile is updated on each tick, whatever the state.
      for(i = 0; i < units.length; ++i) {
         units[i].update();
         if (slots[i] != null) {
            for(int j = 0; j < slots[i].length; ++j) {
               if (slots[i][j] != null) {
                  slots[i][j].snapToGrid();
               }
            }
         }
      }

      for(i = 0; i < GameState.scene.children.length; ++i) {
         GameState.scene.children[i].update();
      }

      // A computer unit deciding is pushed along once stepCount passes the state's timeout; the
      // result screens and tile placement are excluded.
      if (selectedUnit().isComputer && GameState.mainState != 5 && GameState.mainState != 7 && stepCount > timeout()) {
         autoAdvance();
      }

      ++stepCount;
   }

   /**
    * Ticks a computer unit waits before autoAdvance: 8 by default, 16 for the listed menus and
    * pauses, and a very large value for main state 1 sub 2, where update drives it instead.
    */
   private static long timeout() {
      int limit = 8;
      switch(GameState.mainState) {
      case 1:
         switch(GameState.subState) {
         case 2:
            return 1073741823L;
         case 7:
            limit = 16;
         }
         break;
      case 3:
         switch(GameState.subState) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 21:
         case 52:
         case 54:
         case 55:
         case 60:
            limit = 16;
         }
         break;
      case 4:
         limit = 16;
      }

      return limit;
   }

   /**
    * Ends the acting unit's turn; a poisoned unit loses one poison tick and plays again, while
    * otherwise the next living unit, wrapping past the end, starts a new turn.
    */
   private static void advanceUnit() {
      PlayerData unit = units[unitIndex];
      PlayerData current = unit;
      unit.tick++;
      if (current.poisonTicks > 0) {
         --current.poisonTicks;
         if (current.isComputer) {
            enterModeWith(1, 0);
            return;
         }

         // The kind 0 bonus card is granted on every tenth tick (tick modulo 10 equal to 9).
         if (current.kind == 0 && current.tick % 10 == 9 && current.addItem(0)) {
            current.notifyEvent(21);
         }

         enterModeWith(1, 4);
      } else {
         do {
            if (++unitIndex >= units.length) {
               unitIndex = 0;
            }
         } while(units[unitIndex].dead);

         enterMode(1);
      }
   }

   /**
    * Makes the decision for a computer unit in the current state, mostly by confirming through
    * handleInput.
    */
   public static void autoAdvance() {
      PlayerData unit = selectedUnit();
      switch(GameState.mainState) {
      case 1:
         switch(GameState.subState) {
         case 0:
            // At turn start each held card that is playable and has valid targets is taken when
            // rng.nextInt(3) is below 2; the first accepted card is played through sub-state 7,
            // and if none is taken the unit rolls.
            for(int i = 0; i < unit.itemCount; ++i) {
               int cardId;
               if (isPlayable(cardId = unit.itemIds[i]) && canUseSub(GameState.actionTypes[cardId], GameState.actionScopes[cardId]) && rng.nextInt(3) < 2) {
                  chosenSlot = i;
                  chosenIdx = cardId;
                  setSubMode(7);
                  return;
               }
            }

            setSubMode(1);
            return;
         // While shield turns remain and moveCount is not 5, each wait longer than 4 ticks raises
         // moveCount by one and restarts the count; otherwise the unit confirms.
         case 2:
            if (stepCount > 4) {
               if (moveCount != 5 && unit.shieldTurns > 0) {
                  ++moveCount;
                  stepCount = 0;
               } else {
                  handleInput(true);
               }
            }
            break;
         default:
            handleInput(true);
            return;
         }
         break;
      case 3:
         switch(GameState.subState) {
         // These sub-states wait for animations in update, so the computer does not confirm them
         // early.
         case 41:
         case 50:
         case 57:
            return;
         default:
            handleInput(true);
            return;
         }
      default:
         handleInput(true);
      }

   }

   /**
    * Confirms once the state has lasted delay ticks; a negative delay never confirms.
    */
   private static void advanceAfter(int delay, boolean confirmed) {
      if (delay >= 0 && stepCount >= delay) {
         handleInput(confirmed);
      }

   }

   /**
    * mainState must change before setSubMode runs, because setSubMode's entry actions depend on
    * the main state.
    */
   private static void enterMode(int newState) {
      prevMainMode = GameState.mainState;
      GameState.mainState = newState;
      setSubMode(0);
      stepCount = 0;
   }

   /**
    * Same as enterMode but enters the given sub-state, whose entry actions run against the new
    * main state.
    */
   public static void enterModeWith(int newState, int newSub) {
      prevMainMode = GameState.mainState;
      GameState.mainState = newState;
      setSubMode(newSub);
      stepCount = 0;
   }

   /**
    * Changes the sub-state, remembering the previous one for the half-price re-entry check, then
    * runs entry actions for the new main/sub pair.
    */
   public static void setSubMode(int newSub) {
      prevSubMode = GameState.subState;
      GameState.subState = newSub;
      stepCount = 0;
      int i;
      PlayerData unit;
      switch(GameState.mainState) {
      case 1:
         switch(newSub) {
         // Turn start gives kind 0 a card and kind 3 random money on every tenth tick.
         case 0:
            unit = currentUnit();
            if (unit.kind == 0) {
               if (unit.tick % 10 == 9 && unit.addItem(0)) {
                  unit.notifyEvent(21);
               }
            } else if (unit.kind == 3 && unit.tick % 10 == 9) {
               // rng.nextInt(2001) bounds the bonus money.
               i = rng.nextInt(2001);
               unit.money += i;
               unit.notifyEvent(21);
            }
            break;
         // Entering the roll queues sound 0 and lets the unit raise its rank alert.
         case 1:
            Audio.currentSfx = 0;
            unit = currentUnit();
            unit.alertIfRankBelow(0, 30, 100);
         }
         break;
      case 3:
         switch(newSub) {
         // Entering resolution first checks for an armed tile of variant 0 on the acting unit's
         // cell, which may redirect to sub-state 52 or 57.
         case 0:
            handleCommand(currentUnit());
            break;
         // Builds the acting unit's animations from handTables using the stage of pickedSlot,
         // which hasMatchingSlot must have set.
         case 57:
            Entity entity;
            (entity = currentUnit()).actions = new AnimationState[GameState.handTables[pickedSlot.stage].length];

            for(i = 0; i < entity.actions.length; ++i) {
               entity.actions[i] = new AnimationState(GameState.handTables[pickedSlot.stage][i], entity);
            }
         }
         break;
      case 5:
         switch(newSub) {
         // Win screen: fires level trigger 2 (or event 19 for restoring matches), queues sound 3
         // and saves settings.
         case 1:
            if (restoring) {
               targetUnit.notifyEvent(19);
            } else {
               markEvent(2);
            }

            Audio.currentSfx = 3;
            saveSettings();
            break;
         // Loss screen: notifies the single human unit when its index passes the check and saves
         // settings.
         case 2:
            int human = -1;

            for(i = 0; i < units.length; ++i) {
               if (!units[i].isComputer) {
                  if (human == -1) {
                     human = i;
                  } else {
                     human = -2;
                  }
               }
            }

            if (human > 0) {
               units[human].notifyEvent(20);
            }

            saveSettings();
         }
      }

   }

   /**
    * Decides the next step of a walk from the unit's phase: phase 0 resolves when moveCount is
    * outside 0 to 5 outside the walk state, else starts walking; phase 1 at an adjacent target
    * lets the unit choose; other phases keep walking.
    */
   private static void updateUnitState() {
      PlayerData unit;
      if ((unit = units[unitIndex]).phase == 0) {
         if (GameState.mainState != 2 && (moveCount > 5 || moveCount < 0)) {
            enterModeWith(3, 100);
            return;
         }

         enterMode(2);
         moveCount = 0;
         unit.attack();
         unit.moveSteps = 1;
      } else if (unit.phase == 1) {
         if (unit.hasAdjacentTarget()) {
            if (unit.isComputer) {
               // The loop stops at the first unit richer than this computer unit; only when none
               // is richer does it switch to phase 2.
               int i;
               for(i = 0; i < units.length && units[i].money <= unit.money; ++i) {
               }

               if (i == units.length) {
                  unit.phase = 2;
               }

               enterMode(2);
               unit.attack();
               unit.moveSteps = 1;
            } else {
               // A human unit is asked in main state 6, where confirming switches to phase 2
               // before walking on.
               enterModeWith(6, 1);
            }
         } else {
            enterMode(2);
            unit.attack();
            unit.moveSteps = 1;
         }
      } else {
         enterMode(2);
         unit.attack();
         unit.moveSteps = 1;
      }

   }

   /**
    * Applies per-turn modifiers before walking: phase 3 turns the unit around, a moveCount of 5
    * adds a poison tick, and stun doubles moveCount plus one, so 2 becomes 5.
    */
   private static void tickUnit() {
      PlayerData unit = units[unitIndex];
      if (unit.phase == 3) {
         unit.turnBack();
      }

      if (moveCount == 5) {
         ++unit.poisonTicks;
      }

      if (unit.phase != 0 && unit.stunTicks > 0) {
         --unit.stunTicks;
         moveCount *= 2;
         ++moveCount;
      }

      updateUnitState();
   }

   /**
    * Applies a confirm (true) or cancel (false) to the current state; it is used for player input
    * and also by autoAdvance and the automatic delays.
    */
   public static void handleInput(boolean confirmed) {
      if (units == null) {
         return;
      }

      PlayerData unit = selectedUnit();

      switch(GameState.mainState) {
      // From the intro, builds the acting unit's choices and starts tile placement.
      case 0:
         buildChoices();
         markEvent(3);
         enterMode(7);
         break;
      case 1:
         switch(GameState.subState) {
         // Rolls the move count with rng.nextInt(6), or 0 while slowed, consuming one slow tick.
         case 1:
            if (unit.slowTicks > 0) {
               --unit.slowTicks;
               moveCount = 0;
            } else {
               moveCount = rng.nextInt(6);
            }

            setSubMode(2);
            break;
         // Spends one shield turn, then applies the turn modifiers and starts walking.
         case 2:
            if (unit.shieldTurns > 0) {
               --unit.shieldTurns;
            }

            tickUnit();
            break;
         case 3:
            setSubMode(4);
            markTrigger(8);
            break;
         case 4:
            setSubMode(1);
            break;
         // Sub-state 6 is the pressure skip and goes straight to end of resolution.
         case 6:
            enterModeWith(3, 100);
            break;
         // Sub-state 7 is the computer's card play and uses the item slot autoAdvance chose.
         case 7:
            tryAttack(chosenSlot);
         }
         break;
      case 3:
         switch(GameState.subState) {
         case 0:
            break;
         // Purchase: cancel finishes the turn; a holder of a half-price card is first asked in
         // sub-state 21 unless that prompt has just been answered.
         case 1:
            if (!confirmed) {
               setSubMode(100);
            } else if ((prevMainMode != 3 || prevSubMode != 21) && unit.hasHalfPriceCard()) {
               pendingUnit = unit;
               enterModeWith(3, 21);
            } else {
               // After the prompt, prevMainMode/prevSubMode are 3/21, so the price is halved only
               // if the prompt was accepted; a value of 3000 then costs 1500.
               boolean halfPrice = prevMainMode == 3 && prevSubMode == 21 && fastTurn;
               int price = targetCard.value;
               if (halfPrice) {
                  price /= 2;
               }

               if (unit.money >= price) {
                  unit.applyDamage(price);
                  Audio.currentSfx = 1;
                  targetCard.setOwner(unit);
                  targetCard.level = 1;
                  // A kind 1 buyer is immediately offered an upgrade of the tower just bought.
                  if (unit.kind == 1) {
                     setSubMode(3);
                     unit.notifyEvent(21);
                  } else {
                     setSubMode(100);
                     unit.alertIfRankBelow(1, 30, 100);
                  }
               } else {
                  setSubMode(99);
               }
            }
            break;
         // Rent: pendingUnit pays the sell price, halved when the prompt was accepted, and the
         // owner receives that full price whatever applyDamage returns to goldSpent.
         case 2:
            if ((prevMainMode != 3 || prevSubMode != 21) && pendingUnit.hasHalfPriceCard()) {
               enterModeWith(3, 21);
            } else {
               boolean halfPrice = prevMainMode == 3 && prevSubMode == 21 && fastTurn;
               int price = targetCard.getSellPrice();
               if (halfPrice) {
                  price /= 2;
               }

               pendingUnit.goldSpent += pendingUnit.applyDamage(price);
               targetCard.owner.money += price;
               unit.alertIfRankBelow(2, 30, 100);
               Audio.currentSfx = 1;
               setSubMode(100);
            }
            break;
         // Upgrade: same half-price flow as purchase; a level 2 tower reports event 3, other
         // levels event 4, then the level is raised by one.
         case 3:
            if (!confirmed) {
               setSubMode(100);
            } else if ((prevMainMode != 3 || prevSubMode != 21) && unit.hasHalfPriceCard()) {
               pendingUnit = unit;
               enterModeWith(3, 21);
            } else {
               boolean halfPrice = prevMainMode == 3 && prevSubMode == 21 && fastTurn;
               int price = targetCard.getUpgradeCost();
               if (halfPrice) {
                  price /= 2;
               }

               if (unit.money >= price) {
                  if (targetCard.level == 2) {
                     unit.notifyEvent(3);
                  } else {
                     unit.notifyEvent(4);
                  }

                  units[unitIndex].applyDamage(price);
                  Audio.currentSfx = 1;
                  ++targetCard.level;
                  setSubMode(100);
               } else {
                  setSubMode(99);
               }
            }
            break;
         // Starts the picked event effect from table A or B.
         case 4:
            if (groupType == 1) {
               enterActionA();
            } else {
               enterActionB();
            }
            break;
         // Records the half-price answer, consumes the card on yes, returns to the state before
         // the prompt and re-runs it; enterModeWith stores 3/21 as the previous state, which is
         // what the re-run checks.
         case 21:
            fastTurn = confirmed;
            if (confirmed) {
               pendingUnit.removeHalfPriceCard();
            }

            enterModeWith(prevMainMode, prevSubMode);
            handleInput(true);
            break;
         // Confirming a menu applies the effect to the cursor entry; cancelling a played card
         // returns to main state 1, while cancelling an event menu leaves the state unchanged.
         case 30:
            if (confirmed) {
               confirmSpare();
            } else {
               if (pendingMode == -1) {
                  pendingMode = 4;
               }

               if (!autoPlay) {
                  enterModeWith(1, pendingMode);
               }
            }
            break;
         case 31:
            if (confirmed) {
               confirmHand();
            } else {
               if (pendingMode == -1) {
                  pendingMode = 4;
               }

               if (!autoPlay) {
                  enterModeWith(1, pendingMode);
               }
            }
            break;
         // No valid targets: an event returns to resolution, a computer restarts its turn, a human
         // returns to its menu.
         case 32:
            if (autoPlay) {
               setSubMode(100);
            } else if (unit.isComputer) {
               enterMode(1);
            } else {
               enterModeWith(1, 4);
            }
            break;
         // After the user's animations: an event without a card starts the event effect via
         // sub-state 4; a card continues with the victim checks.
         case 41:
            unit.actions = null;
            if (chosenIdx == -1) {
               setSubMode(4);
            } else if (actionScope < 0) {
               checkImmunityCard();
            } else {
               checkPassiveCards();
            }
            break;
         // The sub-state moves to 51 before the effect is applied, so an effect that changes
         // pendingMode or blocked does so before the next target is handled.
         case 50:
            clearSlots();
            setSubMode(51);
            if (actionScope < 0) {
               applyCardToSlot();
            } else {
               applyItemToUnit();
            }
            break;
         // Accepting consumes the immunity card and re-enters sub-state 0; hasMatchingSlot has
         // already cleared the tile's flags, so the tile no longer matches and normal tile
         // resolution follows.
         case 52:
            if (confirmed) {
               setSubMode(0);
               PlayerData current;
               (current = currentUnit()).removeImmunityCard();
               current.notifyEvent(8);
            } else {
               setSubMode(57);
            }
            break;
         // Transfer: candidates are every other living unit; a computer victim picks one at
         // random, a human picks in sub-state 56.
         case 54:
            if (confirmed) {
               PlayerData victim;
               if (actionScope < 0) {
                  victim = selectedCards[cardIdx].owner;
               } else {
                  victim = selectedUnits[selectedUnitIdx];
               }

               spareCount = 0;

               for(int i = 0; i < units.length; ++i) {
                  if (i != victim.team && !units[i].dead) {
                     spareUnits[spareCount++] = units[i];
                  }
               }

               focusUnit = victim;
               if (victim.isComputer) {
                  spareIdx = rng.nextInt(spareCount);
               }

               setSubMode(56);
            } else {
               checkImmunityCard();
            }
            break;
         // Immunity accepted skips the effect on this target and moves on to the next; declined,
         // the effect's animations start.
         case 55:
            if (confirmed) {
               setSubMode(51);
               PlayerData victim;
               if (actionScope < 0) {
                  victim = selectedCards[cardIdx].owner;
               } else {
                  victim = selectedUnits[selectedUnitIdx];
               }

               victim.removeImmunityCard();
               victim.notifyEvent(8);
            } else {
               openWaitSlots();
            }
            break;
         // The chosen unit replaces the victim in the target list and is itself checked for
         // immunity; cancelling returns to the transfer question.
         case 56:
            if (confirmed) {
               selectedUnits[selectedUnitIdx].removeTransferCard();
               selectedUnits[selectedUnitIdx].notifyEvent(7);
               selectedUnits[selectedUnitIdx] = spareUnits[spareIdx];
               checkImmunityCard();
            } else {
               setSubMode(54);
            }
            break;
         case 100:
            break;
         // 101 ends resolution and 102 returns a refused passive card play to the player's menu.
         case 101:
            setSubMode(100);
            break;
         case 102:
            enterModeWith(1, 4);
            break;
         default:
            setSubMode(100);
         }
         break;
      case 4:
         setSubMode(1);
         break;
      // The ranking list steps through units one by one; after the last it keeps the index and
      // shows the best unit's screen.
      case 5:
         switch(GameState.subState) {
         case 3:
            if (++unitIndex < units.length) {
               setSubMode(3);
            } else {
               --unitIndex;
               setSubMode(4);
            }
            break;
         case 4:
            pickBestUnit();
            break;
         case 5:
            unitIndex = 0;
            setSubMode(3);
         }
         break;
      // Answers the adjacent-target question, then starts walking.
      case 6:
         switch(GameState.subState) {
         case 1:
            if (confirmed) {
               unit.phase = 2;
            }

            enterMode(2);
            unit.attack();
            unit.moveSteps = 1;
         }
         break;
      case 7:
         switch(GameState.subState) {
         case 0:
            markEvent(3);
            setSubMode(1);
            break;
         // Cancelling tile placement skips to the next unit; confirming is handled by
         // selectChoice.
         case 1:
            if (!confirmed) {
               setSubMode(3);
            }
         default:
            break;
         }
      }

   }

   /**
    * Returns the first tower whose center exactly equals the given tile coordinates, or null.
    */
   public static Tower findCardAt(int x, int y) {
      for(int i = 0; i < GameState.scene.children.length; ++i) {
         Entity entity;
         if ((entity = GameState.scene.children[i]) instanceof Tower) {
            Tower tower = (Tower)entity;
            if (x == tower.getCenterX() && y == tower.getCenterY()) {
               return (Tower)entity;
            }
         }
      }

      return null;
   }

   /**
    * Builds the acting unit's pending tile choices and, once per unit, its GridTile objects;
    * choices is then rewritten to tile indices 0..n-1 while each tile's stage keeps the original
    * choice id.
    */
   private static void buildChoices() {
      int i;
      // Restoring and computer units get one choice (stage 0 or 1) and have their item list
      // replaced by a single card 0.
      if (restoring) {
         choiceCount = 1;
         choices = new int[choiceCount];
         choices[0] = 0;
         units[unitIndex].itemCount = 1;
         units[unitIndex].itemIds[0] = 0;
      } else if (units[unitIndex].isComputer) {
         choiceCount = 1;
         choices = new int[choiceCount];
         choices[0] = 1;
         units[unitIndex].itemCount = 1;
         units[unitIndex].itemIds[0] = 0;
      } else {
         // Human units use saveStats[0] choices clamped to 0..12, with the ids from saveStats[2]
         // onward.
         choiceCount = saveStats[0];
         if (choiceCount < 0) {
            choiceCount = 0;
         }

         if (choiceCount > 12) {
            choiceCount = 12;
         }

         choices = new int[choiceCount];

         for(i = 0; i < choiceCount; ++i) {
            choices[i] = saveStats[i + 2];
         }
      }

      // Tiles survive across calls; a restored snapshot has already created them, so only the
      // choice indices are rebuilt.
      if (slots[unitIndex] == null) {
         slots[unitIndex] = new GridTile[choiceCount];

         for(i = 0; i < choiceCount; ++i) {
            slots[unitIndex][i] = new GridTile(GameState.slotImage, GameState.spriteIds[choices[i]], 0);
            slots[unitIndex][i].loadAnimation(GameState.cache);
            slots[unitIndex][i].variant = GameState.slotVariants[choices[i]];
            slots[unitIndex][i].stage = choices[i];
            choices[i] = i;
         }
      } else {
         for(i = 0; i < choiceCount; ++i) {
            choices[i] = i;
         }
      }

   }

   /**
    * Finds an armed tile (flag 8) of any unit on the unit's cell with the given variant; the match
    * is disarmed and stored in pickedSlot, so each tile triggers once.
    */
   private static boolean hasMatchingSlot(PlayerData unit, int variant) {
      pickedSlot = null;

      for(int i = 0; i < slots.length; ++i) {
         if (slots[i] != null) {
            for(int j = 0; j < slots[i].length; ++j) {
               GridTile tile;
               if (((tile = slots[i][j]).flags & 8) != 0 && tile.col == unit.tileX && tile.row == unit.tileY && tile.variant == variant) {
                  pickedSlot = tile;
                  tile.flags = 0;
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * An armed variant 1 tile on the cell ends the walk by setting moveCount to -1.
    */
   private static void setMoveFailed(PlayerData unit) {
      if (hasMatchingSlot(unit, 1)) {
         moveCount = -1;
      }

   }

   /**
    * For mode 0, sends the acting unit back to its start tile and ends resolution.
    */
   private static void handleFinish() {
      PlayerData unit = units[unitIndex];
      switch(mode) {
      case 0:
         unit.resetToStart();
         setSubMode(100);
         break;
      default:
         break;
      }
   }

   /**
    * An armed variant 0 tile on the unit's cell leads to the immunity question (52) if the unit
    * holds an immunity card, otherwise straight to the tile's animations (57).
    */
   private static void handleCommand(PlayerData unit) {
      if (hasMatchingSlot(unit, 0)) {
         mode = 0;
         if (unit.hasImmunityCard()) {
            setSubMode(52);
         } else {
            setSubMode(57);
         }
      }

   }

   // Keeps drawing random towers until one is a valid spot for the chosen slot.
   private static void findFirstTarget() {
      // The tower count is taken once; each draw then counts down pick while walking the towers to
      // find the drawn one.
      GridTile tile = slots[unitIndex][chosenIdx];
      int towerCount = 0;

      for(int i = 0; i < GameState.scene.children.length; ++i) {
         if (GameState.scene.children[i] instanceof Tower) {
            ++towerCount;
         }
      }

      while(true) {
         int pick = rng.nextInt(towerCount);

         for(int i = 0; i < GameState.scene.children.length; ++i) {
            if (GameState.scene.children[i] instanceof Tower) {
               Tower tower = (Tower)GameState.scene.children[i];
               if (pick-- == 0) {
                  int x = tower.getCenterX();
                  int y = tower.getCenterY();
                  if (GridTile.canPlaceAt(tile, x, y)) {
                     targetX = x;
                     targetY = y;
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Moves the computer's tile one cell per call toward the target on each axis, so diagonal steps
    * happen; on arrival it tries to place the tile.
    */
   private static void moveCursor() {
      if (targetX == -1) {
         findFirstTarget();
      }

      GridTile tile;
      // When placement at the target is refused, the tile stays put and the attempt repeats on the
      // next tick.
      if ((tile = slots[unitIndex][chosenIdx]).col == targetX && tile.row == targetY) {
         removeChoice();
      } else {
         int dx = 0;
         int dy = 0;
         if (tile.col < targetX) {
            dx = 1;
         } else if (tile.col > targetX) {
            dx = -1;
         }

         if (tile.row < targetY) {
            dy = 1;
         } else if (tile.row > targetY) {
            dy = -1;
         }

         shiftTarget(dx, dy);
      }

   }

   /**
    * Starts placing a choice: the tile starts at the acting unit's cell, is armed with flag 8 and
    * becomes the highlighted tile; out-of-range choices are ignored.
    */
   public static void selectChoice(int choice) {
      if (choice >= choices.length) {
         return;
      }

      chosenIdx = choices[choice];
      chosenSlot = choice;
      setSubMode(2);
      slots[unitIndex][chosenIdx].col = units[unitIndex].tileX;
      slots[unitIndex][chosenIdx].row = units[unitIndex].tileY;
      slots[unitIndex][chosenIdx].flags |= 8;
      highlighted = slots[unitIndex][chosenIdx];
      moved = false;
   }

   /**
    * Places the current tile if its cell allows it, removing the choice by shifting later entries
    * left; [0, 1, 2] with chosenSlot 1 becomes [0, 2]. Placement continues while choices remain,
    * else moves to the next unit.
    */
   public static void removeChoice() {
      GridTile tile;
      if ((tile = slots[unitIndex][chosenIdx]).canPlaceHere()) {
         for(int i = chosenSlot; i + 1 < choiceCount; ++i) {
            choices[i] = choices[i + 1];
         }

         --choiceCount;
         if (choiceCount > 0) {
            setSubMode(1);
         } else {
            setSubMode(3);
         }

         highlighted = null;
      }

   }

   /**
    * Cancels the current tile by disarming it and returns to choice selection.
    */
   public static void clearSlot() {
      GridTile tile;
      (tile = slots[unitIndex][chosenIdx]).flags = 0;
      setSubMode(1);
   }

   /**
    * Moves the tile by dx, dy, clamped to the map bounds, and records in moved whether the new
    * cell accepts the tile.
    */
   static void shiftTarget(int dx, int dy) {
      GridTile tile = slots[unitIndex][chosenIdx];
      GridTile current = tile;
      tile.col += dx;
      if (current.col < 0) {
         current.col = 0;
      }

      while(current.col >= GameState.scene.map.getMaxWidth()) {
         --current.col;
      }

      current.row += dy;
      if (current.row < 0) {
         current.row = 0;
      }

      if (current.row >= GameState.scene.map.getMaxHeight()) {
         --current.row;
      }

      moved = GridTile.canPlaceAt(current, current.col, current.row);
   }

   /**
    * Plays the item in the given slot; only allowed from the player's menu (1, 4) or a computer
    * card play (1, 7), and only for slots below itemCount.
    */
   public static void tryAttack(int slot) {
      PlayerData unit = activeUnit();
      if (GameState.mainState == 1 && (GameState.subState == 4 || GameState.subState == 7)) {
         if (slot >= unit.itemCount) {
            return;
         }

         chosenSlot = slot;
         chosenIdx = unit.itemIds[slot];
         // Transfer, immunity and half-price cards are passive and cannot be played, so they go to
         // sub-state 102, which returns to the menu.
         if (!isTransferCard(chosenIdx) && !isImmunityCard(chosenIdx) && !isHalfPriceCard(chosenIdx)) {
            currentTable = GameState.groupTablesC[chosenIdx];
            actionCode = GameState.actionTypes[chosenIdx];
            actionArg = GameState.actionArgs[chosenIdx];
            // Marks the effect as card-driven, so finishing returns to main state 1 instead of
            // resolution.
            autoPlay = false;
            enterModeWith(3, 0);
            setupAction(GameState.actionScopes[chosenIdx]);
         } else {
            enterModeWith(3, 102);
         }
      }

   }

   /**
    * Writes a snapshot only from the player's menu (1, 4); the record layout is read back partly
    * by loadGameState and the rest by startLevel, so field order must match both.
    */
   public static void saveGame() {
      if (GameState.mainState == 1 && GameState.subState == 4) {

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeLong(rng.seed);
            out.writeInt(BattleGame.levelIndex);
            out.writeBoolean(BattleGame.restoring);
            out.writeInt(BattleGame.units.length);
            // Human units' items are copied into saveIds first, so the restore path can hand them
            // back.
            if (!BattleGame.restoring) {
               for(int i = 0; i < BattleGame.units.length; ++i) {
                  if (!BattleGame.units[i].isComputer) {
                     saveIds[0] = BattleGame.units[i].itemCount;
                     saveIds[1] = BattleGame.units[i].itemCapacity;

                     for(int j = 0; j < BattleGame.units[i].itemIds.length; ++j) {
                        saveIds[j + 2] = BattleGame.units[i].itemIds[j];
                     }
                  }
               }
            }

            int i;
            for(i = 0; i < 20; ++i) {
               out.writeInt(saveIds[i]);
            }

            for(i = 0; i < 20; ++i) {
               out.writeInt(saveStats[i]);
            }

            // Per-unit data comes before the acting unit index and the tower and tile sections, in
            // the order startLevel reads them.
            for(i = 0; i < BattleGame.units.length; ++i) {
               BattleGame.units[i].writeTo(out);
            }

            out.writeInt(BattleGame.unitIndex);

            int j;
            int value;
            for(i = 0; i < GameState.scene.children.length; ++i) {
               if (GameState.scene.children[i] instanceof Tower) {
                  Tower tower;
                  out.writeInt((tower = (Tower)GameState.scene.children[i]).level);
                  out.writeInt(tower.owner == null ? -1 : tower.owner.team);
               }
            }

            // Each unit's tile section starts with its count, followed by col, row and flags per
            // tile.
            for(i = 0; i < BattleGame.units.length; ++i) {
               out.writeInt(slots[i].length);

               for(j = 0; j < slots[i].length; ++j) {
                  GridTile tile = slots[i][j];
                  value = tile.col;
                  out.writeInt(value);
                  value = tile.row;
                  out.writeInt(value);
                  value = tile.flags;
                  out.writeInt(value);
               }
            }

            out.flush();
            bytes.close();
            byte[] data = bytes.toByteArray();
            RecordStore store;
            // The snapshot always occupies record 1: it is overwritten when present and added
            // otherwise.
            if ((store = RecordStore.openRecordStore("RICH0.sav", true)).getNumRecords() != 0) {
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
            SmsPurchaseCanvas.saveTicketCount();
            SmsPurchaseCanvas.saveSavedFlag();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Opens the snapshot store with creation enabled and reports whether it holds any record; an
    * exception reports no save.
    */
   public static boolean hasSave() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("RICH0.sav", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         } else {
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Reads the snapshot header and leaves the rest in input for startLevel; the state is set to
    * the start of a turn beforehand.
    */
   public static boolean loadGameState() {
      GameState.mainState = 1;
      GameState.subState = 0;

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("RICH0.sav", true)).getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         } else {
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            input = new DataInputStream(stream);
            rng.setSeed(input.readLong());
            levelIndex = input.readInt();
            restoring = input.readBoolean();
            // Only the array length is known here; the entries stay null until startLevel fills
            // them, and addLoadSteps uses this length.
            units = new PlayerData[input.readInt()];

            int i;
            for(i = 0; i < 20; ++i) {
               saveIds[i] = input.readInt();
            }

            for(i = 0; i < 20; ++i) {
               saveStats[i] = input.readInt();
            }

            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Action type -11 marks a transfer card, which redirects a harmful effect to another unit.
    */
   public static boolean isTransferCard(int id) {
      if (GameState.actionTypes[id] == -11) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Action type -10 marks an immunity card, which can cancel a harmful effect.
    */
   public static boolean isImmunityCard(int id) {
      if (GameState.actionTypes[id] == -10) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Action type -12 marks a half-price card, used in the purchase, rent and upgrade prompts.
    */
   public static boolean isHalfPriceCard(int id) {
      if (GameState.actionTypes[id] == -12) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * A card is playable unless it is one of the three passive kinds.
    */
   private static boolean isPlayable(int id) {
      if (!isTransferCard(id) && !isImmunityCard(id) && !isHalfPriceCard(id)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reports whether a card with this type and scope would find a target, following setupAction's
    * candidate rules without building lists; scopes 1 and 2 are always true and unknown scopes
    * false.
    */
   private static boolean canUseSub(int type, int scope) {
      PlayerData unit;
      int i;
      switch(scope) {
      case -6:
         unit = units[unitIndex];

         for(i = 0; i < GameState.scene.children.length; ++i) {
            if (GameState.scene.children[i] instanceof Tower) {
               Tower tower = (Tower)GameState.scene.children[i];
               if (unit.distanceTo(tower.getCenterX(), tower.getCenterY()) < 18 && tower.level > 0) {
                  return true;
               }
            }
         }

         return false;
      case -5:
         unit = units[unitIndex];

         for(i = 0; i < GameState.scene.children.length; ++i) {
            if (GameState.scene.children[i] instanceof Tower) {
               Tower tower = (Tower)GameState.scene.children[i];
               if (unit.distanceTo(tower.getCenterX(), tower.getCenterY()) < 18 && tower.owner != null) {
                  return true;
               }
            }
         }

         return false;
      case -4:
         unit = units[unitIndex];

         for(i = 0; i < GameState.scene.children.length; ++i) {
            if (GameState.scene.children[i] instanceof Tower) {
               Tower tower = (Tower)GameState.scene.children[i];
               if (unit.distanceTo(tower.getCenterX(), tower.getCenterY()) < 18 && unit != tower.owner && tower.owner != null) {
                  return true;
               }
            }
         }

         return false;
      case -3:
         for(i = 0; i < GameState.scene.children.length; ++i) {
            if (GameState.scene.children[i] instanceof Tower) {
               Tower tower = (Tower)GameState.scene.children[i];
               if (tower.level > 0) {
                  return true;
               }
            }
         }

         return false;
      case -2:
         for(i = 0; i < GameState.scene.children.length; ++i) {
            if (GameState.scene.children[i] instanceof Tower) {
               return true;
            }
         }

         return false;
      // As a side effect, targetCard is set to the tower on the acting unit's tile.
      case -1:
         PlayerData current;
         targetCard = findCardAt((current = units[unitIndex]).tileX, current.tileY);
         if (targetCard != null && targetCard.owner != current) {
            return true;
         }

         return false;
      default:
         break;
      case 1:
         return true;
      case 2:
         return true;
      case 3:
         for(i = 0; i < units.length; ++i) {
            if (i != unitIndex && !units[i].dead) {
               return true;
            }
         }

         return false;
      case 4:
         for(i = 0; i < units.length; ++i) {
            if (!units[i].dead) {
               return true;
            }
         }

         return false;
      case 5:
         for(i = 0; i < units.length; ++i) {
            if (i != unitIndex && !units[i].dead) {
               return true;
            }
         }

         return false;
      case 6:
         unit = units[unitIndex];

         for(i = 0; i < units.length; ++i) {
            if (!units[i].dead && units[i].distanceTo(unit.tileX, unit.tileY) <= 18) {
               return true;
            }
         }

         return false;
      // Type -1 cards additionally require the nearby unit to be out of phase 0.
      case 7:
         unit = units[unitIndex];

         for(i = 0; i < units.length; ++i) {
            if (i != unitIndex && !units[i].dead && units[i].distanceTo(unit.tileX, unit.tileY) <= 18 && (type != -1 || units[i].phase != 0)) {
               return true;
            }
         }

         return false;
      // Scope 8 additionally requires the nearby unit to hold at least one item.
      case 8:
         unit = units[unitIndex];

         for(i = 0; i < units.length; ++i) {
            if (i != unitIndex && !units[i].dead && units[i].distanceTo(unit.tileX, unit.tileY) <= 18 && units[i].itemCount > 0) {
               return true;
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Records the value and adjusts the acting unit's mana by rng.nextInt(9): a roll below 1 gives
    * +15 (kind 2), below 3 gives +3 (kind 1), otherwise -5 (kind 0).
    */
   public static void rollEvent(int value) {
      lastResult = value;
      int roll = rng.nextInt(9);
      PlayerData unit = currentUnit();
      if (roll < 1) {
         resultKind = 2;
         unit.mana += 15;
      } else if (roll < 3) {
         resultKind = 1;
         unit.mana += 3;
      } else {
         resultKind = 0;
         unit.mana -= 5;
      }

   }

   /**
    * Sets defaults first (item count 4, capacity 6, items 0 to 3, one choice of id 0) and replaces
    * them when the settings record exists; a read exception leaves whatever was read so far.
    */
   public static void loadSettings() {
      saveIds[0] = 4;
      saveIds[1] = 6;
      saveIds[2] = 0;
      saveIds[3] = 1;
      saveIds[4] = 2;
      saveIds[5] = 3;
      saveStats[0] = 1;
      saveStats[1] = 6;
      saveStats[2] = 0;

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("RICH.sav", true)).getNumRecords() != 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream in;
            GameState.unlockLevel = (in = new DataInputStream(stream)).readInt();
            // The stored flag count is honored, reading and dropping flags beyond the current
            // array so the fields after them stay aligned.
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
               boolean flag = in.readBoolean();
               if (i < GameState.flags.length) {
                  GameState.flags[i] = flag;
               }
            }

            int i;
            // Cleared flags are read for the current array length, matching how saveSettings
            // writes them.
            for(i = 0; i < GameState.cleared.length; ++i) {
               GameState.cleared[i] = in.readBoolean();
            }

            for(i = 0; i < 20; ++i) {
               saveIds[i] = in.readInt();
            }

            for(i = 0; i < 20; ++i) {
               saveStats[i] = in.readInt();
            }

            stream.close();
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Writes the settings record in the layout loadSettings reads: unlock level, flag count, flags,
    * cleared flags, then 20 saveIds and 20 saveStats ints.
    */
   public static void saveSettings() {
      if (!restoring) {
         // Human units' items are copied into saveIds; with several human units, the last one's
         // list is kept.
         for(int i = 0; i < units.length; ++i) {
            if (!units[i].isComputer) {
               saveIds[0] = units[i].itemCount;
               saveIds[1] = units[i].itemCapacity;

               for(int j = 0; j < units[i].itemIds.length; ++j) {
                  saveIds[j + 2] = units[i].itemIds[j];
               }
            }
         }
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(GameState.unlockLevel);
         out.writeInt(GameState.flags.length);

         int i;
         for(i = 0; i < GameState.flags.length; ++i) {
            out.writeBoolean(GameState.flags[i]);
         }

         for(i = 0; i < GameState.cleared.length; ++i) {
            out.writeBoolean(GameState.cleared[i]);
         }

         for(i = 0; i < 20; ++i) {
            out.writeInt(saveIds[i]);
         }

         for(i = 0; i < 20; ++i) {
            out.writeInt(saveStats[i]);
         }

         out.flush();
         bytes.close();
         byte[] data = bytes.toByteArray();
         RecordStore store;
         // Settings always live in record 1, overwritten when present and added otherwise.
         if ((store = RecordStore.openRecordStore("RICH.sav", true)).getNumRecords() != 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

   }
}
