/*
 * Mutable holder for auxiliary rate-card values: an id, booking charge, service tax, surcharge and
 * tip as floats, and waiting charge and isPriceOrTime as ints. Each value has a plain getter and
 * setter with no checks.
 */
package com.calvoro.driver.iambob.bean;

public class RateCardAuxBean {

    /**
     * Fields are package-private, so classes in the bean package can read and write them without
     * the accessors. Each starts at zero.
     */
    int rateCardAuxId;
    float bookingCharge;
    float serviceTax;
    float surCharge;
    float tip;
    int waitingCharge;
    /**
     * Stored as a plain int; the setter accepts any value, and nothing here limits the range.
     */
    int isPriceOrTime;

    public int getRateCardAuxId() {
        return rateCardAuxId;
    }

    public void setRateCardAuxId(int rateCardAuxId) {
        this.rateCardAuxId = rateCardAuxId;
    }

    public float getBookingCharge() {
        return bookingCharge;
    }

    public void setBookingCharge(float bookingCharge) {
        this.bookingCharge = bookingCharge;
    }

    public float getServiceTax() {
        return serviceTax;
    }

    public void setServiceTax(float serviceTax) {
        this.serviceTax = serviceTax;
    }

    public float getSurCharge() {
        return surCharge;
    }

    public void setSurCharge(float surCharge) {
        this.surCharge = surCharge;
    }

    public float getTip() {
        return tip;
    }

    public void setTip(float tip) {
        this.tip = tip;
    }

    public int getWaitingCharge() {
        return waitingCharge;
    }

    public void setWaitingCharge(int waitingCharge) {
        this.waitingCharge = waitingCharge;
    }

    public int getIsPriceOrTime() {
        return isPriceOrTime;
    }

    public void setIsPriceOrTime(int isPriceOrTime) {
        this.isPriceOrTime = isPriceOrTime;
    }
}
