/*
 * Copies the address lines, coordinates and locality of a geocoder Address into a new one. Its
 * toString gives the first address line, with a comma and the locality when a locality is set, and
 * the suggestion list shows that text.
 */
package com.obbemex.tasksntodos.Map;

import android.location.Address;

import java.util.Locale;

public class CAddress extends Address {

	public CAddress(Locale locale, Address otherAddress) {
		super(locale);

		int index = otherAddress.getMaxAddressLineIndex();
		// getMaxAddressLineIndex is the last index, not a count, hence the <=; it is -1 when there
		// are no lines, so nothing is copied.
		for (int i = 0; i <= index; i++) {
			this.setAddressLine(i, otherAddress.getAddressLine(i));
		}
		this.setLatitude(otherAddress.getLatitude());
		this.setLongitude(otherAddress.getLongitude());
		this.setLocality(otherAddress.getLocality());
	}

	public CAddress(Locale locale) {
		super(locale);
	}

	@Override
	public String toString(){
		String address = null;
		
		String city = this.getLocality();
		if(city == null)
			address = this.getAddressLine(0) + "";
		else{
			address = this.getAddressLine(0) + "," + city;
		}
		return address;
	}
}
