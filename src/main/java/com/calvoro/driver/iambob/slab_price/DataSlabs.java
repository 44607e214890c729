/*
 * Stores pricing slabs as parallel vectors in one lazily created shared instance, where index i in
 * every vector is the same slab. DistanceCalculationSlab walks the slabs in vector order and uses
 * isSlab to choose tiered range pricing or flat rates. clearData empties all ten vectors so that
 * their lengths stay equal.
 */
package com.calvoro.driver.iambob.slab_price;

import java.util.Vector;

public class DataSlabs {

	public static DataSlabs dataSlabs = null;
	
	public Vector<Integer> id = new Vector<Integer>();
	/**
	 * 1 marks a tiered slab priced over its min..max ranges; any other value takes the flat-rate
	 * branch.
	 */
	public Vector<Integer> isSlab = new Vector<Integer>();
	public Vector<Float> minDistance = new Vector<Float>();
	public Vector<Float> maxDisance = new Vector<Float>();
	public Vector<Integer> minTime = new Vector<Integer>();
	public Vector<Integer> maxTime = new Vector<Integer>();
	public Vector<Float> priceKM = new Vector<Float>();
	public Vector<Float> priceMinut = new Vector<Float>();
	/**
	 * Added to the total for every slab, whichever branch prices it.
	 */
	public Vector<Integer> baseApply = new Vector<Integer>();
	public Vector<Integer> freeApply = new Vector<Integer>();
	
	
	public static DataSlabs getInstance() {
		if (dataSlabs == null) {
			dataSlabs = new DataSlabs();
		}
		return dataSlabs;
	}
	
	public void clearData() {
		id.clear();
		isSlab.clear();
		minDistance.clear();
		maxDisance.clear();
		minTime.clear();
		maxTime.clear();
		priceKM.clear();
		priceMinut.clear();
		baseApply.clear();
		freeApply.clear();
	}
}
