/*
 * Single-method callback signalling, with no arguments, that list data has changed.
 */
package com.calvoro.driver.iambob.others;

public interface ListDataChaged {

	public void myListDataChanged();
}
