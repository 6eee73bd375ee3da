package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks and display forms of the account fields: mainland mobile numbers, email addresses and
 * passwords, their masked forms, and the locale and version the account requests report.
 */
public final class DeviceUtils {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * 8 to 16 letters, digits or symbols (no spaces), with at least one letter and one digit.
     */
    private static final Pattern PASSWORD =
            Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)[\\x21-\\x7E]{8,16}$");

    private DeviceUtils() {
    }

    /**
     * A mainland mobile number: 11 digits starting with 1, without country code.
     */
    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text.trim()).matches();
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * "13812345678" -> "138****5678"; other text is returned as it is.
     */
    public static String maskPhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * "alice@example.com" -> "al****@example.com"; text without '@' is returned as it is.
     */
    public static String maskEmail(String email) {
        if (email == null || email.indexOf('@') < 1) {
            return email;
        }
        int at = email.indexOf('@');
        String shown = email.substring(0, Math.min(2, at));
        return shown + "****" + email.substring(at);
    }

    /**
     * True for a Chinese (mainland) system locale.
     */
    public static boolean isChinaLocale() {
        Locale locale = Locale.getDefault();
        return "zh".equals(locale.getLanguage()) && "CN".equalsIgnoreCase(locale.getCountry());
    }

    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return TextUtils.isEmpty(name) ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
