/*
 * Runs a full-screen canvas for SMS-paid purchases. Loading the class builds the singleton, whose
 * constructor asks the SMS SDK for the fee mode and prebuilds the message bodies and destination.
 * prepareSms picks the body and destination for purchase type 0 (activation text) or 1 (currency
 * text). onSmsResult applies the purchase and persists it. paint draws the screen chosen by
 * Achievements.state. Static record-store helpers keep the ticket count and the saved flag, each
 * in a single-record store.
 */
package unnamed;

import com.qq.sms.QQSMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SmsPurchaseCanvas extends Achievements
{
	/**
	 * Built first in the static block, so the SDK setup in the constructor runs when the class
	 * loads.
	 */
	public static SmsPurchaseCanvas instance;

	public String sendingHint;
	public static String[] messages;
	public static int maxPoints;
	public int lineHeight;
	public static boolean smsFlag;
	public static boolean smsSent;
	public static String sentLabel;
	public static String unitLabel;
	public static String needSendLabel;
	public int scrollOffset;
	public static boolean smsRequested;
	public static String smsContent0;
	public static String smsContent1;
	public static String smsUrl;
	public static String termCode;
	public static String[] feeCodes;

	/**
	 * 0 makes isFullVersion false and 1 makes it true; any other value leaves it unchanged.
	 */
	public static int feeMode;
	public static boolean isFullVersion;
	public static QQSMS smsSdk;
	public static MIDlet midlet;
	private static RecordStore recordStore;
	/**
	 * Holds the last serialized record; the load methods also write it as the placeholder record
	 * when a store does not hold exactly one record.
	 */
	public static byte[] recordData;
	public static boolean savedFlag;

	/**
	 * Set to -1 by resetTouch; isPointInRect compares strictly, so -1 never lands in a soft-key
	 * box.
	 */
	public static int touchX;
	public static int touchY;

	static
	{
		instance = new SmsPurchaseCanvas();
		maxPoints = 300;
		smsFlag = false;
		smsSent = false;
		sentLabel = "已发送";
		unitLabel = "条";
		needSendLabel = "共需发送";
		smsRequested = false;
		recordData = new byte[4];
		savedFlag = false;
	}

	private SmsPurchaseCanvas()
	{
		this.sendingHint = "发送中...";
		// Used as the amount added to mana by a successful type 1 purchase.
		this.lineHeight = 400;
		this.scrollOffset = 0;
		initSmsData();
		// Per-option message counts that paintSending shows as the total to send; in full mode
		// activation takes one message, otherwise two.
		sendCounts = new String[2];
		messages = new String[4];
		messages[1] = "购买元宝，元宝不够用了？仅需2元，即可兑换400个元宝！需支付信息费2元，需发送1条短信，2元/条(不含通信费)";
		messages[2] = "购买成功，请及时保存游戏，祝您游戏愉快!";
		messages[3] = "购买失败，请按左软键返回，重新发送购买短信";

		if (isFullVersion)
		{
			sendCounts[0] = "1";
			sendCounts[1] = "1";
			messages[0] = "正版激活，只需4元正版激活，即可畅玩全部关卡！还可立即获得系统赠送的300元宝！需支付信息费4元，需发送1条短信，4元/条(不含通信费)";
		}
		else
		{
			sendCounts[0] = "2";
			sendCounts[1] = "1";
			messages[0] = "正版激活，只需4元正版激活，即可畅玩全部关卡！还可立即获得系统赠送的300元宝！需支付信息费4元，需发送2条短信，2元/条(不含通信费)";
		}
	}

	private static void initSmsData()
	{
		midlet = GameMidlet.instance;
		smsSdk = new QQSMS(midlet);

		smsSdk.getFreeCode();
		termCode = smsSdk.getTerm();
		String channelFirst = smsSdk.getChannelFirst();
		String channelSecond = smsSdk.getChannelSecond();
		String interChannel = smsSdk.getInterChannel();
		String qq = smsSdk.getQQ();
		feeMode = smsSdk.getFeeMode();
		if (feeMode == 0)
		{
			isFullVersion = false;
		}
		else if (feeMode == 1)
		{
			isFullVersion = true;
		}

		System.out.println("DOMode" + isFullVersion);

		String[] smsInfo = smsSdk.requestSMS(2);
		smsUrl = "sms://" + smsInfo[1];

		smsContent0 = smsInfo[0] + " 154 005 Z600 " + channelFirst + " " + channelSecond + " " + 
		interChannel + " " + termCode + " " + qq + " 01 01 Z600";

		smsContent1 = smsInfo[0] + " 154 005 Z600 " + channelFirst + " " + channelSecond + " " + 
		interChannel + " " + termCode + " " + qq + " 03 02 Z600";
	}

	/**
	 * In full mode each call asks the SDK for fresh codes, with element 1 as destination and
	 * element 0 as body. Otherwise it uses the prebuilt bodies and the shared destination. A type
	 * other than 0 or 1 leaves the previous body in place.
	 */
	private static void prepareSms(int type)
	{
		if (isFullVersion)
		{
			switch (type)
			{
			case 0:
				feeCodes = smsSdk.getDoFeeCode(1, 154);
				break;
			case 1:
				feeCodes = smsSdk.getDoFeeCode(2, 154);
			}

			smsUrlCurrent = "sms://" + feeCodes[1];
			smsContentCurrent = feeCodes[0];
		}
		else
		{
			switch (type)
			{
			case 0:
				smsContentCurrent = smsContent0;
				break;
			case 1:
				smsContentCurrent = smsContent1;
			}

			smsUrlCurrent = smsUrl;
		}

		System.out.println(smsUrlCurrent + smsContentCurrent);
	}

	/**
	 * On failure it clears the restart flag, wipes buffered keys and touch, and resets
	 * Achievements. Type 0 raises unlockLevel only on the first success because smsSent guards it.
	 * Type 1 credits lineHeight to the first non-computer unit only, then saves and returns early.
	 * If no such unit exists, it falls through to the shared finish without saving tickets.
	 */
	public final void onSmsResult(int type, boolean success)
	{
		if (!success)
		{
			MenuScreen.restartPending = false;
			resetTouch();
			Achievements.resetState();
			return;
		}

		System.out.println("SMS_TYPE->> " + type);

		switch (type)
		{
		case 0:
			if (!smsSent)
			{
				GameState.unlockLevel++;
			}
			smsSent = true;
			smsRequested = true;
			break;
		case 1:
			for (int i = 0; i < BattleGame.units.length; i++)
			{
				if (!BattleGame.units[i].isComputer)
				{
					BattleGame.units[i].mana += this.lineHeight;
					saveTicketCount();
					Achievements.finishPurchase();
					saveSavedFlag();
					return;
				}
			}

			break;
		}

		Achievements.finishPurchase();
		saveSavedFlag();
	}

	/**
	 * Shows the selected option's text followed by the sent and required counts, scrolled up by
	 * scrollOffset.
	 */
	private void paintSending(Graphics g)
	{
		drawWrappedText(g, 0, GameCanvas.screenHeight / 8 - this.scrollOffset, 16777215, messages[Achievements.selectedOption] + sentLabel + Achievements.sentCounts[Achievements.selectedOption] + unitLabel + needSendLabel + Achievements.sendCounts[Achievements.selectedOption] + unitLabel);
	}

	private void paintFailed(Graphics g)
	{
		drawWrappedText(g, 0, GameCanvas.screenHeight / 8, 16777215, messages[3]);
		drawSoftKey(g, (byte)1, "返回");
	}

	private void paintSuccess(Graphics g)
	{
		drawWrappedText(g, 0, GameCanvas.screenHeight / 8, 16777215, messages[2]);
		drawSoftKey(g, (byte)1, "返回");
	}

	private void paintSendingHint(Graphics g)
	{
		// Subtraction binds before the shift, so the hint is centred: a 240-pixel screen and a
		// 60-pixel hint give x 90.
		drawWrappedText(g, GameCanvas.screenWidth - g.getFont().stringWidth(this.sendingHint) >> 1, GameCanvas.screenHeight / 2, 16777215, this.sendingHint);
	}

	public final void sendSms(int type)
	{
		prepareSms(type);
	}

	public static void resetTouch()
	{
		for (int i = 0; i < GameCanvas.keyHistory.length; i++)
		{
			GameCanvas.keyHistory[i] = -1;
		}
		touchX = -1;
		touchY = -1;
	}

	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// State -1 leaves only the black screen; state 0 is the confirmation with yes and no soft
		// keys.
		switch (Achievements.state)
		{
		case -1:
			return;
		case 3:
			paintFailed(g);
			return;
		case 2:
			paintSuccess(g);
			return;
		case 1:
			paintSendingHint(g);
			return;
		case 0:
			paintSending(g);

			drawSoftKey(g, (byte)1, "是");
			drawSoftKey(g, (byte)2, "否");
		}
	}

	/**
	 * Key 1 draws at bottom left, key 2 at bottom right, and any other key draws nothing; the clip
	 * is reset first so the label is not cut off.
	 */
	private static void drawSoftKey(Graphics g, byte key, String label)
	{
		g.setColor(16777215);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		if (key == 1)
		{
			g.drawString(label, 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
		else
		{
			if (key != 2)
				return;
			g.drawString(label, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Wraps per character: j sums widths, and when it passes screenWidth the index steps back so
	 * the same character starts the next line. With 12-pixel characters on a 176-pixel screen, 14
	 * fit (168) and the 15th moves down one font height.
	 */
	private static void drawWrappedText(Graphics g, int x, int y, int color, String text)
	{
		g.setColor(color);
		int i = 0;
		int j = 0;

		for (int pos = 0; pos < text.length(); pos++)
		{
			char c = text.charAt(pos);
			j += g.getFont().charWidth(c);
			if (j <= GameCanvas.screenWidth)
			{
				g.drawChar(c, x + j - g.getFont().charWidth(c), y + i, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// line is full: retry this character on the next line
				pos--;
				j = 0;
				i += g.getFont().getHeight();
			}
		}
	}

	/**
	 * Sets savedFlag even during a restore but skips the write. It stores units[0].mana as a
	 * 4-byte int, adding record 1 when the store is empty and overwriting it otherwise.
	 */
	public static void saveTicketCount()
	{
		try {
			savedFlag = true;

			if (BattleGame.restoring)
				return;

			recordStore = RecordStore.openRecordStore("tickets", true);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeInt(BattleGame.units[0].mana);

			recordData = byteStream.toByteArray();
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(recordData, 0, recordData.length);
			}
			else
			{
				recordStore.setRecord(1, recordData, 0, recordData.length);
			}
			recordStore.closeRecordStore();
			byteStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void saveSavedFlag()
	{
		try
		{
			if (BattleGame.restoring)
				return;

			// Stores savedFlag as one byte using the same add-or-overwrite scheme as the ticket
			// store.
			recordStore = RecordStore.openRecordStore("isSaved", true);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeBoolean(savedFlag);

			recordData = byteStream.toByteArray();
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(recordData, 0, recordData.length);
			}
			else
			{
				recordStore.setRecord(1, recordData, 0, recordData.length);
			}
			recordStore.closeRecordStore();
			byteStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void loadSavedFlag()
	{
		try
		{
			try
			{
				recordStore = RecordStore.openRecordStore("isSaved", true);
				// True whenever the count is not exactly 1; in that case a placeholder is added
				// and savedFlag keeps its current value.
				if ((recordStore.getNumRecords() == 0) || (recordStore.getNumRecords() != 1))
				{
					recordStore.addRecord(recordData, 0, recordData.length);
					recordStore.closeRecordStore();
				}
				else
				{
					byte[] data = recordStore.getRecord(1);

					ByteArrayInputStream byteStream = 
							new ByteArrayInputStream(data);
					DataInputStream dataStream = new DataInputStream(byteStream);
					savedFlag = dataStream.readBoolean();

					byteStream.close();
					recordStore.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isLeftSoftKeyHit()
	{
		// Hit boxes are 20 by 20 pixels in the bottom corners, with edges excluded.
		return isPointInRect(touchX, touchY, 0, GameCanvas.screenHeight - 20, 20, 20);
	}

	public static boolean isRightSoftKeyHit()
	{
		return isPointInRect(touchX, touchY, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 20, 20, 20);
	}

	private static boolean isPointInRect(int px, int py, int x, int y, int width, int height)
	{
		return ((px > x) && (px < x + width) && (py > y) && (py < y + height));
	}

	/**
	 * Returns 30 when the store lacks exactly one record, the stored int when one exists, and 0 if
	 * reading throws.
	 */
	public static int loadTicketCount()
	{
		int i = 0;
		try
		{
			recordStore = RecordStore.openRecordStore("tickets", true);
			if ((recordStore.getNumRecords() == 0) || (recordStore.getNumRecords() != 1))
			{
				recordStore.addRecord(recordData, 0, recordData.length);
				recordStore.closeRecordStore();
				// default count when no saved record exists yet
				return 30;
			}
			byte[] data = recordStore.getRecord(1);

			ByteArrayInputStream byteStream = 
					new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(byteStream);
			i = dataStream.readInt();

			byteStream.close();
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return i;
	}
}
