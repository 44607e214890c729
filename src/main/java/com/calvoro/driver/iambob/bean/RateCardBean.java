package com.calvoro.driver.iambob.bean;

/**
 * One rate-card slab as the backend sends it: a distance band and its price.
 */
public class RateCardBean {

    private long slabId;
    private int minDistance;
    private int maxDistance;
    private float price;
    private int isSlab;

    public void setSlabId(long slabId) {
        this.slabId = slabId;
    }

    public void setMinDistance(int minDistance) {
        this.minDistance = minDistance;
    }

    public void setMaxDistance(int maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setIsSlab(int isSlab) {
        this.isSlab = isSlab;
    }
}
