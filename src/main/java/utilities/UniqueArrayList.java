/*
 * Integer list whose add and addAll overloads skip values already present; contains scans the
 * whole list, so each add is linear in its size.
 */
package utilities;

import java.util.ArrayList;
import java.util.Collections;

public class UniqueArrayList extends ArrayList<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add (Integer obj) {
		if (contains(obj))
			return false;
		else
			return super.add(obj);
	}

	@Override
	public void add (int index, Integer obj) {
	    if (!contains(obj))
	        super.add(index, obj);
	}

	/**
	 * Returns true if at least one value was added; a value repeated inside c is added only once.
	 */
	public boolean addAll (ArrayList<Integer> c) {
	    boolean result = false;
	    
	    for (Integer t : c) {
	        if (add(t))
	            result = true;
	    }
	    
	    return result;
	}
	
	public boolean addAll (int index, ArrayList<Integer> c) {
	    // Reverses a copy of the caller's list, so repeated inserts at one index keep its original
	    // order.
	    c = new ArrayList<Integer>(c);
	    Collections.reverse(c);
	    
	    for (Integer t : c) {
	        add(index, t);
	    }
	    
	    // Returns true even when every value was already present and nothing was inserted.
	    return true;
	}
}
