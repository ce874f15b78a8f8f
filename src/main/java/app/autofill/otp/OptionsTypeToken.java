package app.autofill.otp;

import java.util.HashMap;

/**
 * Type token for a String-to-String HashMap.
 */
public class OptionsTypeToken extends d.b.c.b.a_2<HashMap<String, String>>
{
    public final NetBankingHelper owner;

    public OptionsTypeToken(NetBankingHelper helper)
    {
        this.owner = helper;
    }
}
