/*
 * Keeps both values in static fields, so one setting is shared by every caller in the process
 * until it is set again; passing null clears a value.
 */
package com.belbelix.es.androidsdk;

/**
 * What the app knows of its user, sent as the ad request's user "yob" and "gender". Unset values
 * stay null and are left out of the request.
 */
public class BelbelixUser {

    private static Integer yearOfBirth = null;
    private static String gender = null;

    public static Integer getYearOfBirth() {
        return yearOfBirth;
    }

    public static void setYearOfBirth(Integer yearOfBirth) {
        BelbelixUser.yearOfBirth = yearOfBirth;
    }

    public static String getGender() {
        return gender;
    }

    public static void setGender(String gender) {
        BelbelixUser.gender = gender;
    }
}
