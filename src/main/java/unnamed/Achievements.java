package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The SMS purchase dialog's state machine. A trigger sets MenuScreen.restartPending, screenMode
 * and screenState (0 activation, 1 points) and calls refresh(); GameCanvas then calls refresh()
 * and paints SmsPurchaseCanvas every frame until the dialog ends.
 */
public class Achievements
{
	/** -1 none, 0 confirm, 1 sending, 2 success, 3 failed. */
	public static int state = -1;
	public static int selectedOption;
	public static int[] sentCounts = new int[2];
	public static String[] sendCounts;
	public static String smsUrlCurrent;
	public static String smsContentCurrent;
	public static int screenMode;
	public static int screenState;
	public static SceneNode achievementMenu;
	public static SceneNode listMenu;
	public static SceneNode rewardMenu;
	public static SceneNode shareMenu;
	/**
	 * -1 means no key is waiting; refresh() takes the waiting key and puts this back to -1.
	 */
	private static int key = -1;

	/** Keeps the key for refresh() while a dialog is up. */
	public static void recordKey(int keyCode)
	{
		if (MenuScreen.restartPending)
		{
			key = keyCode;
		}
	}

	public static void refresh()
	{
		SmsPurchaseCanvas dialog = SmsPurchaseCanvas.instance;
		// The key is taken and cleared before the switch, so one press acts on one refresh only.
		int k = key;
		key = -1;
		switch (state)
		{
		case -1:
			// The first call takes the option from screenState and restarts its send count at
			// zero.
			selectedOption = screenState;
			sentCounts[selectedOption] = 0;
			state = 0;
			return;
		case 0:
			// Key -6 moves on to sending; key -7 reports the purchase as not done.
			if (k == -6)
			{
				state = 1;
			}
			else if (k == -7)
			{
				dialog.onSmsResult(selectedOption, false);
			}
			return;
		case 1:
			dialog.sendSms(selectedOption);
			try
			{
				MessageConnection conn = (MessageConnection) Connector.open(smsUrlCurrent);
				TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(smsContentCurrent);
				conn.send(msg);
				conn.close();
			}
			catch (Exception e)
			{
				// Any failure while sending goes to state 3 and leaves the send count as it was.
				state = 3;
				return;
			}
			// The count is kept as a string. With "2", the first send returns to confirm and the
			// second reports success. A non-numeric entry throws out of refresh().
			if (++sentCounts[selectedOption] < Integer.parseInt(sendCounts[selectedOption]))
			{
				state = 0;
			}
			else
			{
				dialog.onSmsResult(selectedOption, true);
			}
			return;
		case 2:
			if (k == -6)
			{
				// Clearing restartPending ends the dialog, so recordKey() stops keeping keys.
				MenuScreen.restartPending = false;
				resetState();
			}
			return;
		case 3:
			if (k == -6)
			{
				dialog.onSmsResult(selectedOption, false);
			}
			return;
		}
	}

	public static void resetState()
	{
		state = -1;
		key = -1;
	}

	public static void finishPurchase()
	{
		state = 2;
	}

	/** Raises the unlocked levels to what an activation earned. */
	public static void check()
	{
		// This only ever raises unlockLevel, never lowers it.
		if (GameState.unlockLevel < GameState.bonusLevel)
		{
			GameState.unlockLevel = GameState.bonusLevel;
		}
	}

	/** Called before the game quits; nothing is pending here. */
	public static void record()
	{
	}

	/** Called once the points of a purchase are credited; nothing is pending here. */
	public static void recordRun()
	{
	}
}
