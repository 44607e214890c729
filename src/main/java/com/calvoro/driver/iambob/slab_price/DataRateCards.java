/*
 * Holds one rate card's charges in a lazily created shared instance with plain accessors.
 * DistanceCalculationSlab.calculateAuxPrice reads the fields directly: surcharge multiplies the
 * price, while servicetax, tip and waitingCharge are each added as a flat amount.
 */
package com.calvoro.driver.iambob.slab_price;

public class DataRateCards {

	public static DataRateCards dataRateCards = null;
	
	float bookingCharge;
	float servicetax;
	/**
	 * Defaults to 1, so a price multiplied by it stays unchanged until a value is set; a default
	 * of 0 would make every fare zero before the flat charges.
	 */
	float surcharge = 1;
	float tip;
	float waitingCharge;
	int id;
	
	public static DataRateCards getInstance() {
		if (dataRateCards == null) {
			dataRateCards = new DataRateCards();
		}
		return dataRateCards;
	}

	public float getBookingCharge() {
		return bookingCharge;
	}

	public void setBookingCharge(float bookingCharge) {
		this.bookingCharge = bookingCharge;
	}

	public float getServicetax() {
		return servicetax;
	}

	public void setServicetax(float servicetax) {
		this.servicetax = servicetax;
	}

	public float getSurcharge() {
		return surcharge;
	}

	public void setSurcharge(float surcharge) {
		this.surcharge = surcharge;
	}

	public float getTip() {
		return tip;
	}

	public void setTip(float tip) {
		this.tip = tip;
	}

	public float getWaitingCharge() {
		return waitingCharge;
	}

	public void setWaitingCharge(float waitingCharge) {
		this.waitingCharge = waitingCharge;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	
}
