/*
 * Carries the reply to login and to attendee verification: the attendee's identity fields, a
 * SignHash, a picture URL and the MSG and ERRORMSG texts, each read by Gson from its capitalized
 * JSON key. Gson creates the object through the no-argument constructor, so every field starts
 * null and only keys present in the reply are filled. equals, hashCode and toString cover all nine
 * fields.
 */
package com.drareren.startechup.jfe2021.api.response;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LoginResponse {
    /**
     * Boxed, so a missing or null Number stays null rather than becoming 0.
     */
    @Nullable
    @SerializedName("Number")
    private Integer number;
    @Nullable
    @SerializedName("Firstname")
    private String firstName;
    @Nullable
    @SerializedName("Lastname")
    private String lastName;
    @Nullable
    @SerializedName("Email")
    private String email;
    @Nullable
    @SerializedName("Culture")
    private String culture;
    @Nullable
    @SerializedName("SignHash")
    private String signHash;
    @Nullable
    @SerializedName("PictureUrl")
    private String pictureUrl;
    @Nullable
    @SerializedName("MSG")
    private String msg;
    @Nullable
    @SerializedName("ERRORMSG")
    private String errorMsg;

    @Nullable
    public final Integer getNumber() {
        return this.number;
    }

    @Nullable
    public final String getFirstName() {
        return this.firstName;
    }

    @Nullable
    public final String getLastName() {
        return this.lastName;
    }

    @Nullable
    public final String getEmail() {
        return this.email;
    }

    @Nullable
    public final String getCulture() {
        return this.culture;
    }

    @Nullable
    public final String getSignHash() {
        return this.signHash;
    }

    @Nullable
    public final String getPictureUrl() {
        return this.pictureUrl;
    }

    @Nullable
    public final String getErrorMsg() {
        return this.errorMsg;
    }

    public LoginResponse(@Nullable Integer number, @Nullable String firstName, @Nullable String lastName, @Nullable String email, @Nullable String culture, @Nullable String signHash, @Nullable String pictureUrl, @Nullable String msg, @Nullable String errorMsg) {
        this.number = number;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.culture = culture;
        this.signHash = signHash;
        this.pictureUrl = pictureUrl;
        this.msg = msg;
        this.errorMsg = errorMsg;
    }

    // Kotlin default-arguments constructor: each set mask bit leaves that value null
    public LoginResponse(Integer number, String firstName, String lastName, String email, String culture, String signHash, String pictureUrl, String msg, String errorMsg, int mask, DefaultConstructorMarker marker) {
        // Bits run from 1 for number to 256 for errorMsg, doubling at each field; mask 3, for
        // instance, nulls number and firstName.
        this((mask & 1) != 0 ? null : number, (mask & 2) != 0 ? null : firstName, (mask & 4) != 0 ? null : lastName,
                (mask & 8) != 0 ? null : email, (mask & 16) != 0 ? null : culture, (mask & 32) != 0 ? null : signHash,
                (mask & 64) != 0 ? null : pictureUrl, (mask & 128) != 0 ? null : msg, (mask & 256) != 0 ? null : errorMsg);
    }
    public LoginResponse() {
        // 511 is all nine bits, 1 through 256, so every field starts null.
        this((Integer)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, (String)null, 511, (DefaultConstructorMarker)null);
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof LoginResponse) {
                LoginResponse that = (LoginResponse)other;
                // Compares every field null-safely, so two replies with the same values, and nulls
                // in the same places, are equal.
                if (Intrinsics.areEqual(this.number, that.number) && Intrinsics.areEqual(this.firstName, that.firstName) && Intrinsics.areEqual(this.lastName, that.lastName) && Intrinsics.areEqual(this.email, that.email) && Intrinsics.areEqual(this.culture, that.culture) && Intrinsics.areEqual(this.signHash, that.signHash) && Intrinsics.areEqual(this.pictureUrl, that.pictureUrl) && Intrinsics.areEqual(this.msg, that.msg) && Intrinsics.areEqual(this.errorMsg, that.errorMsg))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        Integer number = this.number;
        // Each null field adds 0 before the multiplication by 31. Adding msg without multiplying,
        // then multiplying once before errorMsg, gives the same total as the other steps. With
        // only number set to 1, the value is 31 to the eighth power, which overflows int and wraps
        // around.
        int result = (number != null ? number.hashCode() : 0) * 31;
        String firstName = this.firstName;
        result = (result + (firstName != null ? firstName.hashCode() : 0)) * 31;
        String lastName = this.lastName;
        result = (result + (lastName != null ? lastName.hashCode() : 0)) * 31;
        String email = this.email;
        result = (result + (email != null ? email.hashCode() : 0)) * 31;
        String culture = this.culture;
        result = (result + (culture != null ? culture.hashCode() : 0)) * 31;
        String signHash = this.signHash;
        result = (result + (signHash != null ? signHash.hashCode() : 0)) * 31;
        String pictureUrl = this.pictureUrl;
        result = (result + (pictureUrl != null ? pictureUrl.hashCode() : 0)) * 31;
        String msg = this.msg;
        result = result + (msg != null ? msg.hashCode() : 0);
        String errorMsg = this.errorMsg;
        return result * 31 + (errorMsg != null ? errorMsg.hashCode() : 0);
    }

    @NotNull
    @Override
    public String toString() {
        // Prints all nine fields in declaration order, with null ones shown as the word null.
        StringBuilder builder = new StringBuilder().append("LoginResponse(number=").append(this.number).append(", firstName=").append(this.firstName).append(", lastName=").append(this.lastName).append(", email=").append(this.email).append(", culture=").append(this.culture).append(", signHash=").append(this.signHash).append(", pictureUrl=").append(this.pictureUrl).append(", msg=").append(this.msg).append(", errorMsg=").append(this.errorMsg).append(")");
        return builder.toString();
    }
}
