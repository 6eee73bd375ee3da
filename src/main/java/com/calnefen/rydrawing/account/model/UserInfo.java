/*
 * Holds one account's profile, credentials and storage figures as a mutable bean, filled either by
 * the fourteen-argument constructor or by setters. getProcessedNickname builds a masked display
 * name through processPhone and processEmail: from the phone number when one is set, otherwise
 * from the email. equals and hashCode both use only userId, nickname, sex, phone and email, so
 * objects that differ only in token, password, portraits or storage are equal. toString hides
 * token and password behind ***.
 */
package com.calnefen.rydrawing.account.model;

public class UserInfo {

    private Long userId;

    private String nickname;

    private String sex;

    /**
     * user phone number
     */
    private String phone;

    private String email;

    /**
     * portrait
     */
    private String portraitMin;

    private String portraitMax;

    /**
     * The full constructor does not take this, so it stays null until setPassword is called.
     */
    private String password;

    private String token;

    private String fullMobilePhone;

    private String headUrl;

    private String username;

    private String activated;

    /**
     * Primitive, so a bean built with the no-argument constructor reports 0 used and 0 total
     * rather than null.
     */
    private long usedStorage;

    private long totalStorage;

    public UserInfo() {
    }

    /**
     * Sets every field except password. The argument order differs from the field order (phone is
     * third, nickname ninth), so callers must match it by position.
     */
    public UserInfo(Long userId, String username, String phone, String sex, String portraitMin,
            String portraitMax, String token, String email, String nickname,
            String fullMobilePhone, String headUrl, String activated, long usedStorage,
            long totalStorage) {

        this.userId = userId;
        this.username = username;
        this.phone = phone;
        this.sex = sex;
        this.portraitMin = portraitMin;
        this.portraitMax = portraitMax;
        this.token = token;
        this.email = email;
        this.nickname = nickname;
        this.fullMobilePhone = fullMobilePhone;
        this.headUrl = headUrl;
        this.activated = activated;
        this.usedStorage = usedStorage;
        this.totalStorage = totalStorage;
    }

    public String getActivated() {
        return activated;
    }

    public void setActivated(final String activated) {
        this.activated = activated;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getFullMobilePhone() {
        return fullMobilePhone;
    }

    public void setFullMobilePhone(final String fullMobilePhone) {
        this.fullMobilePhone = fullMobilePhone;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setHeadUrl(final String headUrl) {
        this.headUrl = headUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(final String nickName) {
        this.nickname = nickName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public String getPortraitMax() {
        return portraitMax;
    }

    public void setPortraitMax(final String portraitMax) {
        this.portraitMax = portraitMax;
    }

    public String getPortraitMin() {
        return portraitMin;
    }

    public void setPortraitMin(final String portraitMin) {
        this.portraitMin = portraitMin;
    }

    /**
     * Never reads nickname itself. With phone set it returns the masked phone, otherwise the email
     * prefix. When email is also null, processEmail returns an empty string.
     */
    public String getProcessedNickname() {
        if (phone != null) {
            return processPhone(phone);
        } else {
            return processEmail(email);
        }
    }

    public String getSex() {
        return sex;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public long getTotalStorage() {
        return totalStorage;
    }

    public void setTotalStorage(final long totalStorage) {
        this.totalStorage = totalStorage;
    }

    public long getUsedStorage() {
        return usedStorage;
    }

    public void setUsedStorage(final long usedStorage) {
        this.usedStorage = usedStorage;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        // Lists only the identity and portrait fields; username, headUrl, activated and the
        // storage figures are left out. Token and password print as '***' when set and null
        // otherwise, so their values never reach logs through this method.
        return "UserInfo{"
                + "userId=" + userId
                + ", nickName='" + nickname + '\''
                + ", sex='" + sex + '\''
                + ", mobilePhone='" + phone + '\''
                + ", email='" + email + '\''
                + ", portraitPhotoMin='" + portraitMin + '\''
                + ", portraitPhotoMax='" + portraitMax + '\''
                + ", token=" + (token != null ? "'***'" : "null")
                + ", password=" + (password != null ? "'***'" : "null")
                + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UserInfo userInfo = (UserInfo) o;

        // userId may be null here; two null ids compare equal.
        if (userId != null ? !userId.equals(userInfo.userId) : userInfo.userId != null) {
            return false;
        }
        if (nickname != null ? !nickname.equals(userInfo.nickname) : userInfo.nickname != null) {
            return false;
        }
        if (sex != null ? !sex.equals(userInfo.sex) : userInfo.sex != null) {
            return false;
        }
        if (phone != null ? !phone.equals(userInfo.phone) : userInfo.phone != null) {
            return false;
        }
        // Any field compared here must also feed hashCode, and any field left out here must stay
        // out of it, or equal objects could hash differently.
        return email != null ? email.equals(userInfo.email) : userInfo.email == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0. Otherwise it folds the 64-bit id into 32 bits by
        // XOR of the high and low halves, the same way Long.hashCode does.
        int result = userId != null ? (int) (userId ^ (userId >>> Integer.SIZE)) : 0;
        result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
        result = 31 * result + (sex != null ? sex.hashCode() : 0);
        result = 31 * result + (phone != null ? phone.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        return result;
    }

    /**
     * Keeps the first three characters and those at indexes 7 to 10, and masks the rest:
     * 12345678901 gives 123****8901. The argument needs at least 11 characters or substring throws
     * StringIndexOutOfBoundsException, and anything past index 10 is dropped. Whether the empty
     * result is returned depends on the field, not the argument.
     */
    public String processPhone(final String phone) {
        if (this.phone == null) {
            return "";
        }
        return phone.substring(0, 3) + "****" + phone.substring(7, 11);
    }

    /**
     * Returns the text before the first @. The argument must contain one: otherwise indexOf gives
     * -1 and substring throws StringIndexOutOfBoundsException. As in processPhone, the empty
     * result depends on the field being null.
     */
    public String processEmail(final String email) {
        if (this.email == null) {
            return "";
        }
        return email.substring(0, email.indexOf("@"));
    }
}
