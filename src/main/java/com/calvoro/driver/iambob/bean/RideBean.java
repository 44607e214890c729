/*
 * Mutable holder for one ride's values: ids, price, bobcoins, distance, path string, total price
 * and remaining bobcoins. Each value is exposed through a getter and setter without validation.
 */
package com.calvoro.driver.iambob.bean;

public class RideBean {

    /**
     * Package-private fields default to 0, or null for riedePath, until a setter runs.
     */
    long id;
    long requestId;
    float price;
    float bobcoins;
    double distance;
    String riedePath;
    float totalPrice;

    public float getBobcoins() {
        return bobcoins;
    }

    public void setBobcoins(float bobcoins) {
        this.bobcoins = bobcoins;
    }

    /**
     * Declared between the accessors, but it is an ordinary package-private instance field like
     * the others and defaults to 0.
     */
    float remBobCoins;

    public float getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(float totalPrice) {
        this.totalPrice = totalPrice;
    }

    public float getRemBobCoins() {
        return remBobCoins;
    }

    public void setRemBobCoins(float remBobCoins) {
        this.remBobCoins = remBobCoins;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * Returns null if setRiedePath has never been called.
     */
    public String getRiedePath() {
        return riedePath;
    }

    public void setRiedePath(String riedePath) {
        this.riedePath = riedePath;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
