package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the QQ SMS billing SDK, which no registry serves. It only hands out the codes the
 * game puts into its purchase messages; it never reports a payment, so every purchase stays unpaid.
 */
public class QQSMS {
	private final MIDlet midlet;

	public QQSMS(MIDlet midlet) {
		this.midlet = midlet;
	}

	private String property(String key, String fallback) {
		String v = midlet == null ? null : midlet.getAppProperty(key);
		return v == null ? fallback : v;
	}

	public String getFreeCode() {
		return "0";
	}

	public String getTerm() {
		return property("QQSMS-Term", "0");
	}

	public String getChannelFirst() {
		return property("QQSMS-Channel", "0");
	}

	public String getChannelSecond() {
		return "0";
	}

	public String getInterChannel() {
		return "0";
	}

	public String getQQ() {
		return "0";
	}

	/** Fee mode 0: two messages per activation, built from requestSMS. */
	public int getFeeMode() {
		return 0;
	}

	/** {message prefix, destination number}, one pair per request. */
	public String[] requestSMS(int count) {
		return new String[] {"QQ", property("QQSMS-Number", "10000")};
	}

	public String[] getDoFeeCode(int type, int gameId) {
		return new String[] {"QQ " + gameId + " " + type, property("QQSMS-Number", "10000")};
	}

	/** The game centre lives on this machine unless the JAD names another. */
	public String getGameCenterUrl() {
		return property("QQSMS-GameCenter", "http://localhost/gamecenter");
	}
}
