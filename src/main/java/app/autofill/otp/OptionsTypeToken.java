/*
 * Gson type token for a HashMap from String to String; the owner field is stored but not read
 * here.
 */
package app.autofill.otp;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public class OptionsTypeToken extends TypeToken<HashMap<String, String>>
{
    public final NetBankingHelper owner;

    public OptionsTypeToken(NetBankingHelper helper)
    {
        this.owner = helper;
    }
}
