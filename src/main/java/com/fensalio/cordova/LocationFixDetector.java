/*
 * Tracks the latest fix per location provider and picks one to report. getBestLocation first polls
 * every provider's last known location through updateProviders, then weighs the provider whose fix
 * changed most recently against the one with the smallest accuracy radius. mFixes and mChanges are
 * keyed by provider and always written together. A change time stays 0 until a provider delivers a
 * fix with a new timestamp.
 */
package com.fensalio.cordova;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LocationFixDetector {

	
	HashMap<String, Location> mFixes = new HashMap<String, Location>();
	/**
	 * Wall-clock ms when a provider's fix last changed; a provider seen only once keeps 0.
	 */
	HashMap<String, Long> mChanges = new HashMap<String, Long>();
			
	public void addLocation(Location fix) {	
		String provider = fix.getProvider();
		if(mFixes.containsKey(provider)) {
			Location existing = mFixes.get(provider);
			if(existing.getTime() != fix.getTime()) {// This is a new value
				mFixes.put(provider, fix);
				mChanges.put(provider, System.currentTimeMillis());
			}
		}
		else {
			mFixes.put(provider, fix);
			mChanges.put(provider, 0L);
		}	
	}
	
	public Location getBestLocation (Context c) {
		updateProviders(c);
		String freshest = getFreshestProvider();
		String accurate = getAccurateProvider();
		if(freshest == null && accurate == null)
			return null;
		if(freshest == null)
			return mFixes.get(accurate);
		if(accurate == null)
			return mFixes.get(freshest);
		// An accurate provider that never changed has 0, so any freshest provider that has changed
		// wins the test below.
		long freshestChange = mChanges.get(freshest);
		long accurateChange = mChanges.get(accurate);
		
		// The accurate fix is kept unless it is more than 3 minutes older than the freshest.
		if(freshestChange-accurateChange>180000)
			return mFixes.get(freshest);
		else
			return mFixes.get(accurate);
		
	}
	
	
	/**
	 * Feeds each provider's last known location, when there is one, into addLocation.
	 */
	public void updateProviders(Context c) {
		LocationManager lm  = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
		
		List<String> providers = lm.getAllProviders();
		
		Iterator<String> it = providers.iterator();
		while (it.hasNext()) {
			String provider = it.next();
			Location loc = lm.getLastKnownLocation(provider);
			lm.requestSingleUpdate(provider, new LocationListener() {
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					
					
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					
					
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					
					
				}
				
				@Override
				public void onLocationChanged(Location location) {
					
					
				}
			}, null);
			
			if(loc != null)
				addLocation(loc);
		}
	}
	
	String getFreshestProvider() {
		// Starts at 0 with a strict comparison, so only a provider whose fix has changed at least
		// once can be returned; otherwise the result is null.
		Long max = 0L;
		String ret = null;
		Iterator<String> it = mChanges.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Long val = mChanges.get(key);
			if(max < val) {
				max = val;
				ret = key;
			}
			
		}
		return ret;
	}
	
	/**
	 * Picks the provider whose fix reports the smallest getAccuracy(), the narrowest error
	 * radius. Fixes without an accuracy are left out; returns null when none has one.
	 */
	String getAccurateProvider() {
		Float min = null;
		String ret = null;
		// mChanges and mFixes share keys, so every fix lookup here finds an entry.
		Iterator<String> it = mChanges.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Location fix = mFixes.get(key);
			if(!fix.hasAccuracy())
				continue;
			Float val = fix.getAccuracy();
			if(min == null || val < min) {
				min = val;
				ret = key;
			}
		}
		return ret;
	}
}
