/*
 * Parses a user-data XML response into a UserDataV7 object by attaching android.sax listeners to
 * the element tree under the User element. Parse only registers listeners, so the values are
 * filled in later, as the parser reaches each element's end. Simple fields are stored directly.
 * Gender, unit, language and status strings are mapped to enums or booleans. Birth year, month and
 * day are combined through three shared fields. Each email, phone and wechat entry under login is
 * gathered in one reused scratch object: its start listener resets it and its end listener appends
 * it to the user data.
 */
package com.tallavik.synapsesdk.cop;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.Gender;
import com.tallavik.synapsesdk.HttpUtility;
import com.tallavik.synapsesdk.Language;
import com.tallavik.synapsesdk.Logger;
import com.tallavik.synapsesdk.LoginData;
import com.tallavik.synapsesdk.UserDataV7;
import com.tallavik.synapsesdk.WeChatData;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

public class GetUserDataResponseV7 extends CopResponse
{
    /**
     * Replaced with a fresh object on each Parse call; every listener writes into whichever object
     * is current, so a second parse does not add to the first one's lists.
     */
    private UserDataV7 m_userData;
    /**
     * The three birth parts are shared by the BirthYear, BirthMonth and BirthDay listeners so that
     * each can rebuild the full date from whatever parts have arrived so far; the month is held
     * zero-based, as GregorianCalendar expects.
     */
    private int m_birthYear;
    private int m_birthMonth;
    private int m_birthDay;

    private static final String TAG = "GetUserDataResponse";

    /**
     * Returns null before Parse has run, and during parsing returns an object that is still being
     * filled.
     */
    public UserDataV7 GetUserDataV7()
    {
        return m_userData;
    }

