package com.calnefen.rydrawing.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlUtils {

    private UrlUtils () {
    }

    /**
     * 所有URL必须添加region、language参数
     *
     * @return the string
     */
    public static String appendRegionLanguage(String url) {
        String regionLanguage = "&region=" + RegionUtils.getCountry()
                + "&language=" + RegionUtils.getLanguage();

        return url + regionLanguage;
    }

    /**
     * 获取URL域名部分
     *
     * @param url the url
     * @return the string
     */
    public static String extractDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Pattern pattern = Pattern.compile("(?<=//|)((\\w)+\\.)+\\w+");
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * 去掉冗余的url
     * <p>
     * Process a URL edge case whereby a URL such as
     * {@code "http://example.com//xyz/abc.html"} results in the
     * {@code "//xyz/abc.html"} being interpreted as a hostname. This method
     * trims to and thus preserve only the root portion (e.g.
     * {@code "http://example.com/"}) of the given URL.
     *
     */
    public static String trimToHostRoot(String url) {

        String prefix = "";

        int protocolEnd = url.indexOf("://");

        if (protocolEnd != -1) {

            protocolEnd += "://".length();

            prefix = url.substring(0, protocolEnd);

            url = url.substring(protocolEnd);
        }

        int nextSlash = url.indexOf('/');

        if (nextSlash != -1) {

            url = url.substring(0, nextSlash + 1);
        }

        return prefix + url;
    }

    /**
     * 产品落地页URL
     *
     * @param isPreRelease the bool
     * @return the string
     */
    public static String getProductUrl(boolean isPreRelease) {
        String baseUrl = isPreRelease ? "https://staging.vendor.example/" : "https://app.vendor.example/";
        String lang = RegionUtils.getLanguage();
        String country = RegionUtils.getCountry();

        return new StringBuilder(300).append(baseUrl)
                .append("market/products/rowrite")
                .append("?source=0")
                .append("&language=").append(lang)
                .append("&region=").append(country)
                .toString();
    }

    /**
     * 根据图片后缀获得 base64 data 前缀
     *
     * @param urlString the string
     * @return the string
     */
    public static String getImageDataPrefix(String urlString) {
        String imagePrefix = "";
        if (urlString.endsWith(".png") || urlString.endsWith(".PNG")) {
            imagePrefix = "data:image/png;base64,";

        } else if (urlString.endsWith(".jpg")
                || urlString.endsWith(".jpeg")
                || urlString.endsWith(".JPG")
                || urlString.endsWith(".JPEG")) {

            imagePrefix = "data:image/jpg;base64,";
        } else if (urlString.endsWith(".gif") || urlString.endsWith(".GIF")) {
            imagePrefix = "data:image/gif;base64,";
        }
        return imagePrefix;
    }

    /**
     * 网站根目录
     *
     * @param isPreRelease the bool
     * @return the string
     */
    public static String getWebsiteBaseUrl(boolean isPreRelease) {
        return isPreRelease ? AppConfig.getServerUrl() : "https://www.vendor.example/";
    }

    /**
     * 隐私政策的URL
     *
     * @param isPreRelease the bool
     * @return the string
     */
    public static String getPrivacyUrl(boolean isPreRelease) {
        String baseUrl = isPreRelease ? "https://staging.vendor.example/" : "https://download.vendor.example/";
        return new StringBuilder(100).append(baseUrl + "user/privacy")
                .append("?region=").append(RegionUtils.getCountry())
                .append("&language=").append(RegionUtils.getLanguage())
                .toString();
    }

    /**
     * Gets last segment after dot.
     *
     * @param fullName the full name
     * @return the last segment after dot
     */
    public static String getLastSegmentAfterDot(String fullName) {
        if (fullName != null && fullName.length() > 0) {
            int dot = fullName.lastIndexOf('.');
            if ((dot > -1) && (dot < (fullName.length() - 1))) {
                return fullName.substring(dot + 1);
            }
        }
        return fullName;
    }

    /**
     * 新闻列表页的 URL
     */
    public static String getNewsListUrl(boolean isPreRelease) {
        final String path = "information-newslist-rowrite";
        // The base URL must end with '/', because the path is appended directly.
        return new StringBuilder(100).append(getWebsiteBaseUrl(isPreRelease) + path)
                .append("?region=").append(RegionUtils.getCountry())
                .append("&language=").append(RegionUtils.getLanguage())
                .toString();
    }

    /**
     * 用户协议链接
     */
    public static String getUserAgreementUrl(boolean isPreRelease) {
        final String path = "Vendor-User-Agreement";
        return new StringBuilder(100).append(getWebsiteBaseUrl(isPreRelease) + path)
                .append("?region=").append(RegionUtils.getCountry())
                .append("&language=").append(RegionUtils.getLanguage())
                .toString();
    }

    /**
     * Is gif path boolean.
     *
     * @param path the path
     * @return the boolean
     */
    public static boolean isGifPath(String path) {
        return path.endsWith(".gif") || path.endsWith(".GIF");
    }

    /**
     * Is png path boolean.
     *
     * @param path the path
     * @return the boolean
     */
    public static boolean isImagePath(String path) {
        return path.endsWith(".png") || path.endsWith(".PNG") ||
                path.endsWith(".jpg") || path.endsWith(".JPG") ||
                path.endsWith(".jpeg") || path.endsWith(".JPEG");
    }

    /**
     * Is http url boolean.
     *
     * @param url the path
     * @return the boolean
     */
    public static boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
