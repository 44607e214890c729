/*
 * Holds one record of driver figures as strings: hours, rides, distance, total amount, coin,
 * incentive, a unique id, a date and a rating. The full constructor stores most of these but takes
 * no rating. The empty constructor leaves every field null so that setters can fill them.
 */
package com.calvoro.driver.iambob.others;

public class DataSetClass {
    /**
     * Not a constructor parameter, so it stays null until setRating is called.
     */
    private String rating;
    
    
	private String hours;
	private String	rides;
	private	String	distance;
	private	String	total_amount;
	private	String	bobCoin;
	private	String	incentive;
	
	private	String	uniqID;
	private	String	date;
	
	
	
	
	
	/**
	 * Every parameter is a String, so callers must keep this exact order, because swapped
	 * arguments still compile. max_ride, expected_amount and salaryDue are accepted but not
	 * stored.
	 */
	public DataSetClass(String hours,String rides,String max_ride,String distance,String total_amount,
			String bobCoin,String incentive,String expected_amount,String	uniq,String date,String salaryDue) {
		super();
		
		this.hours = hours;
		this.rides = rides;
		
		this.distance = distance;
	
		this.total_amount = total_amount;
		this.bobCoin = bobCoin;
		this.incentive = incentive;
		
		// The id comes from the parameter named uniq.
		this.uniqID = uniq;
		this.date	=	date;
		
		
	}



	public DataSetClass(){
		
	}
	public String	getDate() {
		return date;
	}




	public void	setDate(String date) {
		this.date = date;
	}




	public String	getHours() {
		return hours;
	}



	public void	setHours(String hours) {
		this.hours = hours;
	}



	public String	getRides() {
		return rides;
	}



	public void	setRides(String rides) {
		this.rides = rides;
	}



	public String	getDistance() {
		return distance;
	}



	public void	setDistance(String distance) {
		this.distance = distance;
	}



	public String	getTotal_amount() {
		return total_amount;
	}



	public void	setTotal_amount(String total_amount) {
		this.total_amount = total_amount;
	}



	public String	getBobCoin() {
		return bobCoin;
	}



	public void	setBobCoin(String bobCoin) {
		this.bobCoin = bobCoin;
	}



	public String	getIncentive() {
		return incentive;
	}



	public void	setIncentive(String incentive) {
		this.incentive = incentive;
	}



	public String	getUniqID() {
		return uniqID;
	}



	public void	setUniqID(String uniqID) {
		this.uniqID = uniqID;
	}


	public String	getRating() {
		return rating;
	}



	public void	setRating(String rating) {
		this.rating = rating;
	}
	
}
