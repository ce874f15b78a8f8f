/*
 * Serializable holder for a credit amount given as value, denomination and currency, all set in
 * the constructor and changeable through setters. Amounts are doubles, so decimal values may not
 * be exact.
 */
package com.pridatec.android.sdk.models;

import java.io.Serializable;

public class Credits implements Serializable {

    public double value, denomination;
    public String currency;

    public Credits(double value, double denomination, String currency) {
        this.value = value;
        this.denomination = denomination;
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public double getDenomination() {
        return denomination;
    }

    public double getValue() {
        return value;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDenomination(double denomination) {
        this.denomination = denomination;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
