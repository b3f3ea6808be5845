/*
 * Turns a UserDataV7 into the body of a user-data write and sends it with a plain CopResponse as
 * the reply. BuildBody writes the UserData element in a fixed order: the optional password pair,
 * names and text fields, birth date, avatar, then a fitnessInfo block of units, measures, time
 * zone and switches.
 */
package com.tallavik.synapsesdk.cop;

import android.graphics.Bitmap;
import android.util.Base64;

import com.tallavik.synapsesdk.FitnessUnit;
import com.tallavik.synapsesdk.IRazerUser;
import com.tallavik.synapsesdk.UserDataV7;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

/**
 * Writes the user's profile in the element layout that GetUserDataResponseV7 reads. The avatar is
 * sent as Base64 PNG and only when the profile holds one; a password change is sent only when
 * both passwords are given.
 */
public class PutUserDataRequestV7 extends UserCopRequest<CopResponse>
{
    public PutUserDataRequestV7(IRazerUser user, String oldPassword, String newPassword, UserDataV7 data)
    {
        super(user, "/7/user/put", BuildBody(oldPassword, newPassword, data), new CopResponse());
    }

    private static String BuildBody(String oldPassword, String newPassword, UserDataV7 data)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("  <UserData>\n");
        // When only one of the two passwords is given, neither is sent.
        if (oldPassword != null && newPassword != null)
        {
            sb.append(Tags("OldPassword", oldPassword, "Password", newPassword));
        }
        sb.append(Tags("FirstName", data.GetFirstName(),
                "LastName", data.GetLastName(),
                "Nickname", data.GetNickname(),
                "City", data.GetCity(),
                "Country", data.GetCountry(),
                "Gender", data.GetGender() == null ? null : data.GetGender().name(),
                "Language", data.GetLanguage() == null ? null : data.GetLanguage().Code(),
                "Locale", data.GetLocale(),
                "AboutMe", data.GetAboutMe()));
        if (data.GetBirthdate() != null)
        {
            // Calendar.getInstance uses the device's default time zone, so the date parts are the
            // ones seen there; MONTH is zero-based, hence the + 1, so 5 March 1990 gives 1990, 3
            // and 5.
            Calendar cal = Calendar.getInstance();
            cal.setTime(data.GetBirthdate());
            sb.append(Tags("BirthYear", String.valueOf(cal.get(Calendar.YEAR)),
                    "BirthMonth", String.valueOf(cal.get(Calendar.MONTH) + 1),
                    "BirthDay", String.valueOf(cal.get(Calendar.DAY_OF_MONTH))));
        }
        Bitmap avatar = data.GetAvatar();
        if (avatar != null)
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the element.
            sb.append(Tags("Avatar", Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)));
        }
        sb.append("<fitnessInfo>\n");
        // Floats are written by String.valueOf, so a height of 175 becomes 175.0; each switch
        // becomes 1 when enabled and 0 otherwise.
        sb.append(Tags("unit-height", Unit(data.GetHeightFitnessUnit()),
                "unit-weight", Unit(data.GetWeightFitnessUnit()),
                "height", String.valueOf(data.GetHeight()),
                "weight", String.valueOf(data.GetWeight()),
                "time-zone", data.GetTimezone(),
                "push-notifications", data.IsPushNotificationEnabled() ? "1" : "0",
                "automatic-time-zone", data.IsAutoTimezoneEnabled() ? "1" : "0",
                "automatic-location", data.IsAutoLocationEnabled() ? "1" : "0"));
        sb.append("</fitnessInfo>\n");
        sb.append("  </UserData>\n");
        return sb.toString();
    }

    private static String Unit(FitnessUnit unit)
    {
        if (unit == null)
        {
            return null;
        }
        // Any unit other than Metric is sent as imperial.
        return unit == FitnessUnit.Metric ? "metric" : "imperial";
    }
}
