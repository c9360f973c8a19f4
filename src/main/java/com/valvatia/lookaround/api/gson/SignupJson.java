/*
 * Builds the signup body from the inherited location plus push tokens, nickname, device id, sex,
 * age and avatar, each under its annotated JSON key. The static createDeviceToken makes a token by
 * joining three parts as text: the current time, the Android id and a 128-bit SecureRandom number
 * in decimal. It then hashes that string with Utils.SHA1. After the server answers, SignupRequest
 * reads the location and sex back from this object.
 */
package com.valvatia.lookaround.api.gson;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.helpers.Utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

public class SignupJson extends BaseGson {

	@SerializedName("device-token")
	private String mDeviceToken;
	@SerializedName("gcm-token")
	private String mGcmToken;
	@SerializedName("nickname")
	private String mNickname;
	@SerializedName("device-id")
	private String mDeviceId;
	@SerializedName("sex")
	private int mSex;
	@SerializedName("age")
	private int mAge;
	@SerializedName("avatar")
	private String mAvatar;

	public SignupJson(float latitude, float longitude) {
		super(latitude, longitude);
	}

	public String getDeviceToken() {
		return mDeviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.mDeviceToken = deviceToken;
	}

	public String getGcmToken() {
		return mGcmToken;
	}

	public void setGcmToken(String gcmToken) {
		this.mGcmToken = gcmToken;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		this.mDeviceId = deviceId;
	}

	public int getSex() {
		return mSex;
	}

	public void setSex(int gender) {
		this.mSex = gender;
	}

	public int getAge() {
		return mAge;
	}

	public void setAge(int age) {
		this.mAge = age;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String avatar) {
		this.mAvatar = avatar;
	}

	/**
	 * Sha-1
	 * 
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
	public static String createDeviceToken(Context context)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		Random r = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// Date.getTime() gives milliseconds since the epoch, written in decimal; for example, 1000
		// ms after the epoch appends "1000".
		sb.append(String.valueOf(new Date().getTime()));
		sb.append(LookAroundApp.getAndroidId());
		// A 128-bit random number, so the token can't be guessed from the time and device id.
		sb.append(new BigInteger(128, r).toString());
		// A SHA-1 digest is 160 bits long whatever the length of the joined string, so the parts
		// are mixed into one fixed-size value.
		return Utils.SHA1(sb.toString());
	}
}
