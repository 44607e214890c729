/*
 * Plain holder of four text fields with a getter and setter each; nothing is parsed or checked,
 * and a field never set reads as null.
 */
package com.calvoro.driver.iambob.bean;

/**
 * One ride of a day, as the backend's "myrides" entries give it.
 */
public class MyRidesBean {

    private String date;
    /**
     * Kept as text, so a caller that sums or compares distances or amounts has to parse them
     * first.
     */
    private String distance;
    private String amount;
    private String bobcoins;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBobcoins() {
        return bobcoins;
    }

    public void setBobcoins(String bobcoins) {
        this.bobcoins = bobcoins;
    }
}
