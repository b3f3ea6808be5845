/*
 * Holds a user profile as plain fields with one getter and setter each, plus three login lists
 * that only grow through the Add methods and are read back by count and index. The lists start
 * empty, so the counts are 0 and GetWechatLogin returns null until something is added.
 * PutUserDataRequestV7 reads the profile fields, but not the Razer id, avatar URL or logins, to
 * build its request body. clone gives a copy whose birth date and lists can be changed without
 * touching the original.
 */
package com.tallavik.synapsesdk;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's profile as the COP server keeps it (get-user-data version 7): names, birth date,
 * gender, body measures with their units, location, time zone, language, avatar, the switches of
 * the fitness info, and the account's e-mail, phone and WeChat logins.
 */
public class UserDataV7 implements Cloneable
{
    private String m_razerId;
    private String m_firstName;
    private String m_lastName;
    private String m_nickname;
    private String m_aboutMe;
    private Date m_birthdate;
    private Gender m_gender;
    /**
     * Height and weight carry no unit themselves; their meaning comes from m_heightUnit and
     * m_weightUnit, and both are 0 when never set.
     */
    private float m_height;
    private float m_weight;
    private FitnessUnit m_heightUnit;
    private FitnessUnit m_weightUnit;
    private String m_country;
    private String m_city;
    private String m_timezone;
    private String m_locale;
    private Language m_language;
    private Bitmap m_avatar;
    private String m_avatarUrl;
    private boolean m_autoLocation;
    private boolean m_autoTimezone;
    private boolean m_pushNotification;
    /**
     * Initialised here so that the counts and getters work on a new object without null checks.
     */
    private List<LoginData> m_emailLogins = new ArrayList<LoginData>();
    private List<LoginData> m_phoneLogins = new ArrayList<LoginData>();
    private List<WeChatData> m_wechatLogins = new ArrayList<WeChatData>();

    public UserDataV7()
    {
    }

    /**
     * Copies the values; the login lists are new lists holding the same entries, and the avatar
     * bitmap is shared.
     */
    @Override
    public UserDataV7 clone()
    {
        try
        {
            UserDataV7 copy = (UserDataV7) super.clone();
            // Date is mutable, so the copy gets its own instance; otherwise a change made through
            // one object's birth date would show in the other.
            copy.m_birthdate = m_birthdate == null ? null : new Date(m_birthdate.getTime());
            // New lists mean that an Add on the copy leaves the original's lists as they were.
            copy.m_emailLogins = new ArrayList<LoginData>(m_emailLogins);
            copy.m_phoneLogins = new ArrayList<LoginData>(m_phoneLogins);
            copy.m_wechatLogins = new ArrayList<WeChatData>(m_wechatLogins);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so super.clone cannot throw here; the catch is
            // needed only because the exception is checked.
            throw new AssertionError(e);
        }
    }

    public String GetRazerId() { return m_razerId; }
    public void SetRazerId(String razerId) { m_razerId = razerId; }

    public String GetFirstName() { return m_firstName; }
    public void SetFirstName(String firstName) { m_firstName = firstName; }

    public String GetLastName() { return m_lastName; }
    public void SetLastName(String lastName) { m_lastName = lastName; }

    public String GetNickname() { return m_nickname; }
    public void SetNickname(String nickname) { m_nickname = nickname; }

    public String GetAboutMe() { return m_aboutMe; }
    public void SetAboutMe(String aboutMe) { m_aboutMe = aboutMe; }

    /**
     * Returns the stored Date itself, so changing it changes this profile; SetBirthdate likewise
     * keeps the caller's instance.
     */
    public Date GetBirthdate() { return m_birthdate; }
    public void SetBirthdate(Date birthdate) { m_birthdate = birthdate; }

    public Gender GetGender() { return m_gender; }
    public void SetGender(Gender gender) { m_gender = gender; }

    public float GetHeight() { return m_height; }
    public void SetHeight(float height) { m_height = height; }

    public float GetWeight() { return m_weight; }
    public void SetWeight(float weight) { m_weight = weight; }

    public FitnessUnit GetHeightFitnessUnit() { return m_heightUnit; }
    public void SetHeightFitnessUnit(FitnessUnit unit) { m_heightUnit = unit; }

    public FitnessUnit GetWeightFitnessUnit() { return m_weightUnit; }
    public void SetWeightFitnessUnit(FitnessUnit unit) { m_weightUnit = unit; }

    public String GetCountry() { return m_country; }
    public void SetCountry(String country) { m_country = country; }

    public String GetCity() { return m_city; }
    public void SetCity(String city) { m_city = city; }

    public String GetTimezone() { return m_timezone; }
    public void SetTimezone(String timezone) { m_timezone = timezone; }

    public String GetLocale() { return m_locale; }
    public void SetLocale(String locale) { m_locale = locale; }

    public Language GetLanguage() { return m_language; }
    public void SetLanguage(Language language) { m_language = language; }

    public Bitmap GetAvatar() { return m_avatar; }
    public void SetAvatar(Bitmap avatar) { m_avatar = avatar; }

    public String GetAvatarUrl() { return m_avatarUrl; }
    public void SetAvatarUrl(String avatarUrl) { m_avatarUrl = avatarUrl; }

    public boolean IsAutoLocationEnabled() { return m_autoLocation; }
    public void SetAutoLocation(boolean enabled) { m_autoLocation = enabled; }

    public boolean IsAutoTimezoneEnabled() { return m_autoTimezone; }
    public void SetAutoTimezone(boolean enabled) { m_autoTimezone = enabled; }

    public boolean IsPushNotificationEnabled() { return m_pushNotification; }
    public void SetPushNotification(boolean enabled) { m_pushNotification = enabled; }

    /**
     * Duplicates are not checked, so adding the same login twice stores two entries.
     */
    public void AddEmailLogin(String login, boolean verified, long timeStamp)
    {
        m_emailLogins.add(new LoginData(login, verified, timeStamp));
    }

    public int GetEmailLoginCount() { return m_emailLogins.size(); }

    /**
     * index runs from 0 to GetEmailLoginCount() - 1 in the order the logins were added; any other
     * value throws IndexOutOfBoundsException.
     */
    public LoginData GetEmailLogin(int index) { return m_emailLogins.get(index); }

    public void AddPhoneLogin(String login, boolean verified, long timeStamp)
    {
        m_phoneLogins.add(new LoginData(login, verified, timeStamp));
    }

    public int GetPhoneLoginCount() { return m_phoneLogins.size(); }

    public LoginData GetPhoneLogin(int index) { return m_phoneLogins.get(index); }

    /**
     * Every call appends another entry, but only the first one added can be reached through
     * GetWechatLogin.
     */
    public void AddWechatData(String unionId, boolean verified, int primary, long timeStamp)
    {
        m_wechatLogins.add(new WeChatData(unionId, verified, primary, timeStamp));
    }

    /**
     * The first WeChat login of the account, or null when it has none.
     */
    public WeChatData GetWechatLogin()
    {
        return m_wechatLogins.isEmpty() ? null : m_wechatLogins.get(0);
    }
}
