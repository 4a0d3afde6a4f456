/*
 * Holds the 36-class profile, per class the frequency of its strongest bin, and a level in
 * decibels for one analysed buffer. The constructor loads the profile and derives ratios between
 * its three largest values. getPitch and getStringStrengths then map strong classes back to
 * frequencies through getCorrectedValue. Every class index runs from 0 to 35.
 */
package com.quavefen.tunerlib.pitch;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PitchProfile
{	
	/**
	 * Its length, 36, sets the size of pcp; only the first 12 slots carry names.
	 */
	private static String NOTE_NAMES[] = new String[36];
	
	static
	{
    	NOTE_NAMES[0]	= "C";
    	NOTE_NAMES[1]	= "C#";
    	NOTE_NAMES[2]	= "D";
    	NOTE_NAMES[3]	= "Eb";
    	NOTE_NAMES[4]	= "E";
    	NOTE_NAMES[5]	= "F";
    	NOTE_NAMES[6]	= "F#";
    	NOTE_NAMES[7]	= "G";
    	NOTE_NAMES[8]	= "G#";
    	NOTE_NAMES[9]	= "A";
    	NOTE_NAMES[10]	= "Bb";
    	NOTE_NAMES[11]	= "B";
	}
	
    public static final double stringFrequencies[] =  						// standard tuning
    {
      82.41, 110, 146.83, 196, 246.94, 329.63 	// E A D G B E
    };  
	
    public boolean ready;
    protected double pcp[];
    /**
     * Frequency of the strongest bin in each class, indexed like pcp.
     */
    protected double spectrum[];
    private double secondRatio;
    private double maxMagnitude;
    private double decibels;
    private double overridePitch;
    private double firstRatio;
    private DecimalFormat formatter;
    
    public PitchProfile(double[] pcp, double[] spectrum, double ratio)
    {
      maxMagnitude = 0.0;
      decibels = -1D;
      ready = false;
      overridePitch = -1D;
      firstRatio = -1D;
      formatter = new DecimalFormat("0.00");
        
      loadSpectrum(pcp);
      
      this.spectrum = spectrum;
      // Natural log, so a ratio of 1 gives 0 and a ratio below 1 gives a negative value.
      this.decibels = 10.0 * Math.log(ratio);
    }
    
    private static Map sortByValueDesc(Map map)
    {
      // The entries are sorted in a list; the LinkedHashMap below keeps that descending order when
      // iterated.
      List list = new LinkedList(map.entrySet());
      Collections.sort(list, new DescendingValueComparator());
      Map sorted = new LinkedHashMap();
      
      for (Iterator iterator = list.iterator(); iterator.hasNext();)
      {
        Map.Entry entry = (Map.Entry) iterator.next();
        sorted.put(entry.getKey(), entry.getValue());
      }

      return sorted;
    }
    
    private void loadSpectrum(double buffer[])
    {
      if (buffer.length != 36)
    	  throw new RuntimeException((new StringBuilder()).append("Error creating PCP, size ").append(buffer.length).toString());
        
      for (int i = 0; i < buffer.length; i++)
        setValue(i, buffer[i]);
    
      int topNotes[] = topIndices(3);
      double firstTopNote = pcp[topNotes[0]];
      double secondTopNote = pcp[topNotes[1]];
      double thridTopNote = pcp[topNotes[2]];
      
      // A zero runner-up marks both ratios -1; otherwise top values 10, 5 and 2 give firstRatio
      // 0.5 and secondRatio 0.4.
      if (secondTopNote == 0.0D)
      {
          firstRatio = -1D;
          secondRatio = -1D;
      } else
      {
          firstRatio = secondTopNote / firstTopNote;
          secondRatio = thridTopNote / secondTopNote;
      }
    }
    
    private int findPeakIndex()
    {
      double highest;
      int peakIndex;
      
      peakIndex = -1;
      // Double.MIN_VALUE is the smallest positive double, so an all-zero profile keeps index -1,
      // and getPitch then returns 0.
      highest = Double.MIN_VALUE;
      
      for (int i = 0; i < pcp.length; i++)
      {
        double mag = Math.abs(pcp[i]);
        if (mag > highest)
        {
          highest = mag;
          peakIndex = i;
        }
      }

      return peakIndex;
    }
    
    private double[] foldModulo(int x)
    {
        double ret[] = new double[x];
        
        // Adds classes i, i+x, i+2x and so on into slot i % x; with x = 12 each slot sums three of
        // the 36 classes. x must be positive.
        for (int i = 0; i < pcp.length; i++)
          ret[i % x] = ret[i % x] + pcp[i];

        return ret;
    }
    
    public double getPitch()
    {
      // -1 means no override is set.
      if (-1D != overridePitch)
        return overridePitch;
        
      int peakIndex = findPeakIndex();
      
      return peakIndex != -1 ? getCorrectedValue(peakIndex) : 0.0D;
    }
    
    protected Map toSortedMap(double[] array)
    {
      Map map = new TreeMap();
      
      for (int i = 0; i < array.length; i++)
        map.put(Integer.valueOf(i), Double.valueOf(array[i]));

      return sortByValueDesc(map);
    }
    
    public void setValue(int index, double value)
    {
      try
      {
        // pcp is created on first use; an index outside 0 to 35 is dropped by the catch below.
        if(null == pcp)
          pcp = new double[NOTE_NAMES.length];
        
        pcp[index] = value;
        // maxMagnitude starts at 0, so negative values never lower it.
        maxMagnitude = Math.max(value, maxMagnitude);
      } catch (ArrayIndexOutOfBoundsException e) { }
    }

    /**
     * Keys are values, so equal values keep only the last index. When there are fewer distinct
     * values than count, the remaining results are 0.
     */
    public int[] topIndices(int count)
    {
      HashMap indexByValue = new HashMap();
    
      for(int j = 0; j < pcp.length; j++)
        indexByValue.put(Double.valueOf(pcp[j]), Integer.valueOf(j));
    
      TreeMap sortedByValue = new TreeMap(indexByValue);
      int results[] = new int[count];
      
      for (int j = 0; j < count; j++)
      {
        int result = 0;
        
        try
        {
          // pollLastEntry removes the entry with the largest remaining value. Once the map is
          // empty it returns null, and the catch leaves the result at 0.
          result = ((Integer) sortedByValue.pollLastEntry().getValue()).intValue();
        } catch (Exception e) { }
        results[j] = result;
      }

      return results;
    }
    
    /**
     * Halves a class's frequency when it is above that class's threshold, so class 4 at 330 Hz
     * becomes 165 Hz; other classes pass through unchanged.
     */
    public double getCorrectedValue(int position)
    {
      double ret = spectrum[position];
      
      switch (position)
      {
        case 4:
          if (ret > 140)
            ret /= 2.0D;
          break;
        case 9:
          if (ret > 200)
            ret /= 2.0D;
          break;
        case 14:
          if (ret > 250)
            ret /= 2.0D;
          break;
       }

      return ret;
    }
    
    public double[] getStringStrengths()
    {
      // Sorted ascending, so folded[11]/folded[10] is the strongest folded class over the runner-up.
      double folded[] = foldModulo(12);
      Arrays.sort(folded);
      
      Map map = toSortedMap(pcp);
      
      double uniqueNotes[];
	  int notes[];
      int i = 0;
      
      uniqueNotes = new double[6];
      notes = new int[10];
      
      // A ratio above 20 stops the loop after the strongest class. Otherwise up to 10 classes are
      // taken in descending order, and unused slots stay 0.
      double diff = folded[11]/folded[10];
      Log.i("", "dif = " + diff);
      for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
      {
        int n = ((Integer) iterator.next()).intValue();
        notes[i++] = n;
	    
        if (i == notes.length || diff > 20) 
	    break;
      }
      
      for (i = 0; i < notes.length; i++)
      {
        // Classes 28, 33, 2, 7, 11 and 16 are what toPitchClass gives for the six entries of
        // stringFrequencies, in order. Classes 4 and 28 compete for slot 0, which takes the louder
        // of the two.
        switch(notes[i])
        {
	 	  case 4:
	        if(pcp[4] > pcp[28])
	          uniqueNotes[0] = getCorrectedValue(4);
	        break;
	      
	      case 28:
	        if(pcp[28] > pcp[4])
	          uniqueNotes[0] = getCorrectedValue(28);
	        break;
	      case 33:
	        uniqueNotes[1] = getCorrectedValue(33);
	        break;
	      case 2:
	        uniqueNotes[2] = getCorrectedValue(2);
	        break;
	      case 7:
	        uniqueNotes[3] = getCorrectedValue(7);
	        break;
	      case 11:
	        uniqueNotes[4] = getCorrectedValue(11);
	        break;
	      case 16:
	        uniqueNotes[5] = getCorrectedValue(16);
	        break;
	      default:
	        break;
        }
      }

      return uniqueNotes;
    }

    
    @Override
    public String toString()
    {
      // Comma-separated profile values with two decimals each.
      String sp = "";
      String delim = "";
      
      for (int i = 0; i < pcp.length; i++)
      {
        if (i > 0)
          delim = ",";
        sp += delim + formatter.format(pcp[i]);
      }

      return sp;
    }
}