    @Override
    protected void Parse(RootElement rootElement)
    {
        m_userData = new UserDataV7();
        // The year defaults to the current year, so a BirthMonth or BirthDay that arrives without
        // any BirthYear still yields a date, in the current year.
        m_birthYear = Calendar.getInstance().get(Calendar.YEAR);
        m_birthMonth = 0;
        m_birthDay = 0;
        // Every listener below hangs off this User child, so matching names elsewhere in the
        // document are ignored.
        Element userElement = rootElement.getChild("User");
        userElement.getChild("razer-id").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    // Empty text is skipped so that an element with no value leaves the field on
                    // the fresh UserDataV7 untouched instead of setting it to an empty string; any
                    // exception from the setter is logged and parsing continues.
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetRazerId(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating razer-id", e);
                }
            }
        });
        userElement.getChild("LastName").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetLastName(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating LastName", e);
                }
            }
        });

        userElement.getChild("FirstName").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetFirstName(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating FirstName", e);
                }
            }
        });

        userElement.getChild("Nickname").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetNickname(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating Nickname", e);
                }
            }
        });

        userElement.getChild("City").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetCity(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating Nickname", e);
                }
            }
        });

        userElement.getChild("Country").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetCountry(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating Nickname", e);
                }
            }
        });

        userElement.getChild("Gender").setEndTextElementListener(new EndTextElementListener()
        {
            @Override public void end(String s)
            {
                try
                {
                    // There is no emptiness check here: an empty Gender element matches none of
                    // the three values and falls through silently, because only non-empty unknown
                    // values are logged; matching ignores case, so "MALE" maps to Gender.male.
                    if (s.equalsIgnoreCase("human"))
                    {
                        m_userData.SetGender(Gender.human);
                    }
                    else if (s.equalsIgnoreCase("female"))
                    {
                        m_userData.SetGender(Gender.female);
                    }
                    else if (s.equalsIgnoreCase("male"))
                    {
                        m_userData.SetGender(Gender.male);
                    }
                    else
                    {
                        // An unrecognized value leaves the gender as it was, so the last
                        // recognized value wins if the element appears more than once.
                        if (s.length() != 0)
                        {
                            Logger.d(TAG, "Unrecognized gender: " + s);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating Gender", ex);
                }
            }
        }
        );

        // Height and weight each carry their own unit; only "metric" and "imperial" (any case) are
        // mapped, and any other non-empty text is logged and ignored.
        userElement.getChild("fitnessInfo").getChild("unit-height").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (s.equalsIgnoreCase("metric"))
                    {
                        m_userData.SetHeightFitnessUnit(FitnessUnit.Metric);
                    }
                    else if (s.equalsIgnoreCase("imperial"))
                    {
                        m_userData.SetHeightFitnessUnit(FitnessUnit.Imperial);
                    }
                    else
                    {
                        if (s.length() != 0)
                        {
                            Logger.d(TAG, "Unrecognized fitness unit: " + s);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating fitness unit", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("unit-weight").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (s.equalsIgnoreCase("metric"))
                    {
                        m_userData.SetWeightFitnessUnit(FitnessUnit.Metric);
                    }
                    else if (s.equalsIgnoreCase("imperial"))
                    {
                        m_userData.SetWeightFitnessUnit(FitnessUnit.Imperial);
                    }
                    else
                    {
                        if (s.length() != 0)
                        {
                            Logger.d(TAG, "Unrecognized fitness unit: " + s);
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.e(TAG, "Exception populating fitness unit", ex);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("weight").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        // Float.valueOf accepts decimal text such as "72.5"; non-numeric text
                        // throws NumberFormatException, which is caught and logged, so the weight
                        // keeps its prior value.
                        m_userData.SetWeight(Float.valueOf(s));
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating weight", e);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("height").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetHeight(Float.valueOf(s));
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating height", e);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("time-zone").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetTimezone(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating time zone", e);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("push-notifications").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        // The flag is true only for the exact number 1: "1" gives true, "0" or "2"
                        // give false, and text like "true" fails to parse and is only logged,
                        // leaving the flag unchanged.
                        m_userData.SetPushNotification(Integer.valueOf(s) == 1);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating push notification", e);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("automatic-time-zone").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetAutoTimezone(Integer.valueOf(s) == 1);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating auto time zone", e);
                }
            }
        });

        userElement.getChild("fitnessInfo").getChild("automatic-location").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetAutoLocation(Integer.valueOf(s) == 1);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating auto time zone", e);
                }
            }
        });

        userElement.getChild("Language").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    // Codes are compared whole and ignoring case, so "fr" and "fr-CA" cannot match
                    // each other and the order of the checks does not matter; an unknown code is
                    // logged and leaves the language unset.
                    if (!TextUtils.isEmpty(s))
                    {
                        if (s.equalsIgnoreCase("de"))
                        {
                            m_userData.SetLanguage(Language.German);
                        }
                        else if (s.equalsIgnoreCase("en"))
                        {
                            m_userData.SetLanguage(Language.English);
                        }
                        else if (s.equalsIgnoreCase("es"))
                        {
                            m_userData.SetLanguage(Language.Spanish);
                        }
                        else if (s.equalsIgnoreCase("fr"))
                        {
                            m_userData.SetLanguage(Language.French);
                        }
                        else if (s.equalsIgnoreCase("fr-CA"))
                        {
                            m_userData.SetLanguage(Language.FrenchCanadian);
                        }
                        else if (s.equalsIgnoreCase("ja"))
                        {
                            m_userData.SetLanguage(Language.Japanese);
                        }
                        else if (s.equalsIgnoreCase("kr"))
                        {
                            m_userData.SetLanguage(Language.Korean);
                        }
                        else if (s.equalsIgnoreCase("pt-BR"))
                        {
                            m_userData.SetLanguage(Language.Portuguese);
                        }
                        else if (s.equalsIgnoreCase("ru"))
                        {
                            m_userData.SetLanguage(Language.Russian);
                        }
                        else if (s.equalsIgnoreCase("zh-CN"))
                        {
                            m_userData.SetLanguage(Language.ChineseSimplified);
                        }
                        else if (s.equalsIgnoreCase("zh-TW"))
                        {
                            m_userData.SetLanguage(Language.ChineseTraditional);
                        }
                        else
                        {
                            Logger.d(TAG, "Unrecognized language: " + s);
                        }
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating weight", e);
                }
            }
        });

        userElement.getChild("Locale").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetLocale(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating weight", e);
                }
            }
        });

        userElement.getChild("Avatar").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        // The URL is stored before the download, so if the bitmap fetch throws,
                        // the URL is still kept and only the image is missing.
                        m_userData.SetAvatarUrl(s);
                        // The image is downloaded synchronously inside the parser callback, so
                        // parsing pauses until HttpUtility returns.
                        m_userData.SetAvatar(HttpUtility.getInstance().HttpGetBitmap(s));
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating avatar", e);
                }
            }
        });

        userElement.getChild("AboutMe").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_userData.SetAboutMe(s);
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating Nickname", e);
                }
            }
        });

        // These helpers only add more listeners under the same User element; they must be
        // registered before parsing starts, since android.sax ignores listeners added after the
        // parser has passed an element.
        PopulateBirthDate(userElement);
        PopulateEmailData(userElement);
        PopulatePhoneData(userElement);
        PopulateWeChatData(userElement);
    }

    /**
     * Registers one listener per birth-date part. Each listener updates its own shared field and
     * then rebuilds and stores the whole date, so the last of the three to arrive sets the final
     * value, in any order.
     */
    private void PopulateBirthDate(Element rootElement)
    {
        rootElement.getChild("BirthYear").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_birthYear = Integer.valueOf(s);
                        // GregorianCalendar is lenient by default, so day 0 rolls back to the last
                        // day of the previous month. For example, with only BirthYear 1990 seen,
                        // (1990, 0, 0) gives 31 Dec 1989. After BirthMonth "5" it is (1990, 4, 0),
                        // which is 30 Apr 1990. After BirthDay "17" it becomes 17 May 1990.
                        GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
                        m_userData.SetBirthdate(cal.getTime());
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating BirthYear", e);
                }
            }
        });

        rootElement.getChild("BirthMonth").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        // The incoming month is one-based, and Calendar months are zero-based, so
                        // "5" (May) is stored as 4.
                        m_birthMonth = Integer.valueOf(s) - 1;
                        GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
                        m_userData.SetBirthdate(cal.getTime());
                    }
                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating BirthMonth", e);
                }
            }
        });

        rootElement.getChild("BirthDay").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                try
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        m_birthDay = Integer.valueOf(s);
                        GregorianCalendar cal = new GregorianCalendar(m_birthYear, m_birthMonth, m_birthDay);
                        m_userData.SetBirthdate(cal.getTime());
                    }

                }
                catch (Exception e)
                {
                    Logger.e(TAG, "Exception populating BirthDay", e);
                }
            }
        });
    }

    /**
     * Collects every login/emails/email entry. A single LoginData instance is reused for all
     * entries: the start listener clears it, the child listeners fill it in, and the end listener
     * passes its values to AddEmailLogin, once per email element.
     */
    private void PopulateEmailData(Element rootElement)
    {
        // Declared final so the anonymous listeners can capture it; it is shared scratch state,
        // valid only between one email's start and end events.
        final LoginData currentLogin = new LoginData();
        rootElement.getChild("login").getChild("emails").getChild("email").setStartElementListener(
                new StartElementListener()
                {
                    @Override
                    public void start(Attributes attributes)
                    {
                        // Resets the address and verified flag at each new email, so an entry with
                        // no address or status is added as "" and unverified instead of inheriting
                        // them from the previous entry.
                        currentLogin.Login = "";
                        currentLogin.Verified = false;
                    }
                });

        rootElement.getChild("login").getChild("emails").getChild("email").getChild("address").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            currentLogin.Login = s;
                        }
                    }
                });

        rootElement.getChild("login").getChild("emails").getChild("email").getChild("status").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            // Only "verified" and "unverified" (any case) change the flag; any
                            // other value is logged as an error and the flag keeps its current
                            // value.
                            if (s.equalsIgnoreCase("verified"))
                            {
                                currentLogin.Verified = true;
                            }
                            else if (s.equalsIgnoreCase("unverified"))
                            {
                                currentLogin.Verified = false;
                            }
                            else
                            {
                                Logger.e(TAG, "Unknown status: " + s);
                            }
                        }
                    }
                });


        rootElement.getChild("login").getChild("emails").getChild("email").getChild("create-ts").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            // Unlike the user-field listeners, these have no try/catch, so
                            // non-numeric create-ts text throws NumberFormatException out of the
                            // listener and into the parse call.
                            currentLogin.TimeStamp = Long.parseLong(s);
                        }
                    }
                });

        rootElement.getChild("login").getChild("emails").getChild("email").setEndElementListener(new EndElementListener()
        {
            @Override
            public void end()
            {
                // Runs at each closing email tag, after all its children have been read, so the
                // values passed are complete for that entry.
                m_userData.AddEmailLogin(currentLogin.Login, currentLogin.Verified, currentLogin.TimeStamp);
            }
        });
    }

    /**
     * Works like the email collection but for login/phones/phone entries, passing each one to
     * AddPhoneLogin when its closing tag is reached.
     */
    private void PopulatePhoneData(Element rootElement)
    {
        final LoginData currentLogin = new LoginData();
        rootElement.getChild("login").getChild("phones").getChild("phone").setStartElementListener(
                new StartElementListener()
                {
                    @Override
                    public void start(Attributes attributes)
                    {
                        currentLogin.Login = "";
                        currentLogin.Verified = false;
                        // -1 marks a phone entry that has no create-ts, so a missing timestamp
                        // reaches AddPhoneLogin as -1 rather than a value left over from the
                        // previous phone.
                        currentLogin.TimeStamp = -1L;
                    }
                });

        rootElement.getChild("login").getChild("phones").getChild("phone").getChild("number").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            currentLogin.Login = s;
                        }
                    }
                });

        rootElement.getChild("login").getChild("phones").getChild("phone").getChild("status").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            if (s.equalsIgnoreCase("verified"))
                            {
                                currentLogin.Verified = true;
                            }
                            else if (s.equalsIgnoreCase("unverified"))
                            {
                                currentLogin.Verified = false;
                            }
                            else
                            {
                                Logger.e(TAG, "Unknown status: " + s);
                            }
                        }
                    }
                });


        rootElement.getChild("login").getChild("phones").getChild("phone").getChild("create-ts").setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String s)
            {
                if (!TextUtils.isEmpty(s))
                {
                    currentLogin.TimeStamp = Long.parseLong(s);
                }
            }
        });

        rootElement.getChild("login").getChild("phones").getChild("phone").setEndElementListener(new EndElementListener()
        {
            @Override
            public void end()
            {
                m_userData.AddPhoneLogin(currentLogin.Login, currentLogin.Verified, currentLogin.TimeStamp);
            }
        });
    }

    /**
     * Gathers login/thirdparty/wechat entries into one reused WeChatData object and passes each
     * completed entry to AddWechatData when its closing tag is reached.
     */
    private void PopulateWeChatData(Element rootElement)
    {
        final WeChatData currentLogin = new WeChatData();
        rootElement.getChild("login").getChild("thirdparty").getChild("wechat").setStartElementListener(
                new StartElementListener()
                {
                    @Override
                    public void start(Attributes attributes)
                    {
                        currentLogin.UnionId = "";
                        // Primary defaults to 1, so an entry without a primary element is passed
                        // as primary 1.
                        currentLogin.Primary = 1;
                        currentLogin.Verified = false;
                    }
                });

        rootElement.getChild("login").getChild("thirdparty").getChild("wechat").getChild("union-id").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            currentLogin.UnionId = s;
                        }
                    }
                });

        rootElement.getChild("login").getChild("thirdparty").getChild("wechat").getChild("status").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            if (s.equalsIgnoreCase("verified"))
                            {
                                currentLogin.Verified = true;
                            }
                            else if (s.equalsIgnoreCase("unverified"))
                            {
                                currentLogin.Verified = false;
                            }
                            else
                            {
                                Logger.e(TAG, "Unknown status: " + s);
                            }
                        }
                    }
                });

        rootElement.getChild("login").getChild("thirdparty").getChild("wechat").getChild("primary").setEndTextElementListener(
                new EndTextElementListener()
                {
                    @Override
                    public void end(String s)
                    {
                        if (!TextUtils.isEmpty(s))
                        {
                            // Integer.parseInt is not guarded here, so non-numeric primary text
                            // throws out of the listener.
                            currentLogin.Primary = Integer.parseInt(s);
                        }
                    }
                });

        rootElement.getChild("login").getChild("thirdparty").getChild("wechat").setEndElementListener(new EndElementListener()
        {
            @Override
            public void end()
            {
                // TimeStamp is passed as it stands on the reused WeChatData object; none of the
                // listeners here sets or resets it.
                m_userData.AddWechatData(currentLogin.UnionId, currentLogin.Verified,
                        currentLogin.Primary, currentLogin.TimeStamp);
            }
        });
    }
}
