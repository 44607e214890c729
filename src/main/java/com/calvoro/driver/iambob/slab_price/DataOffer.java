/*
 * Stores offers as parallel vectors in one lazily created shared instance, where index i in every
 * vector is the same offer. All eight vectors must be filled together and emptied together through
 * clearData. DistanceCalculationSlab loops over the size of id and reads attribute and
 * percentageOff at each index.
 */
package com.calvoro.driver.iambob.slab_price;

import java.util.Vector;

public class DataOffer {

	public static DataOffer dataOffer = null;

	public Vector<Integer> id = new Vector<Integer>();
	public Vector<Float> percentageOff = new Vector<Float>();
	public Vector<Float> cashback = new Vector<Float>();
	public Vector<Float> min_km = new Vector<Float>();
	public Vector<Float> max_km = new Vector<Float>();
	public Vector<Float> min_time = new Vector<Float>();
	public Vector<Float> max_time = new Vector<Float>();
	public Vector<Integer> attribute = new Vector<Integer>();

	
	public static DataOffer getInstance() {
		if (dataOffer == null) {
			dataOffer = new DataOffer();
		}
		return dataOffer;
	}
	
	public void clearData() {
		id.clear();
		percentageOff.clear();
		cashback.clear();
		min_km.clear();
		max_km.clear();
		min_time.clear();
		max_time.clear();
		attribute.clear();
	}
	
}
