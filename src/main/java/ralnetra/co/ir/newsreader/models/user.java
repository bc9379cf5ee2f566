/*
 * Gson model of a login response: error code, credentials, numeric rule, and the group ids the
 * user may insert into or confirm.
 */
package ralnetra.co.ir.newsreader.models;

import com.google.gson.annotations.SerializedName;

public class user
{
    @SerializedName("error")
    public int error;
    @SerializedName("username")
    public String username;
    @SerializedName("password")
    public String password;
    @SerializedName("rule")
    public int rule;
    /**
     * Integer rather than int, so it stays null when the JSON has no userid.
     */
    @SerializedName("userid")
    public Integer userid;
    @SerializedName("newsgroupAvailableForInsert")
    public int[] newsgroupAvailableForInsert;
    @SerializedName("newsgroupAvailableForConfirm")
    public int[] newsgroupAvailableForConfirm;
}
